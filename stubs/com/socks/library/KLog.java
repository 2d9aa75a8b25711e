package com.socks.library;

import android.util.Log;

/**
 * Stand-in for the KLog logging library, which no registry here serves:
 * only the calls that the app makes, written to android.util.Log.
 */
public class KLog {

    private static final String TAG = "KLog";

    public static void e(Object msg) {
        e(TAG, msg);
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
