/*
 * Writes each statistics event to the log under the tag StatReporter, as the event name followed
 * by the map's text, which the tests read back.
 */
package com.qihoo.gamecenter.sdk.common.stat;

import android.content.Context;

import com.qihoo.gamecenter.sdk.support.utils.Logger;

import java.util.HashMap;

/**
 * Stand-in for the statistics upload: no statistics server can be had here,
 * so each event is written to the log with its values.
 */
public class StatReporter {

    public static void report(Context context, String event, HashMap<String, String> values) {
        Logger.debug("StatReporter", event, values);
    }
}
