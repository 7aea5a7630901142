/*
 * Handles the OK button of the Amazon error dialog. It reports the dialog's stored error type,
 * product id and error code to MonetizationManager, passing the same 4 that AmazonPurchaser uses
 * in its reports.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;

class AmazonErrorClickListener implements DialogInterface.OnClickListener {

    final AmazonErrorDialog dialogTask;

    AmazonErrorClickListener(AmazonErrorDialog dialog) {
        this.dialogTask = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MonetizationManager.reportEarnResult(
                dialogTask.errorType,
                dialogTask.productId,
                -1,
                -1,
                4,
                dialogTask.errorCode);
    }
}
