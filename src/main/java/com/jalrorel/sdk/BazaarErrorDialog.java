/*
 * When run, shows an AlertDialog titled Bazaar with the localized error text and an OK button. It
 * is a Runnable so it can be posted to the UI thread, which Android dialogs require. The error
 * type, product id and error code it holds are reported only when that button is pressed.
 */
package com.jalrorel.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalrorel.sdk.android.AppCtrl;

class BazaarErrorDialog implements Runnable {

    final BazaarPurchaser purchaser;
    final int errorType;
    final int productId;
    final int errorCode;

    BazaarErrorDialog(BazaarPurchaser purchaser, int type, int id, int code) {
        this.purchaser = purchaser;
        this.errorType = type;
        this.productId = id;
        this.errorCode = code;
    }

    @Override
    public void run() {
        DialogInterface.OnKeyListener keyListener = new BazaarDialogKeyListener(this);
        DialogInterface.OnClickListener clickListener = new BazaarErrorClickListener(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppCtrl.context);
        dialogBuilder.setTitle("Bazaar");
        dialogBuilder.setMessage(Strings.getProperty(Strings.TXT_KEY_44));
        // setCancelable(false) together with a key listener that consumes every key leaves the OK
        // button as the only way out. The stored result is therefore always reported through
        // BazaarErrorClickListener.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(keyListener);
        dialogBuilder.setPositiveButton(Strings.getProperty(Strings.TXT_OK), clickListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
