/*
 * Makes the web payment provider restart or wake its poller whenever this activity listener
 * receives an event of type 3.
 */
package com.jalrorel.sdk;

import javax.microedition.lcdui.AndroidUtils;

/** Listener upon which we trigger polling */
class ProviderActivityListener implements AndroidUtils.ActivityEventListener {
    
    final WebPaymentProvider provider;
    
    ProviderActivityListener(WebPaymentProvider provider){
        this.provider = provider;
    }
    
    @Override
    public void onActivityEvent(int eventType) {
        if (eventType == 3) {
            // ensurePoller does nothing while the provider has no pending transactions.
            provider.ensurePoller();
        }
    }
    
}
