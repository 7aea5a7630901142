package com.jalrorel.sdk.fortumo;

import android.content.Context;

/**
 * Started by FortumoBase.init: fetches prices, restores non-consumable purchases and then hands
 * on the events stored while no listener was registered.
 */
final class RestoreThread extends Thread
{
    private final Context context;

    RestoreThread(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        // Products are processed first; the queue is dispatched only after that finishes.
        FortumoBase.processProducts(FortumoBase.products, context);
        FortumoBase.dispatchQueue(context);
    }
}
