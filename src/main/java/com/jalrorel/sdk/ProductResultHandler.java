/*
 * ResultHandler that keeps a product id, profile and token; on each result it passes itself and
 * the result to a new ButtonActionThread, then pauses 10 ms.
 */
package com.jalrorel.sdk;

final class ProductResultHandler extends ResultHandler {

    final String productId;
    final YourCraftProfile profile;
    final String token;

    ProductResultHandler(String productId, YourCraftProfile profile, String token) {
        super();
        this.productId = productId;
        this.profile = profile;
        this.token = token;
    }

    @Override
    public void onResult(Object ct) {
        ButtonActionThread buttonActionThread = new ButtonActionThread(this, ct);
        buttonActionThread.start();
        Utils.sleep(10);
    }
}
