/*
 * Runnable that defers the terms dialog: when run, it posts a TermsDialogTask to the stored
 * Handler, so the dialog is built on that handler's thread.
 */
package com.jalrorel.sdk.android;

import android.app.AlertDialog;
import android.os.Handler;

class DialogPostTask implements Runnable {

    final Handler handler;
    final Application application;
    final AlertDialog.Builder dialogBuilder;

    DialogPostTask(Application application, Handler handler, AlertDialog.Builder dialogBuilder) {
        this.application = application;
        this.handler = handler;
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public void run() {
        // Only the posting happens here; the dialog is built later, when the handler's looper runs
        // the task.
        handler.post(new TermsDialogTask(this));
    }
}
