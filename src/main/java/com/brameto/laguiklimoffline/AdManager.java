/*
 * Static no-op hooks for ads: loadAd and onActivityRestart accept their arguments and return at
 * once, so callers need no checks.
 */
package com.brameto.laguiklimoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app's build: it loads no ads and leaves
 * the ad area empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
