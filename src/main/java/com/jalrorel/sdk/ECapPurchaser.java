package com.jalrorel.sdk;

import android.app.AlertDialog;
import android.content.IntentFilter;

import com.jalrorel.sdk.android.AppCtrl;

/**
 * Operator direct billing (eCAP): the product's code is sent by SMS to the operator's billing
 * number, and the purchase counts as paid once the operator's confirmation SMS comes back from
 * that number. Reported to MonetizationManager with provider id 6.
 * <p>
 * Config: ECAP_NUM (billing number), ECAP_PRDCTS (SMS text per product, comma list),
 * ECAP_PRICES (price text per product, comma list).
 */
class ECapPurchaser extends MonetizationProvider.BasePurchaser {

    /** How long a session waits for the operator's confirmation. */
    private static final long CONFIRM_TIMEOUT = 120000L;

    private String number = null;
    private String[] prices = null;

    /**
     * One purchase: sends the SMS, shows a wait dialog that no key closes and waits for the reply
     * from the billing number.
     */
    final class PurchaseSession implements Runnable {
        private final int productId;
        private AlertDialog dialog = null;

        PurchaseSession(int productId) {
            this.productId = productId;
        }

        @Override
        public void run() {
            final ResultHandler reply = new ResultHandler();
            final SmsReceiver receiver = new SmsReceiver(this, number, reply);
            boolean paid = false;
            AppCtrl.context.runOnUiThread(new Runnable() {
                public void run() {
                    // This dialog is posted to the UI thread before the dismiss in finally, so the
                    // dismiss finds it set.
                    dialog = new AlertDialog.Builder(AppCtrl.context).setTitle(getName())
                            .setMessage(Strings.getLocalizedProperty(Strings.TXT_REQUEST_SENT))
                            .setOnKeyListener(new DialogKeyBlocker(PurchaseSession.this)).create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
            try {
                // The receiver is registered before the SMS goes out, so a quick confirmation is
                // not missed.
                AppCtrl.context.registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                if (Utils.sendSMS(number, getProduct(productId))) {
                    // Only a TRUE reply counts as paid. A timeout after CONFIRM_TIMEOUT (120 s) or
                    // any other value is reported as not paid.
                    paid = Boolean.TRUE.equals(reply.waitForResult(CONFIRM_TIMEOUT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unregistering may throw if registering failed. That is ignored so the dialog
                // still closes and the result is still reported.
                try {
                    AppCtrl.context.unregisterReceiver(receiver);
                } catch (Exception e) {
                }
                AppCtrl.context.runOnUiThread(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                // Runs once per session from finally, whether the purchase was paid, refused or
                // ended in an exception. It reports status 0 when paid, else 3 with reason 1.
                MonetizationManager.reportEarnResult(paid ? 0 : 3, productId, -1, -1, 6, paid ? -1 : 1);
            }
        }
    }

    @Override
    public String getName() {
        return Strings.getLocalizedProperty(Strings.TXT_KEY_22);
    }

    @Override
    public void init() {
        number = Strings.getProperty("ECAP_NUM");
        // Prices are read even when the products are reset below.
        prices = parseProductsString("ECAP_PRICES");
        // Without a billing number, or with SMS off, the provider offers no products.
        if (number == null || number.length() == 0 || !HCLib.isSMSEnabled()) {
            resetProducts();
            return;
        }
        parseProducts("ECAP_PRDCTS");
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getPrice(int product) {
        try {
            // An unknown product or a missing price list gives null instead of an exception.
            return prices[product];
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Asks the user to confirm the price, then runs the purchase session on its own thread.
     * 
     * @return true when the session was started
     */
    @Override
    public boolean start(int product, YourCraftProfile profile, String data) {
        setMessage(null);
        // Product 9999 is never sold through this provider.
        if (product == 9999 || !isProductSupported(product)) {
            return false;
        }
        final String text = Strings.getLocalizedProperty(Strings.TXT_KEY_18) + " " + getPrice(product);
        if (!Utils.showConfirmDialog(getName(), text, Strings.getLocalizedProperty(Strings.TXT_OK), Strings.getLocalizedProperty(Strings.TXT_CANCEL))) {
            return false;
        }
        // The session blocks while it waits for the reply, so it runs off the caller's thread.
        new Thread(new PurchaseSession(product)).start();
        return true;
    }
}
