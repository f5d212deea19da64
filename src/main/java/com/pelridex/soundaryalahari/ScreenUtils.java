/*
 * Static helpers for screen size. smallestScreenWidthDp does not change with rotation, so isTablet
 * gives the same answer in both orientations. The largest side is measured in pixels, not dp.
 */
package com.pelridex.soundaryalahari;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet's smallest side is at least 600dp.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The larger of the display's width and height, in pixels.
     */
    static int getScreenLargestSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
