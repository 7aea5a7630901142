// Stand-in for the Amazon Appstore IAP v2 SDK (com.amazon.device.iap.model), which no registry serves: product data.
package com.amazon.device.iap.model;

/** The stand-in store knows no products (ProductDataResponse.getProductData is empty), so none is made. */
public final class Product {
    private Product() {
    }

    public String getPrice() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }
}
