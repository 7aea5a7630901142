/*
 * Carries the dialog arguments to the UI thread, where run builds a ResultWebDialog and shows it.
 * It is meant to be passed to runOnUiThread rather than run directly.
 */
package com.jalrorel.sdk;

final class ShowDialogTask implements Runnable {

    final String url; final OnResultListener listener;
    final int width, height;

    ShowDialogTask(String url, OnResultListener rl, int width, int height) {
        this.url = url; this.listener = rl;
        this.width = width; this.height = height;
    }

    public void run() {
        // Construction happens here rather than in the constructor, so the dialog and its WebView
        // are created on the thread that runs this task.
        new ResultWebDialog(url, listener, width, height).show();
    }

}
