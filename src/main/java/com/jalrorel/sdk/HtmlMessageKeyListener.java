/*
 * Consumes every key event on the HTML message dialog by returning true, so the back key cannot
 * close it.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

class HtmlMessageKeyListener implements DialogInterface.OnKeyListener {

    final HtmlMessageDialog dialogTask;

    HtmlMessageKeyListener(HtmlMessageDialog dialog) {
        this.dialogTask = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
