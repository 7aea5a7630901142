// Stand-in for the publisher wrapper's billing helper (com.buongiorno.wrapper.billing), a billing
// service that is not rebuilt: it authorises nothing.
package com.buongiorno.wrapper.billing;

import android.app.Activity;

import java.util.ArrayList;

public class BillingHelper {
    public static void setInfo(int type, String pkg, String id, String skuType, String key) {
    }

    public static void doAuthActions(Activity activity) {
    }

    /** The store's products of a package: the stand-in knows none. */
    public static ArrayList<SkuDetail> getSkuDetails(Activity activity, String pkg) {
        return new ArrayList<SkuDetail>();
    }

    /** The purchases of a package: none, unpaid. */
    public static ArrayList<SkuDetail> getPurchases(Activity activity, String pkg) {
        return new ArrayList<SkuDetail>();
    }

    /** Consumes a purchase: there is none, so false. */
    public static boolean consumePurchase(Activity activity, String pkg, String id) {
        return false;
    }

    public static void manageSubscriptions(Activity activity) {
    }
}
