/*
 * Consumes every key event sent to the dialog, Back included, so no key press reaches the dialog's
 * default handling.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyBlocker implements DialogInterface.OnKeyListener {
    final ECapPurchaser.PurchaseSession owner;

    DialogKeyBlocker(ECapPurchaser.PurchaseSession owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
