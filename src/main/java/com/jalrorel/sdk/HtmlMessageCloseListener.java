/*
 * When the negative button is pressed, cancels the dialog that HtmlMessageDialog stored in
 * LicenseGate. It then clears that shared reference and the dialogShowing flag.
 */
package com.jalrorel.sdk;

import android.content.DialogInterface;

class HtmlMessageCloseListener implements DialogInterface.OnClickListener {

    final HtmlMessageDialog dialogTask;

    HtmlMessageCloseListener(HtmlMessageDialog dialog) {
        this.dialogTask = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LicenseGate.dialog.cancel();
        LicenseGate.dialog = null;
        LicenseGate.dialogShowing = false;
    }
}
