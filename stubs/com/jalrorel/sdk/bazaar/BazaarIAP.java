// Stand-in for the Bazaar (Cafe Bazaar) billing helper (com.jalrorel.sdk.bazaar), which is not in the
// first commit and is not rebuilt: the store is reached, but every purchase is answered unpaid (billing unavailable).
package com.jalrorel.sdk.bazaar;

import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

public final class BazaarIAP {
    public interface StateListener {
        void onInited(boolean success);

        void onError(String product, Error error);
    }

    public enum PurchaseResponseCode {
        OK,
        NOT_INITED;

        public boolean isSuccess() {
            return this == OK;
        }
    }

    /** Billing response code 3, BILLING_UNAVAILABLE. */
    public static final class Error {
        private final int code;

        Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isUserCanceled() {
            return false;
        }

        public boolean isOnlineVerifyFailed() {
            return false;
        }
    }

    public static class ProductInfo {
        public String sku;
        public String price;
        public String name;
        public String description;
    }

    private static BazaarIAP instance;
    private StateListener listener;

    private BazaarIAP() {
    }

    public static synchronized BazaarIAP getInstance() {
        if (instance == null) {
            instance = new BazaarIAP();
        }
        return instance;
    }

    public synchronized void init(Hashtable consumables, Context context, String publicKey, StateListener stateListener,
            String storageKey, boolean debug, String gameId) {
        listener = stateListener;
        stateListener.onInited(true);
    }

    public synchronized void deinit() {
        listener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public synchronized PurchaseResponseCode purchase(String sku) {
        if (listener == null) {
            return PurchaseResponseCode.NOT_INITED;
        }
        listener.onError(sku, new Error(3));
        return PurchaseResponseCode.OK;
    }
}
