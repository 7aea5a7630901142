// Stand-in for an outside offer channel (provider id 101) that is not here: it supports no
// product and every purchase is answered unpaid.
package com.jalrorel.sdk;

class ProxyPurchaser extends MonetizationProvider.BaseEarner {

    @Override
    public String getName() {
        return "Proxy";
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
