/*
 * Passes each broadcast it receives, with its context and intent, unchanged to
 * FortumoBase.onReceiveEvent and does nothing else.
 */
package com.jalrorel.sdk.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of Fortumo's payment status broadcast (mp.info.PAYMENT_STATUS_CHANGED).
 */
public class FortumoR extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        FortumoBase.onReceiveEvent(context, intent);
    }
}
