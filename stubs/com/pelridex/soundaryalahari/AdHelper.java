/*
 * Adds a grey "Ad" placeholder instead of loading ads; onScreenShown only increments a counter.
 */
package com.pelridex.soundaryalahari;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network: it shows a plain placeholder instead of an ad and loads nothing.
 */
public final class AdHelper {

    /** Screens shown so far. */
    static int screensShown;

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setMinHeight(100);
        layout.addView(placeholder);
    }

    public static void onScreenShown() {
        screensShown++;
    }
}
