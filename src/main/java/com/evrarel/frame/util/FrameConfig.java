package com.evrarel.frame.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class FrameConfig {

    /**
     * Mutable, unlike the other fields here, so callers can rename the library at runtime.
     */
    public static String libraryName = "SampleKit"; //类库名字

    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Evaluated once at class load, so a later change to external storage is not picked up.
     */
    public static final String evrarelPath = join(externalStoragePath, File.separator, "samplevendor", File.separator);
    public static final String cachePath = join(evrarelPath,".cache", File.separator);
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String deviceModel = Build.MODEL;

    public static final boolean supportsApi14 = sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean supportsApi21 = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;


    /**
     * Concatenates the string form of each argument; a null argument appends "null" and a null
     * array yields an empty string.
     */
    public static String join(Object... objs){
        StringBuffer buff = new StringBuffer();
        if(objs != null) {
            for (Object obj : objs) {
                buff.append(obj);
            }
        }

        return buff.toString();
    }
}
