/*
 * Builds external-storage path strings once, at class load: the camera folder and an app folder
 * under the storage root.
 */
package com.zentalia.lpvr.avslib.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 *
 * 存储的操作工具类
 */
public class StorageUtils {
    /**
     * Taken from the JVM property, which is "/" on Android.
     */
    public static final String fileSeparator = System.getProperty("file.separator");
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static final String cameraDir = StorageUtils.externalStorageRoot+StorageUtils.fileSeparator+"DCIM"+StorageUtils.fileSeparator+"Camera"+StorageUtils.fileSeparator;
    /**
     * Has no trailing separator, unlike cameraDir.
     */
    public static final String appRootDir = StorageUtils.externalStorageRoot+StorageUtils.fileSeparator+"chuangyi";
    static FileOutputStream logStream = null;
    static File logFile = null;

    public static void writeText(String filename){
    }

    public static void writeTextFile(String text, String filename){
    }


    public static void deleteFile(String filename){
    }

    public static void writeBytes(byte[] data){
    }

    public static void closeStream(){
    }

    public static void openFile(String filename){
    }

    public static void writeData(byte[] data){
    }

    public static void closeFile(){
    }

}
