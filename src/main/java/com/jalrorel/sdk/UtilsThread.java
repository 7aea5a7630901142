/*
 * Thread that runs Utils.backgroundTask once, on its own thread, when started.
 */
package com.jalrorel.sdk;

final class UtilsThread extends Thread {

    @Override
    public void run() {
        Utils.backgroundTask();
    }
}
