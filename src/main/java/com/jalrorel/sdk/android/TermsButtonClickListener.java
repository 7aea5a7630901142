package com.jalrorel.sdk.android;

import android.content.DialogInterface;
import android.view.View;

/**
 * Takes the place of the terms dialog's positive button listener once the dialog is shown: a
 * click opens the terms page, as TermsClickListener does for that button, and the dialog stays.
 */
class TermsButtonClickListener implements View.OnClickListener {

    final TermsDialogTask dialogTask;

    TermsButtonClickListener(TermsDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(View v) {
        // A new TermsClickListener is built on each click and called as for the positive button,
        // with no dialog.
        new TermsClickListener(dialogTask).onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
}
