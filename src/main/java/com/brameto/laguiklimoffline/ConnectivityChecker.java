package com.brameto.laguiklimoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, so downloads are not started while offline.
 * The static methods let callers without a Context (the cache conditions, the playlist sync)
 * ask too.
 */
final class ConnectivityChecker {

    /**
     * The application context only, so that keeping it does not hold on to a destroyed service
     * or activity.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Called by AudioCacheService.onCreate. Later calls replace the context, which is the same
     * application context in one process.
     */
    static void init(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    /**
     * False before init and when the system reports no active network or one that is not
     * connected, e.g. still connecting or blocked. getActiveNetworkInfo is used because it exists
     * on every API level this app runs on.
     */
    @SuppressWarnings("deprecation")
    static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
