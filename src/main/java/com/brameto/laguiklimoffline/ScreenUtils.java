/*
 * Stateless static lookups: two read the current Resources configuration and display metrics, and
 * the rest resolve attributes against the given context's theme. getThemedContext wraps a context
 * so the same lookups can run against another theme.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen size and theme colour lookups shared by the screens.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet is a screen whose shorter side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change when the screen rotates, so the answer is the same
        // in both orientations.
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation, so the value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute that refers to a resource yields that resource's id
        // in data rather than being followed to the referenced value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Black when the theme sets no colour for attr; the finally block recycles the pooled
            // array even if getColor throws.
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour faded by the theme's disabled alpha, so inactive controls read as the
     * same colour, only dimmer.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            // 0.5 is used when the theme defines no disabledAlpha.
            alpha = array.getFloat(0, 0.5f);
        } finally {
            array.recycle();
        }
        // Only the alpha changes: opaque black 0xFF000000 with a disabledAlpha of 0.5 gives
        // round(255 × 0.5) = 128, so 0x80000000 with red, green and blue unchanged.
        return Color.argb(Math.round(Color.alpha(primaryColor) * alpha), Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }
}
