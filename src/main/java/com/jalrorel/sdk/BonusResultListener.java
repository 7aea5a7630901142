/*
 * Forwards a result callback to a profile by casting the result object to a Hashtable and passing
 * it to onReceiveBonuses.
 */
package com.jalrorel.sdk;

import java.util.Hashtable;

class BonusResultListener implements OnResultListener {

    final YourCraftProfile profile;

    BonusResultListener(YourCraftProfile profile) {
        this.profile = profile;
    }

    public void onResult(Object data) {
        // A null result passes the cast unchanged, but any other non-Hashtable object throws
        // ClassCastException here.
        profile.onReceiveBonuses((Hashtable) data);
    }

}
