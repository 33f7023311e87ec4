/*
 * Thin wrappers over android.util.Log: log writes at debug level and loe at error level, both
 * using the SkySettings tag unless a tag is given.
 */
package com.almero.util.skysettings;

import android.util.Log;

public class Util {
    private static final String Tag = "SkySettings";

    public static void log(String msg) {
        log(Tag, msg);
    }
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loe(String msg) {
        loe(Tag, msg);
    }
    public static void loe(String tag, String msg) {
        Log.e(tag, msg);
    }
}
