package com.zentalia.lpvr.iotlib.iot.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAutils {

    /**
     * Encrypts the UTF-8 text in one block with the Base64 X.509 public key. The padding is named,
     * since a bare "RSA" means no padding on Android providers. A 1024-bit key takes at most 117
     * bytes. The result is Base64 without line breaks.
     */
    public static String encryptByPublicKey(String publicKey, String data) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
