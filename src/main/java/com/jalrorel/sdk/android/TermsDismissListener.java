/*
 * Dismiss listener for the terms dialog. onDismiss is empty, so dismissal triggers nothing
 * further.
 */
package com.jalrorel.sdk.android;

import android.content.DialogInterface;

class TermsDismissListener implements DialogInterface.OnDismissListener {

    final TermsDialogTask dialogTask;

    TermsDismissListener(TermsDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
