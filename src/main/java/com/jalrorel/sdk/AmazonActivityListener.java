/*
 * Forwards activity lifecycle events to the Amazon purchase singleton: event type 2 calls its
 * onPause and type 3 its onResume, and every other type is ignored.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.amazon.AmazonIAP;

import javax.microedition.lcdui.AndroidUtils;

class AmazonActivityListener implements AndroidUtils.ActivityEventListener {

    final AmazonPurchaser purchaser;

    AmazonActivityListener(AmazonPurchaser purchaser) {
        this.purchaser = purchaser;
    }

    @Override
    public void onActivityEvent(int type) {
        switch (type) {
            case 2:
                AmazonIAP.getInstance().onPause();
                break;
            case 3:
                AmazonIAP.getInstance().onResume();
                break;
        }
    }
}
