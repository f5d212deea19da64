/*
 * Static helper for options menu clicks: only the home item is handled, by finishing the activity.
 */
package com.pelridex.soundaryalahari;

import android.app.Activity;
import android.view.MenuItem;

final class MenuActions {

    private MenuActions() {
    }

    /**
     * The action bar's home item finishes the activity. Returns whether the item was handled.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // Any other item returns false, so the caller can pass it on to its default handling.
        return false;
    }
}
