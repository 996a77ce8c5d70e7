package com.zentalia.lpvr.blelib.ota.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Filter {
    /**
     * Creates the MD5 hash string of the specified file.
     *
     * @param targetFile File for generating the MD5 hash string; may not exist.
     * @return Hex formatted MD5 hash string.
     */
    public static String computeMd5(File targetFile) {
        return computeMd5(targetFile.getAbsolutePath());
    }

    /**
     * Creates the MD5 hash string of the specified file.
     *
     * @param filePath Path of the file for generating the MD5 hash string; may not exist.
     * @return Hex formatted MD5 hash string.
     */
    public static String computeMd5(String filePath) {
        String result = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Use the data being read to update the MD5 hash.
            int readCount = 0;
            while (readCount != -1) {
                if (readCount > 0)
                    md5.update(buffer, 0, readCount);

                readCount = inputStream.read(buffer);
            }
            byte[] hash = md5.digest();
            result = toHexString(hash);
        } catch (Exception e) {
            // Do nothing. Return null which must be handled by the caller.
        }
        finally {
            try {
                if (inputStream!= null) {
                    inputStream.close();
                }
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Converts the output of {@link MessageDigest#digest()} into a hex string.
     *
     * @param hash Output of the digest function.
     * @return {@code hash} represented as a lower-cased hex string.
     */
    static private String toHexString(byte[] hash) {
        String hexString = "";
        for (int i = 0; i < hash.length; i++) {
            // Adding 0x100 keeps the leading zero of each byte.
            String temp = Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1);
            hexString += temp;
        }
        return hexString.toLowerCase();
    }
}
