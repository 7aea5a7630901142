/*
 * When its button is clicked, reports an earn result with the fixed codes -1, -1 and 2 plus three
 * values held by the dialog, whichever button was pressed.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final GooglePlayErrorDialog dialog;

    DialogClickListener(GooglePlayErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MonetizationManager.reportEarnResult(this.dialog.firstValue, this.dialog.secondValue, -1, -1, 2, this.dialog.thirdValue);
    }
}
