/*
 * Static helpers that send info, error and verbose messages to Android's log under one fixed tag.
 */
package com.gViewerX.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "DongSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
