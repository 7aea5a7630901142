/*
 * Carries the arguments of one download so that ContentCache.ensureDownloaded can run
 * ContentCache.download on a new thread; the listener receives every code from that thread.
 */
package com.jalrorel.sdk;

final class DownloadTask implements Runnable {
    final int version;
    final String set;
    final String type;
    final OnResultListener listener;

    DownloadTask(int version, String set, String type, OnResultListener listener) {
        this.version = version;
        this.set = set;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        ContentCache.download(version, set, type, listener);
    }
}
