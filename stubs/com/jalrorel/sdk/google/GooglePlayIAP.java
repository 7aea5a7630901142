// Stand-in for the Google Play billing helper (com.jalrorel.sdk.google), which is not in the first
// commit and is not rebuilt: the store is reached, but every purchase is answered unpaid (billing unavailable).
package com.jalrorel.sdk.google;

import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

public final class GooglePlayIAP {
    public interface StateListener {
        void onInited(boolean success);

        void onError(String productId, Error error);
    }

    public enum PurchaseResponseCode {
        OK,
        NOT_INITED;

        public boolean isSuccess() {
            return this == OK;
        }
    }

    /** Google Play's billing response code 3, BILLING_UNAVAILABLE. */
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
        public String priceAmount;
        public String priceCurrencyCode;
    }

    private static GooglePlayIAP instance;
    private StateListener listener;

    private GooglePlayIAP() {
    }

    public static synchronized GooglePlayIAP getInstance() {
        if (instance == null) {
            instance = new GooglePlayIAP();
        }
        return instance;
    }

    public synchronized void init(Hashtable<String, Boolean> products, Context context, String publicKey, StateListener stateListener,
            boolean debug, String gameId, String verifyUrl) {
        listener = stateListener;
        stateListener.onInited(true);
    }

    public synchronized void deinit() {
        listener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public synchronized PurchaseResponseCode purchase(String sku, String payload) {
        if (listener == null) {
            return PurchaseResponseCode.NOT_INITED;
        }
        listener.onError(sku, new Error(3));
        return PurchaseResponseCode.OK;
    }
}
