/*
 * Connects the purchase framework to the Amazon in-app purchase singleton. init reads product
 * lists from string properties, passes the non-null SKUs to AmazonIAP and registers a listener
 * that relays pause and resume. AmazonIAP then calls back through the StateListener methods, which
 * map each SKU to a library product id with getProductLIBID and either report outcomes to
 * MonetizationManager or store product details. start returns only whether a purchase request was
 * accepted; the outcome arrives later through onPurchase or onError.
 */
package com.jalrorel.sdk;

import android.os.SystemClock;

import com.jalrorel.sdk.amazon.AmazonIAP;
import com.jalrorel.sdk.android.AppCtrl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AndroidUtils;

class AmazonPurchaser extends MonetizationProvider.BasePurchaser implements AmazonIAP.StateListener {

    /**
     * One instance is kept so that destroy can pass the same object to
     * removeActivityStatusListener that init registered.
     */
    private final AndroidUtils.ActivityEventListener activityListener = new AmazonActivityListener(this);

    @Override
    public void destroy() {
        AndroidUtils.removeActivityStatusListener(activityListener);
    }

    @Override
    public String getName() {
        return Strings.getProperty(Strings.TXT_KEY_38);
    }

    @Override
    public void init() {
        // Both parsers always run because each result goes into its own variable. init skips
        // AmazonIAP only when neither property yields products.
        final boolean hasProducts = parseProducts("AMAZONPRDCTS");
        final boolean hasDemoProduct = parseDemoProduct("AMAZONPRDCTS_DMO");
        if (!hasProducts && !hasDemoProduct) {
            return;
        }
        try {
            // collect non-null SKUs in a single list
            final String[] skuArray = getProducts();
            Vector<String> skuList = new Vector<String>();
            // A null array or null entries only make skuList shorter, possibly empty, and
            // AmazonIAP is still initialised with it.
            if (skuArray != null) {
                for (String it : skuArray) {
                    if (it != null) {
                        skuList.add(it);
                    }
                }
            }
            String verifyServerUrl = Strings.getProperty("AMAZONVRFYURL");
            // The app id is turned into a String by concatenation, and the verification URL read
            // from AMAZONVRFYURL is passed through unchanged.
            AmazonIAP.getInstance().init(skuList, AppCtrl.context, this, false, HCLib.getAppID() + "", verifyServerUrl);
            SystemClock.sleep(10);
            AndroidUtils.addActivityStatusListener(activityListener);  // make it forward lifecycle events to Amazon
        } catch (Exception ex) {
            ex.printStackTrace();
            resetProducts();
            resetDemoProduct();
        }
    }

    @Override
    public void onError(String sku, AmazonIAP.Error err) {
        // Status 5 marks a user cancel and 3 any other error. A null error gets code 118, and
        // Math.abs turns a code such as -7 into 7.
        int status = 3;
        if (err != null && err.isUserCanceled()) {
            status = 5;
        }
        int productId = getProductLIBID(sku);
        int errCode = err == null ? 118 : err.getCode();
        errCode = Math.abs(errCode);
        if (err != null && err.isOnlineVerifyFailed()) {
            // online verification failed: show a dialog before reporting
            AppCtrl.context.runOnUiThread(new AmazonErrorDialog(this, status, productId, errCode));
        } else {
            // productId is not checked here, so an unknown SKU is reported with whatever
            // getProductLIBID returned.
            MonetizationManager.reportEarnResult(status, productId, -1, -1, 4, errCode);
        }
    }

    @Override
    public void onGotSkuDetails(AmazonIAP.ProductInfo[] products) {
        // Builds an array indexed by library product id, one longer than the highest id found,
        // with null gaps. Example: SKUs mapping to ids 0 and 3 give four slots, with 1 and 2 null.
        // If products is null or no SKU maps to an id of 0 or more, null is passed on.
        ProductDetails[] detArray = null;
        if (products != null) {
            // Keyed by id, so when two SKUs map to the same id the later one overwrites the
            // earlier.
            Hashtable detailsTable = new Hashtable();
            int lastIndex = -1;
            for (int i = 0; i < products.length; ++i) {
                int libId = -1;
                if (products[i] != null) {
                    libId = getProductLIBID(products[i].sku);
                }
                if (libId >= 0) {
                    ProductDetails d = new ProductDetails(products[i].sku, products[i].price,
                            products[i].name, products[i].description, null, null);
                    detailsTable.put(new Integer(libId), d);
                    lastIndex = Math.max(lastIndex, libId);
                }
            }
            if (lastIndex >= 0) {
                detArray = new ProductDetails[lastIndex + 1];
                Enumeration keys = detailsTable.keys();
                while (keys.hasMoreElements()) {
                    // Each slot is filled inside its own try, so one failed entry does not stop
                    // the rest from being copied.
                    try {
                        Integer key = (Integer) keys.nextElement();
                        ProductDetails detail = (ProductDetails) detailsTable.get(key);
                        detArray[key.intValue()] = detail;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        setProductsDetails(detArray, 4);
    }

    @Override
    public void onInited(boolean success) {
        // A failed initialisation clears both product lists, matching the exception path in init.
        if (!success) {
            resetProducts();
            resetDemoProduct();
        }
    }

    @Override
    public void onPurchase(String sku) {
        // SKUs that map to a negative id are dropped. A known SKU is reported with status 0 and -1
        // as the last argument.
        int productId = getProductLIBID(sku);
        if (productId >= 0) {
            MonetizationManager.reportEarnResult(0,
                    productId,
                    -1,
                    -1,
                    4,
                    -1);
        }
    }

    @Override
    public void onRefund(String sku) {
        // Same as onPurchase, but reports status 2.
        int productId = getProductLIBID(sku);
        if (productId >= 0) {
            MonetizationManager.reportEarnResult(2,
                    productId,
                    -1,
                    -1,
                    4,
                    -1);
        }
    }

    @Override
    public boolean start(int productId, YourCraftProfile profile, String userId) {
        // Returns true only when AmazonIAP accepts the request. Acceptance clears the message, and
        // rejection sets it to the error text plus the response code. Unsupported products and
        // thrown exceptions return false and leave the message unchanged.
        boolean result = false;
        if (isProductSupported(productId)) {
            try {
                final AmazonIAP.PurchaseResponseCode code = AmazonIAP.getInstance().purchase(getProduct(productId));
                if (code.isSuccess()) {
                    setMessage(null);
                    result = true;
                } else {
                    setMessage(Strings.getProperty(Strings.TXT_ERROR) + ": " + code);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }
}
