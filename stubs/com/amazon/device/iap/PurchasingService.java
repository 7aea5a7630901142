// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap), which no registry serves:
// there is no Amazon store here, so every request is answered NOT_SUPPORTED (a purchase stays unpaid).
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        // Unlike the Amazon SDK, which answers later through the listener, this stub calls the
        // listener at once, before the id is returned, and always with NOT_SUPPORTED; if no
        // listener is registered, the request is dropped.
        if (listener != null) {
            listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null)));
        }
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        if (listener != null) {
            listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED));
        }
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        if (listener != null) {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null)));
        }
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        if (listener != null) {
            listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null)));
        }
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
