// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves: a purchase receipt.
package com.amazon.device.iap.model;

import java.util.Date;

import org.json.JSONObject;

/** The stand-in store hands out no receipts (nothing is bought), so none is made. */
public final class Receipt {
    private Receipt() {
    }

    public String getReceiptId() {
        return null;
    }

    public String getSku() {
        return null;
    }

    public ProductType getProductType() {
        return null;
    }

    public Date getPurchaseDate() {
        return null;
    }

    public Date getCancelDate() {
        return null;
    }

    public boolean isCanceled() {
        return false;
    }

    public JSONObject toJSON() {
        return new JSONObject();
    }
}
