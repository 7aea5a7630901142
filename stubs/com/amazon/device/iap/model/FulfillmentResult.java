// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * The real enum also has UNAVAILABLE.
     */
    FULFILLED
}
