/*
 * Static event logging: each event becomes one debug log line under the tag Analytics, with
 * category, action and label joined by slashes.
 */
package com.brameto.laguiklimoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app's build: events are only
 * written to the log.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
