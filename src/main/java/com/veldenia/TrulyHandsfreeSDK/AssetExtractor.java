/*
 * Copies a packaged asset into the app's private files directory and returns the absolute path of
 * the copy. extractAsset prepends the shared static prefix, keeps an existing copy only if it is
 * newer than the installed package file (read by getPackageLastModified), and otherwise streams
 * the asset through copyStream.
 */
package com.veldenia.TrulyHandsfreeSDK;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetExtractor {
    protected Context context;
    protected AssetManager assets;
    /**
     * Static, so each constructor call replaces the prefix for every instance. It is joined to the
     * asset name as is, so a directory prefix needs its own trailing slash.
     */
    public static String assetPrefix = null;

    public AssetExtractor(Context context, String assetPrefix) {
        this.context = context;
        AssetExtractor.assetPrefix = assetPrefix;
        assets = context.getAssets();
    }

    public String extractAsset(String asset) throws IOException {
        asset = assetPrefix + asset;
        File assetFile = new File(context.getFilesDir(), asset);
        // A copy is reused only if its time is strictly later than the package file's. After an
        // update the package file is newer, so the asset is copied again, and equal times also
        // recopy.
        if (assetFile.exists() && assetFile.isFile() && assetFile.lastModified() > getPackageLastModified()) {
            return assetFile.getAbsolutePath();
        }
        // Creates the directories named in a prefix before the file is opened for writing. Both
        // streams are closed, whether or not the copy succeeds.
        assetFile.getParentFile().mkdirs();
        try (InputStream inputStream = assets.open(asset);
             FileOutputStream outputStream = new FileOutputStream(assetFile)) {
            copyStream(inputStream, outputStream);
        }
        return assetFile.getAbsolutePath();
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[2048];
        int len = 0;
        // Only the end-of-stream result of -1 stops the loop. A read of 0 bytes writes nothing and
        // the loop reads again.
        while ((len = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Uses the modification time of the installed package file at sourceDir. Failing to find this
     * app's own package surfaces as an unchecked exception.
     */
    private long getPackageLastModified() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            File file = new File(info.sourceDir);
            return file.lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not determine this package name");
        }
    }

}
