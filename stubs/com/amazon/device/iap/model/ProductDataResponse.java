// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves.
package com.amazon.device.iap.model;

import java.util.HashMap;
import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus status;

    public ProductDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    /** The stand-in store knows no products. */
    public Map<String, Product> getProductData() {
        return new HashMap<String, Product>();
    }
}
