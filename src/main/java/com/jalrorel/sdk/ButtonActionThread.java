/*
 * Runs the action for a pressed GUI button on its own thread, choosing the action by the button's
 * ID. The actions are: copy the host's product id to the clipboard, send account details, mail a
 * message containing the host's token, or share the product's share URL to external network 0, 1
 * or 2. The host handler supplies the profile, product id and token that these actions use. Any
 * Throwable is printed and not rethrown, so a failing action ends only this thread.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.Button;

class ButtonActionThread extends Thread {
    
    /**
     * Handler whose profile, productId and token fields feed every action below.
     */
    final ProductResultHandler host;
    /**
     * Expected to be a Button; any other non-null object fails the cast, and the catch below
     * prints the error.
     */
    final Object source;
    
    ButtonActionThread(ProductResultHandler r, Object src) {
        host = r;
        this.source = src;
    }
    
    public void run() {
        try {
            
            // A null source does nothing, and an ID that matches no branch also does nothing.
            if (null != source) {
                Button btn = (Button) source;
                
                if ("bCopy".equals(btn.ID)) {
                    // On unsupported devices nothing is copied and no message is shown.
                    if (LibBridge.isSupportedDevice()) {
                        LibBridge.copyToClipboard(host.productId);
                        Utils.showMessage(
                                Strings.getProperty(Strings.TXT_KEY_77),
                                Strings.getProperty(Strings.TXT_KEY_78),
                                Strings.getProperty(Strings.TXT_OK));
                    }
                } else if ("bECode".equals(btn.ID)) {
                    
                    try {
                        // If sending fails with YourCraftException, the confirmation message is
                        // skipped and the user sees nothing.
                        host.profile.sendAccountDetails((String) null);
                        Utils.showMessage(
                                Strings.getProperty(Strings.TXT_KEY_77),
                                Strings.getProperty(Strings.TXT_KEY_79),
                                Strings.getProperty(Strings.TXT_OK));
                    } catch (YourCraftException yid) {
                        
                    }
                } else if ("bMail".equals(btn.ID)) {
                    
                    // Without internet access the mail button does nothing and is not tracked.
                    if (LibBridge.isInternetAvailable()) {
                        Utils.track("email", "pcode");
                        // The mail body comes from property LIB_PCODE_EML_TXT, or from TXT_KEY_80
                        // when that property is missing, and its "[pcode]" marker is then replaced
                        // by the host token.
                        String msg = Strings.getProperty(
                                "LIB_PCODE_EML_TXT",
                                Strings.getProperty(Strings.TXT_KEY_80));
                        LibBridge.sendMail(
                                null,
                                Strings.getProperty(Strings.TXT_KEY_77),
                                Utils.stringReplace(msg, "[pcode]", host.token));
                    }
                } else if ("2".equals(btn.ID)) {
                    // Buttons "0", "1" and "2" each share to the network with the same index, and
                    // only when the profile reports that network available, tagging the share
                    // "pcode".
                    if (host.profile.isExternalNetworkShareURLAvailable(2)) {
                        host.profile.shareURLToExternalNetwork(
                                2,
                                Utils.getShareURL(host.productId),
                                "pcode");
                    }
                } else if ("0".equals(btn.ID)) {
                    if (host.profile.isExternalNetworkShareURLAvailable(0)) {
                        host.profile.shareURLToExternalNetwork(
                                0,
                                Utils.getShareURL(host.productId),
                                "pcode");
                    }
                } else if ("1".equals(btn.ID)) {
                    if (host.profile.isExternalNetworkShareURLAvailable(1)) {
                        host.profile.shareURLToExternalNetwork(
                                1, Utils.getShareURL(host.productId),
                                "pcode");
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    } // end run()
    
} // end class ButtonActionThread
