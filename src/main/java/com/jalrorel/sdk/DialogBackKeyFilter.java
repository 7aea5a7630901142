/*
 * Consumes Back key presses so Back cannot dismiss the dialog, and returns false for every other
 * key so the dialog handles it normally.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogBackKeyFilter implements DialogInterface.OnKeyListener {
    final ECapPurchaser.PurchaseSession owner;

    DialogBackKeyFilter(ECapPurchaser.PurchaseSession owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
