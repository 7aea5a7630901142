package com.jalrorel.sdk;

/**
 * PayPal checkout: the product's payment page opens in a web dialog; once the dialog closes, the
 * payment server is asked whether the transaction was paid. Reported to MonetizationManager with
 * provider id 5.
 * <p>
 * Config: PP_PRDCTS (PayPal item per product, comma list), PP_URL (checkout page) and PP_ST_URL
 * (transaction status); in both addresses [prdct], [gid] and [t] (the transaction token) are
 * replaced. The status answer is the CRC32 of the token when the transaction was paid.
 */
class PayPalPurchaser extends MonetizationProvider.BasePurchaser implements OnResultListener, Runnable {

    private String checkoutUrl = null;
    private String statusUrl = null;
    private String token = null;
    private int activeProduct = -1;

    @Override
    public String getName() {
        return "PayPal";
    }

    @Override
    public void init() {
        checkoutUrl = Strings.getProperty("PP_URL");
        statusUrl = Strings.getProperty("PP_ST_URL");
        if (checkoutUrl == null || statusUrl == null || !HCLib.isInternetEnabled()) {
            resetProducts();
            return;
        }
        parseProducts("PP_PRDCTS");
    }

    @Override
    public void destroy() {
    }

    /**
     * Opens the checkout page; only one transaction runs at a time.
     * 
     * @return true when the page was opened
     */
    @Override
    public synchronized boolean start(int product, YourCraftProfile profile, String data) {
        setMessage(null);
        if (product == 9999 || !isProductSupported(product) || activeProduct >= 0) {
            return false;
        }
        activeProduct = product;
        token = HCLib.getAppID() + "" + Utils.getRandomInt(10001, 99999) + System.currentTimeMillis();
        LibBridge.requestAsync(buildUrl(checkoutUrl), this, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return true;
    }

    /** The checkout dialog closed: the status is asked off the UI thread. */
    @Override
    public void onResult(Object result) {
        new Thread(this).start();
    }

    @Override
    public void run() {
        final int product;
        final String t;
        synchronized (this) {
            product = activeProduct;
            t = token;
        }
        boolean paid = false;
        try {
            final byte[] answer = Utils.httpRequest(buildUrl(statusUrl), "GET", null);
            paid = Long.parseLong(new String(answer).trim()) == Utils.CRC32.calculate(t);
        } catch (Exception e) {
        }
        synchronized (this) {
            activeProduct = -1;
        }
        MonetizationManager.reportEarnResult(paid ? 0 : 3, product, -1, -1, 5, paid ? -1 : 1);
    }

    private String buildUrl(String template) {
        return Utils.stringReplace(template, new String[] { "[prdct]", "[gid]", "[t]" },
                new String[] { Utils.urlEncode(getProduct(activeProduct)), "" + HCLib.getAppID(), token });
    }
}
