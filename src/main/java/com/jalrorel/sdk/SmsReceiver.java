/*
 * Scans the PDUs of an incoming SMS intent and completes resultHandler with TRUE for the first
 * message whose originating address exactly equals senderAddress. Messages from other senders
 * leave the handler untouched. A missing extras bundle or "pdus" entry throws inside the try and
 * is only printed.
 */
package com.jalrorel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

class SmsReceiver extends BroadcastReceiver {
    final ECapPurchaser.PurchaseSession owner;
    final String senderAddress;
    final ResultHandler resultHandler;

    SmsReceiver(ECapPurchaser.PurchaseSession owner, String sender, ResultHandler handler) {
        this.owner = owner;
        this.senderAddress = sender;
        this.resultHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");

            SmsMessage smsMessage;
            for (int i = 0; i < pdus.length; i++) {
                smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);

                if (this.senderAddress.equals(smsMessage.getOriginatingAddress())) {
                    resultHandler.onResult(Boolean.TRUE);
                    return;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
