/*
 * When run, builds and shows an AlertDialog whose message is parsed as HTML, adding the title,
 * message and negative button only for values that are non-null. The dialog is stored in the
 * static LicenseGate.dialog, which HtmlMessageCloseListener later cancels and clears.
 */
package com.jalrorel.sdk;

import android.app.AlertDialog;
import android.text.Html;

import com.jalrorel.sdk.android.AppCtrl;

final class HtmlMessageDialog implements Runnable {

    final String title;
    final String message;
    final String negativeLabel;

    HtmlMessageDialog(String title, String message, String btnLabel) {
        this.title = title;
        this.message = message;
        this.negativeLabel = btnLabel;
    }

    @Override
    public void run() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppCtrl.context);
        dialogBuilder.setOnKeyListener(new HtmlMessageKeyListener(this));
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        if (message != null) {
            dialogBuilder.setMessage(Html.fromHtml(message));
        }
        if (negativeLabel != null) {
            dialogBuilder.setNegativeButton(negativeLabel, new HtmlMessageCloseListener(this));
        }
        // With a null button label the user has no way to close it, since it is not cancelable and
        // its key listener consumes every key.
        LicenseGate.dialog = dialogBuilder.create();
        LicenseGate.dialog.setCancelable(false);
        LicenseGate.dialog.show();
    }
}
