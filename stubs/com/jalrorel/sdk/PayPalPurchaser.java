// Stand-in for PayPal checkout (provider id 5), a billing service that is not here: it offers no
// product and every purchase is answered unpaid, whatever a server says.
package com.jalrorel.sdk;

class PayPalPurchaser extends MonetizationProvider.BasePurchaser {

    @Override
    public String getName() {
        return "PayPal";
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean start(int product, YourCraftProfile profile, String data) {
        return false;
    }
}
