/*
 * Builds a share intent whose text is just the app's name. The chooser wrapper makes the system
 * ask which app to use every time, with the share string as its title.
 */
package com.pelridex.soundaryalahari;

import android.content.Context;
import android.content.Intent;

final class ShareIntents {

    private ShareIntents() {
    }

    /**
     * A chooser around a plain-text share that names the app.
     */
    static Intent createShareIntent(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
