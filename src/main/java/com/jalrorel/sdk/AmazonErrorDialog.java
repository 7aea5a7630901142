/*
 * When run, builds and shows an AlertDialog titled Amazon that holds back a purchase error report
 * until OK is pressed. AmazonPurchaser.onError posts it with runOnUiThread, because Android
 * dialogs are built and shown on the UI thread. The status, product id and error code it carries
 * are the values AmazonErrorClickListener reports.
 */
package com.jalrorel.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalrorel.sdk.android.AppCtrl;

class AmazonErrorDialog implements Runnable {

    final AmazonPurchaser purchaser;
    final int errorType;
    final int productId;
    final int errorCode;

    AmazonErrorDialog(AmazonPurchaser purchaser, int type, int id, int code) {
        this.purchaser = purchaser;
        this.errorType = type;
        this.productId = id;
        this.errorCode = code;
    }

    @Override
    public void run() {
        DialogInterface.OnKeyListener keyListener = new BlockingKeyListener(this);
        DialogInterface.OnClickListener clickListener = new AmazonErrorClickListener(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppCtrl.context);
        dialogBuilder.setTitle("Amazon");
        dialogBuilder.setMessage(Strings.getProperty(Strings.TXT_KEY_44));
        // Not cancelable, and BlockingKeyListener consumes every key, so back cannot dismiss it.
        // The OK button is the only way to close it, and the report is sent only through that
        // button.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(keyListener);
        dialogBuilder.setPositiveButton(Strings.getProperty(Strings.TXT_OK), clickListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
