/*
 * Forwards messages to Android's log; String.valueOf turns a null message into the text null
 * before it is logged.
 */
package com.lansato.bledoor.util;

import android.util.Log;

/**
 * Log wrapper.
 */
public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
