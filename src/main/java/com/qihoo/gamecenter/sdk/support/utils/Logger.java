/*
 * Thin wrapper over android.util.Log; debug joins its parts with single spaces, so debug(t, "a",
 * map) logs "a {k=v}".
 */
package com.qihoo.gamecenter.sdk.support.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() > 0 ? " " : "").append(part);
        }
        Log.d(tag, line.toString());
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
