/*
 * Consumes every key event on the Bazaar error dialog by returning true, so only its button can
 * close it.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BazaarDialogKeyListener implements DialogInterface.OnKeyListener {

    final BazaarErrorDialog dialogTask;

    BazaarDialogKeyListener(BazaarErrorDialog dialog) {
        this.dialogTask = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
