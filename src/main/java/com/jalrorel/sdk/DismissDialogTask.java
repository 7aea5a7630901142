/*
 * Posted to the UI thread to report the dialog's result and then dismiss it. Because notifyResult
 * clears the listener, any later notification does nothing.
 */
package com.jalrorel.sdk;

class DismissDialogTask implements Runnable {
    
    final ResultWebDialog dialog;
    
    DismissDialogTask(ResultWebDialog dialog) {
        this.dialog = dialog;
    }
    
    public void run() {
        dialog.notifyResult();
        dialog.dismiss();
    }
    
}
