// Stand-in for the Fortumo payment library (mp.*), which no registry serves: no prices are fetched
// and no payment is ever billed (status 0, unpaid).
package mp;

import android.content.Context;

import java.util.List;

public final class MpUtils {
    private MpUtils() {
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
    }

    public static List<String> getFetchedPriceData(Context context, String serviceId, String appSecret) {
        return null;
    }

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        return 0;
    }
}
