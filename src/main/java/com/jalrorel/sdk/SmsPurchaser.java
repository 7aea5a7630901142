/*
 * SMS-based purchaser. init builds a product table from numbered SMS configuration properties, and
 * start confirms the price with the user and sends the product's SMS. It then either reports
 * success at once or, when the product asks for a key, starts a background verification. The same
 * class is that Runnable: the private constructor stores a task id and arguments, and run sends
 * task 2 to verifyAndReport. That method polls a server until it confirms the key's CRC or the
 * user cancels, then reports the outcome to MonetizationManager.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

import java.util.Vector;

class SmsPurchaser extends MonetizationProvider.BasePurchaser implements Runnable {

    private static final byte[] ACCOUNT_PLACEHOLDER = {};
    private String[][] productTable = null;
    private boolean trialMode = false;
    private int taskId = 0;
    private Object[] taskArgs = null;

    /**
     * Builds the check URL by putting the report code into a template property. After an initial
     * second, it makes rounds of up to three GETs, one second apart, comparing each numeric reply
     * with a CRC32 computed from the code. After a failed round, the user is asked whether to
     * retry, and cancelling sets false. The finally block closes the wait window and reports
     * exactly once: result 0 on acceptance, and 3 otherwise, including after an exception.
     */
    private final void verifyAndReport(final String reportCode, final int productId) {
        WindowController d380 = null;
        Boolean accepted = null;
        try {
            if (Strings.getProperty(LibBridge.showLoaderKey, true)) {
                d380 = Utils.showWaitWindow();
            }
            String urlTemplate = Strings.getProperty("");
            String timeProperty = Utils.stringReplace(urlTemplate == null ? new String(new byte[]{}) : urlTemplate, "", reportCode);

            // ask the server until it confirms the code or the user gives up
            while (accepted == null) {
                String result = null;
                Utils.sleep(1000);
                for (int i = 0; i < 3; i++) {
                    Utils.sleep(1000);
                    byte[] array = null;
                    try {
                        array = Utils.httpRequest(timeProperty, "GET", null);
                        if (Long.parseLong(new String(array)) == Utils.CRC32.calculate(reportCode + new String(new byte[]{}))) {
                            accepted = Boolean.TRUE;
                            break;
                        }
                    } catch (Exception e2) {
                    }
                    // The prompt text reflects only the last attempt: one message when no reply
                    // arrived, another when a reply failed to parse or match.
                    result = array == null ? Strings.getProperty(Strings.TXT_KEY_43) + " "
                            + Strings.getProperty(Strings.TXT_TRY_AGAIN_Q)
                            : Strings.getProperty(Strings.TXT_KEY_44) + " "
                            + Strings.getProperty(Strings.TXT_TRY_AGAIN_Q);
                }
                if (accepted == null && !Utils.showConfirmDialog(Strings.getLocalizedProperty(Strings.TXT_KEY_22), "" + result, Strings.getProperty(Strings.TXT_OK), Strings.getProperty(Strings.TXT_CANCEL))) {
                    accepted = Boolean.FALSE;
                }
            }
        } finally {
            Utils.closeWaitWindow(d380);
            // An exception escaping the loop leaves accepted null, so it is reported as a failure.
            if (accepted == null) {
                accepted = Boolean.FALSE;
            }
            MonetizationManager.reportEarnResult(accepted.booleanValue() ? 0 : 3, productId, -1, -1, 1, accepted.booleanValue() ? -1 : 1);
        }
    }

    private final void handleMessage(String cmd) {
    }

    /**
     * The public constructor builds the registered purchaser with taskId 0, for which run does
     * nothing; the private one creates a one-shot task.
     */
    public SmsPurchaser() {
        taskId = 0;
    }
    private SmsPurchaser(int taskID, Object[] album) {
        taskId = taskID;
        taskArgs = album;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 1:
                handleMessage((String) taskArgs[0]);
                break;
            case 2:
                verifyAndReport((String) taskArgs[0], ((Integer) taskArgs[1]).intValue());
                break;
        }
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public String getName() {
        return Strings.getLocalizedProperty(Strings.TXT_KEY_22);
    }

    /**
     * True only after init resolved at least one configured product.
     */
    @Override
    public boolean isSupported() {
        return productTable != null;
    }

    /**
     * If SMS capability is disabled, the configuration is not loaded.
     */
    @Override
    public void init() {
        // The nested lock on the same object below is harmless because Java monitors are
        // reentrant.
        synchronized (ACCOUNT_PLACEHOLDER) {
            if (!HCLib.isSMSEnabled()) {
                return;
            }
            try {
                int i;
                String singleMessage;
                String prodConfig;
                String pointSplit = Utils.getSeparator();
                String suffix = Strings.getProperty("suffix");
                Vector messagesArr = new Vector();
                // Reads properties "1", "2" and so on until the first missing one. Each parsed
                // entry gets the suffix appended to its message field [2]. An unparsable entry
                // keeps its slot as a "NULL" marker, which later becomes a null row, so the
                // numbering stays aligned.
                for (i = 1; (singleMessage = Strings.getProperty("" + i)) != null; i++) {
                    prodConfig = singleMessage;
                    String[] p = Utils.parseProductConfig(prodConfig, pointSplit);
                    if (p != null) {
                        if (suffix != null && p[2] != null) {
                            p[2] += suffix;
                        }
                        messagesArr.addElement(p);
                    } else {
                        messagesArr.addElement("NULL");
                    }
                }
                if (messagesArr.size() <= 0) {
                    return;
                }
                String[][] productList = new String[messagesArr.size()][];
                for (i = 0; i < productList.length; i++) {
                    Object prodListIdentity = messagesArr.elementAt(i);
                    productList[i] = "NULL".equals(prodListIdentity) ? null : (String[]) prodListIdentity;
                }
                synchronized (ACCOUNT_PLACEHOLDER) {
                    prodConfig = Strings.getProperty("");
                    if (prodConfig == null) {
                        return;
                    }
                    // The comma list maps table positions to 1-based config numbers: "3,1" puts
                    // config 3 at product 0 and config 1 at product 1. A zero, out-of-range or
                    // null-config entry leaves its row null.
                    String[] configItems = Utils.splitString(prodConfig, ',');

                    this.productTable = new String[configItems.length][];
                    boolean supported = false;
                    for (i = 0; i < this.productTable.length; i++) {
                        int j = Utils.str2int(configItems[i], 0);
                        if (j > 0 && j <= productList.length && productList[j - 1] != null) {
                            this.productTable[i] = productList[j - 1];
                            supported = true;
                        }
                    }
                    // If no row resolved, the table is reset to null so isSupported reports false.
                    if (!supported) {
                        this.productTable = null;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Field [3] of the row is the price; a bad id or a null table throws inside the try, so the
     * result is null.
     */
    @Override
    public String getPrice(int prodID) {
        try {
            return (String) this.productTable[prodID][3];
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public boolean isProductSupported(int productId) {
        try {
            // Id 9999 is checked against demoProduct instead of the table; other out-of-range ids
            // throw and yield false.
            if (productId == 9999) {
                return demoProduct != null;
            }
            return this.productTable != null && this.productTable[productId] != null;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Uses these row fields: [1] the destination, [2] the text with the account placeholder
     * replaced by the account id (removed when it is negative), and [5] set to "1" to append a key
     * of the app id followed by a random 10001..99999. App id 12 with 54321 gives the key 1254321.
     * A send failure sets the SMS error message and returns false.
     */
    @Override
    public boolean start(int productID, YourCraftProfile playerID, String serialNumber) {
        this.setMessage(null);
        String smsMessageKey = null;
        if (this.isProductSupported(productID)) {
            if (playerID == null) {
                return false;
            }
            int accountID = playerID != null ? playerID.getAccountID() : -1;
            String targetMsg = accountID >= 0 ? "" + accountID : "";
            String smsMessageTxt = this.productTable[productID][2];
            smsMessageTxt = Utils.stringReplace(smsMessageTxt, new String(ACCOUNT_PLACEHOLDER), targetMsg);
            if ("1".equals(this.productTable[productID][5])) {
                smsMessageKey = "" + HCLib.getAppID() + Utils.getRandomInt(10001, 99999);
                smsMessageTxt = smsMessageTxt + "" + smsMessageKey;
            }
            String s = smsMessageKey != null ? " " + Strings.getProperty(Strings.TXT_KEY_42) : "";
            String prodMsg = Strings.getLocalizedProperty(Strings.TXT_KEY_18) + s;
            prodMsg = Utils.stringReplace(prodMsg, "", this.getPrice(productID));
            if (!Utils.showConfirmDialog(this.getName(), prodMsg, Strings.getLocalizedProperty(Strings.TXT_OK), Strings.getLocalizedProperty(Strings.TXT_CANCEL))) {
                return false;
            }
            if (!Utils.sendSMS(this.productTable[productID][1], smsMessageTxt)) {
                this.setMessage(Strings.getLocalizedProperty(Strings.TXT_SMS_ERROR));
                return false;
            }

            if (smsMessageKey != null) {
                // start returns true as soon as this thread starts; the outcome arrives later
                // through reportEarnResult.
                new Thread(new SmsPurchaser(2, new Object[]{smsMessageKey, new Integer(productID)})).start();
            } else {
                // Unkeyed products are reported as earned immediately, with the profile's RMS id;
                // the keyed path reports -1 there.
                MonetizationManager.reportEarnResult(0, productID, -1, playerID.getProfileRMSID(), 1, -1);
            }
        } else {
            return false;
        }
        return true;
    }

}
