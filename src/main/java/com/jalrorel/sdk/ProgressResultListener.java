/*
 * Turns ContentCache's integer codes into a wait screen and a boolean result. Percentages update
 * the label and redraw the screen, and -2 opens the screen once and turns on wait mode. Terminal
 * codes close the screen and complete the inherited ResultHandler with true (-3, -1) or false (-4,
 * -5), which downloadBlocking waits on. Other negative codes are ignored.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.WindowController;

final class ProgressResultListener extends ResultHandler {
    WindowController waitScreen = null;
    final Label progressLabel = new Label(null);

    private void closeWaitScreen() {
        if (waitScreen != null) {
            waitScreen.close();
            waitScreen = null;
            Utils.setWaitMode(false);
        }
    }

    @Override
    public synchronized void onResult(Object data) {
        int progress = ((Integer) data).intValue();
        if (progress >= 0) {
            progressLabel.text = progress + "%";
            if (waitScreen != null) {
                waitScreen.refresh();
            }
            return;
        }
        switch (progress) {
            case -5: // cancelled
            case -4: // error
                closeWaitScreen();
                super.onResult(Boolean.FALSE);
                break;

            case -3: // finished
            case -1: // already in cache
                closeWaitScreen();
                super.onResult(Boolean.TRUE);
                break;

            case -2: // start load
                if (waitScreen == null) {
                    waitScreen = HCLib.getGUI().showWaitScreen(progressLabel, null);
                    Utils.setWaitMode(true);
                }
                break;
        }
    }
}
