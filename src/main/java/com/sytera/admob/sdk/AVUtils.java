/*
 * Thin wrappers that write info and error messages to Android's log under one tag.
 */
package com.sytera.admob.sdk;

import android.util.Log;

public class AVUtils {

    public static void Log(String s) {
        Log.i("AVAdMob/Java", s);
    }

    public static void LogError(String s) {
        Log.e("AVAdMob/Java", s);
    }
}
