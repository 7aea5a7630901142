package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener that consumes every key event while the Google Play error dialog is shown.
 */
class KeyBlockListener implements DialogInterface.OnKeyListener {
    final GooglePlayErrorDialog dialog;

    KeyBlockListener(GooglePlayErrorDialog dialog) {
        this.dialog = dialog;
    }

    // Swallows every key so the dialog cannot be dismissed from the keyboard
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
