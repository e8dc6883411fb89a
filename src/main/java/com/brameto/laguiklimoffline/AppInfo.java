/*
 * Static helpers that read the accent colour from the theme of the given Context and the app's
 * label from its package info.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;

/**
 * Facts about the app that the screens show or share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ScreenUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label. The accent colour is taken for callers that style the name; shared text
     * is plain, so it is not applied here.
     */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel falls back to the package name when the app declares no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
