/*
 * Reports the Bazaar error dialog's stored error type, product id and error code to
 * MonetizationManager when its button is pressed, passing 12 where the Amazon version passes 4.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;

class BazaarErrorClickListener implements DialogInterface.OnClickListener {

    final BazaarErrorDialog dialogTask;

    BazaarErrorClickListener(BazaarErrorDialog dialog) {
        this.dialogTask = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MonetizationManager.reportEarnResult(
                dialogTask.errorType,
                dialogTask.productId,
                -1,
                -1,
                12,
                dialogTask.errorCode);
    }
}
