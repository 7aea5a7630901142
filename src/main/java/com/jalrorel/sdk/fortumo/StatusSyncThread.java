package com.jalrorel.sdk.fortumo;

import android.content.Context;

/**
 * Delivers the queued billing events to the listener off the broadcast's thread.
 */
final class StatusSyncThread extends Thread
{
    private final Context context;

    StatusSyncThread(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        // One pass over the queue; the thread ends when dispatchQueue returns.
        FortumoBase.dispatchQueue(context);
    }
}
