/*
 * Returns true only for the Back key, so Back presses are consumed and cannot close the dialog,
 * while other keys pass through.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    final ECapPurchaser.PurchaseSession owner;

    DialogBackKeyListener(ECapPurchaser.PurchaseSession owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
