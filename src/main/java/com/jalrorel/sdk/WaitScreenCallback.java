package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

/**
 * Handed back by HCExtAct for a window it showed; running it closes that window.
 */
class WaitScreenCallback implements Runnable {
    final WindowController window;

    WaitScreenCallback(HCExtAct activity, WindowController window) {
        this.window = window;
    }

    /**
     * The window is final, so every run closes the same window given at construction.
     */
    public void run() {
        this.window.close();
    }
}
