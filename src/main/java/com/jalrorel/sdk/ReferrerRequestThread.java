/*
 * On a background thread, when MonetizationManager.promotionResId is set, fills the placeholders
 * of a URL template taken from a property with the port, product, provider and app ids, the
 * language code, the encoded device id, the user id and the app version. It sends a GET and passes
 * the response with the resource id to parsePromotions. Any error is swallowed.
 */
package com.jalrorel.sdk;

final class ReferrerRequestThread extends Thread {
    ReferrerRequestThread() {
    }

    @Override
    public void run() {
        try {
            String resId = MonetizationManager.promotionResId;
            if (resId != null) {
                String servlet = Strings.getProperty("MNTZTN_PRM_NF_RL", new String(MonetizationManager.emptyBytes));
                int locIndex = Strings.getActiveLocalizationIndex();
                // A negative localization index sends an empty language code.
                String loc = locIndex >= 0 ? Strings.getLocalizationsShort()[locIndex] : "";
                YourCraftProfile pr = ProfileManager.getActiveProfile();
                String userId = "";
                if (pr != null) {
                    int id = pr.getAccountID();
                    if (id >= 0) {
                        // A missing profile or a negative account id sends an empty user id.
                        userId = "" + id;
                    }
                }
                MonetizationManager.parsePromotions(Utils.httpRequest(Utils.stringReplace(servlet, new String[]{"[port]", "[prod]", "[prov]", "[gid]", "[l]", "[api_v]", "[did]", "[uid]", "[g_v]"}, new String[]{HCLib.getPortID() + "", HCLib.getProductID() + "", HCLib.getProviderID() + "", HCLib.getAppID() + "", loc, "1", YourCraftProfile.getEncodedDeviceId(), userId, HCLib.getAppVersion() + ""}), "GET", null), resId);
            }
        } catch (Throwable th) {
        }
    }
}
