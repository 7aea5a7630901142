/*
 * Sells products by sending the player to a web payment page, then polling a server to confirm
 * each purchase. start launches a PurchaseTransaction thread: it shows the price, requests a
 * transaction id and page URL, saves the transaction to the persisted pending list, and opens the
 * page in the browser. One PollerThread asks the server about each pending transaction, reports
 * the outcome to MonetizationManager, removes finished ones, and exits once the list is empty.
 * init reloads saved transactions and starts the price fetch and the poller, and activity events
 * restart or wake the poller.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AndroidUtils;

import org.kxml2.io.KXmlParser;

/** Monetization provider that completes purchases on a web payment page opened in the browser. */
class WebPaymentProvider extends MonetizationProvider.BasePurchaser implements Runnable {
    
    /**
     * Key under which savePending stores the pending list and loadPending reads it back.
     */
    private static final String storageKey =
            new String(new byte[]{87, 66, 80, 89, 77, 78, 84, 65, 67, 84, 84, 82, 78, 83});
    /**
     * Appended to the decimal transaction id before hashing, and the result must equal the
     * server's status value for a purchase to count as confirmed.
     */
    private static final byte[] statusSalt = "STATUS_SALT_PLACEHOLDER".getBytes();
    /**
     * Appended to the decimal transaction id before hashing, and the result fills the [s] token in
     * request URLs.
     */
    private static final byte[] initSalt = "INIT_SALT_PLACEHOLDER".getBytes();
    /**
     * Default for property WP_P_URL_INIT_TR, used by runPurchase to request a new transaction;
     * buildUrl fills its tokens.
     */
    private static final String beginUrlTemplate =
            new String(new byte[]{104, 116, 116, 112, 58, 47, 47, 98, 46, 104, 101, 114, 111,
            99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 101, 120, 116, 112, 97, 121, 47, 105, 110, 103, 97, 109, 101,
            47, 98, 101, 103, 105, 110, 95, 116, 114, 97, 110, 115, 97, 99, 116, 105, 111, 110, 47, 63, 112, 108, 97,
            116, 102, 111, 114, 109, 61, 91, 112, 108, 116, 102, 93, 38, 103, 97, 109, 101, 61, 91, 103, 105, 100, 93,
            38, 105, 116, 101, 109, 61, 91, 112, 114, 100, 99, 116, 95, 105, 100, 93, 38, 112, 114, 111, 100, 61, 91,
            112, 114, 111, 100, 93, 38, 112, 111, 114, 116, 61, 91, 112, 111, 114, 116, 93, 38, 112, 114, 111, 118, 61,
            91, 112, 114, 111, 118, 93, 38, 118, 101, 114, 61, 91, 118, 101, 114, 93, 38, 99, 111, 117, 110, 116, 114,
            121, 61, 91, 99, 111, 117, 110, 116, 114, 121, 93, 38, 100, 101, 118, 105, 99, 101, 61, 91, 100, 101, 118,
            105, 99, 101, 93, 38, 101, 109, 97, 105, 108, 61, 91, 101, 109, 97, 105, 108, 93});
    /**
     * Default for property WP_P_URL_CNFRM_TR, used by confirm on each poll.
     */
    private static final String checkUrlTemplate =
            new String(new byte[]{104, 116, 116, 112, 58, 47, 47, 98, 46, 104, 101, 114, 111,
            99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 101, 120, 116, 112, 97, 121, 47, 105, 110, 103, 97, 109, 101,
            47, 99, 104, 101, 99, 107, 95, 116, 114, 97, 110, 115, 97, 99, 116, 105, 111, 110, 47, 63, 116, 61, 91, 116,
            93, 38, 115, 61, 91, 115, 93});
    /**
     * Default for property WP_P_URL_GET_PR, used by fetchPrices.
     */
    private static final String priceUrl =
            new String(new byte[]{104, 116, 116, 112, 58, 47, 47, 98, 46, 104, 101, 114, 111,
            99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 101, 120, 116, 112, 97, 121, 47, 105, 110, 103, 97, 109, 101,
            47, 112, 114, 105, 99, 101, 47, 63, 103, 97, 109, 101, 61, 91, 103, 105, 100, 93, 38, 112, 114, 111, 118,
            61, 91, 112, 114, 111, 118, 93, 38, 99, 111, 117, 110, 116, 114, 121, 61, 91, 99, 111, 117, 110, 116, 114,
            121, 93});
    
    // Transactions are added to queue upon successfull init & launching of a url and are removed when confirmed.
    // Only a single polling thread runs, backing off its poll interval while no result is obtained.
    private final Vector<PurchaseTransaction> pending = new Vector<PurchaseTransaction>();
    
    // only one purchase may be started at a time. second attempt returns 'false' on start
    private PurchaseTransaction activeTransaction = null;
    
    /** Our single shared poller thread. This is nulled if there is no use for it. */
    private PollerThread pollerThread = null;
    
    /**
     * Static, so a PollerThread from any instance holds it for its whole run and a second poller
     * blocks until the first one exits.
     */
    private static final Object threadLock = new Object();
    /**
     * Maps the numeric product id from the server's item tags to a display price string; getPrice
     * reads it and fetchPrices fills it.
     */
    private final Hashtable<Integer, String> prices = new Hashtable<Integer, String>();
    
    /**
     * Every change rewrites the whole persisted list while holding the pending lock, so the saved
     * copy matches memory; a null transaction is ignored.
     */
    private final void addTransaction(PurchaseTransaction t) {
        if (t != null) {
            synchronized (pending) {
                pending.addElement(t);
                savePending();
            }
        }
    }
    
    private final void removeTransaction(PurchaseTransaction t) {
        if (t != null) {
            synchronized (pending) {
                pending.removeElement(t);
                savePending();
            }
        }
    }
    
    /**
     * Layout is an int count followed by one writeState record per transaction; for example, two
     * pending purchases give 2 and then two records. Failures are printed and leave the previous
     * saved copy in place.
     */
    private final void savePending() {
        synchronized (pending) {
            try {
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                DataOutputStreamEx dos = new DataOutputStreamEx(boas);
                
                // count
                dos.writeInt(pending.size());
                
                for (int i = 0; i < pending.size(); i++) {
                    pending.elementAt(i).writeState(dos);
                }
                
                Utils.closeOutputStream(dos);
                Utils.saveData(storageKey, boas.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The list is cleared first. If the store is missing, readInt fails and the list stays empty;
     * if the data is truncated, the records read before the failure are kept.
     */
    private final void loadPending() {
        synchronized (pending) {
            pending.clear();
            
            try {
                DataInputStreamEx dis = Utils.loadData(storageKey);
                int k = dis.readInt();
                
                for (int i = 0; i < k; i++) {
                    PurchaseTransaction t = new PurchaseTransaction();
                    t.readState(dis);
                    pending.addElement(t);
                }
                
                Utils.closeInputStream(dis);
            } catch (Exception e) {
                // missing or unreadable saved data is ignored
            }
        }
    }
    
    /** Make sure poller thread is alive */
    final void ensurePoller() {
        if (pending.size() > 0) {
            synchronized (pending) {
                if (pollerThread == null) {
                    pollerThread = new PollerThread();
                    pollerThread.start();
                    Thread.yield();
                } else {
                    pollerThread.wake();
                }
            }
        }
    }
    
    /**
     * Runs fetchPrices through this object's run method on a new thread, so init does not wait on
     * the network.
     */
    private final void startPriceFetch() {
        new Thread(this).start();
        Thread.yield();
    }
    
    /**
     * Synchronized on the provider, so the price thread and a purchase that is missing its price
     * fetch one at a time. A blank PurchaseTransaction is used only for buildUrl, so productId and
     * transactionId are both -1 and no init hash is made. Any failure leaves the cached prices as
     * they were.
     */
    private final synchronized void fetchPrices() {
        try {
            byte[] data = Utils.httpRequest(new PurchaseTransaction().buildUrl(
                    Strings.getProperty("WP_P_URL_GET_PR", WebPaymentProvider.priceUrl)), "GET", null);
            KXmlParser k = new KXmlParser();
            k.setInput(new ByteArrayInputStream(data), null);
            
            while (true) {
                int event = k.next();
                
                if (event == KXmlParser.END_DOCUMENT) {
                    break;
                } else {
                    String s = k.getName();
                    
                    if (event == KXmlParser.START_TAG) {
                        if ("price".equals(s)) {
                            // pass
                        } else if ("item".equals(s)) {
                            int id = Utils.str2int(k.getAttributeValue(null, "id"), -1);
                            String price = k.getAttributeValue(null, "price_str");
                            
                            // An item is skipped if its id is missing or not a number (which
                            // str2int turns into -1) or if its price_str is empty; a later item
                            // with the same id overwrites the earlier price.
                            if (id > -1 && price != null && price.length() > 0) {
                                this.prices.put(id, price);
                            }
                        } else if ("error".equals(s)) {
                            // A server error tag is only logged, and parsing goes on with the rest
                            // of the document.
                            String id = k.getAttributeValue(null, "id"),
                                    code = k.getAttributeValue(null, "code");
                            System.out.println("wpp prc xml se '" + id 
                                    + "/" + code + "'");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /** One purchase transaction container. */
    private final class PurchaseTransaction extends Thread {
        
        /** Identifier sent out to the web */
        public long transactionId = -1;
        
        /** Url provided in init transaction */
        public String url = null;
        
        /** the product id */
        public int productId = -1;
        
        /** timestamp, persisted with the transaction */
        public long timestamp = -1;
        
        /**
         * Hashes of transactionId with statusSalt and with initSalt, each computed once when first
         * needed and then reused.
         */
        private String statusHash = null;
        private String initHash = null;

        public PurchaseTransaction() {
        }
        
        public PurchaseTransaction(int productId) {
            this.productId = productId;
        }
        
        /**
         * Builds a request URL by filling the template's tokens. The device id and email are
         * URL-encoded only when they are at least 3 characters long; otherwise they become empty
         * strings. Returns null if anything throws, and callers reject any result shorter than 2
         * characters.
         */
        private final String buildUrl(String template) {
            String url = null;
            
            try {
                String did = Utils.getDeviceID();
                if (did != null && did.length() >= 3) {
                    did = Utils.urlEncode(did);
                } else {
                    did = "";
                }
                YourCraftProfile p = ProfileManager.getActiveProfile();
                String e = (p == null) ? null : p.getEmail();
                if (e != null && e.length() >= 3) {
                    e = Utils.urlEncode(e);
                } else {
                    e = "";
                }
                
                // The init hash needs a real id. Until the server assigns one, initHash stays null
                // and the [s] token receives the text "null".
                if (this.initHash == null && transactionId >= 0) {
                    this.initHash = Utils.MD5("" + transactionId + (new String(WebPaymentProvider.initSalt)));
                }
                
                // The two arrays are matched by position: the i-th token is replaced by the i-th
                // value, and [country] is always replaced by an empty string.
                url = Utils.stringReplace(template, new String[] { "[pltf]",
                            "[gid]",
                            "[prdct_id]",
                            "[prod]",
                            "[port]",
                            "[prov]",
                            "[ver]",
                            "[country]",
                            "[device]",
                            "[email]",
                            "[t]",
                            "[s]" }, new String[] { "" + HCLib.getPlatformID(),
                            "" + HCLib.getAppID(),
                            "" + productId,
                            "" + HCLib.getProductID(),
                            "" + HCLib.getPortID(),
                            "" + HCLib.getProviderID(),
                            "" + HCLib.getAppVersion(),
                            "",
                            did,
                            e,
                            "" + transactionId,
                            "" + initHash }); 
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return url;
        }
        
        /**
         * The code attribute becomes the error code, or 999 when it is missing or not numeric. The
         * exception is always marked retryable, which makes confirm drop the transaction.
         */
        private final void throwServerError(KXmlParser k) throws TransactionException {
            String id = k.getAttributeValue(null, "id"),
                    code = k.getAttributeValue(null, "code");
            System.out.println("wpp xml se '" + id + "/" + code + "'");
            throw new TransactionException(Utils.str2int(code, 999), true);
        }
        
        /**
         * Returns true only if the response gave both a non-negative id (bit 0x1) and a URL (bit
         * 0x2). For example, an id with no url tag leaves fh at 1 and yields false. An error tag
         * throws, and malformed XML or an id that is not a number yields false.
         */
        private final synchronized boolean parseInitResponse(byte[] data) throws TransactionException {
            boolean ok = true;
            
            try {
                KXmlParser k = new KXmlParser();
                k.setInput(new ByteArrayInputStream(data), null);
                
                int fh = 0;
                
                while (true) {
                    int event = k.next();
                    
                    if (event == KXmlParser.END_DOCUMENT) {
                        break;
                    } else {
                        String s = k.getName();
                        
                        if (event == KXmlParser.START_TAG) {
                            
                            if ("transaction".equals(s)) {
                                // pass
                            } else if ("id".equals(s)) {
                                this.transactionId = Long.parseLong(k.nextText());
                                if (this.transactionId >= 0) {
                                    fh |= 0x1;
                                }
                            } else if ("url".equals(s)) {
                                this.url = k.nextText();
                                // The URL must be longer than one character before it is trimmed
                                // and counted as present.
                                if (this.url != null && this.url.length() > 1) {
                                    this.url = this.url.trim();
                                    fh |= 0x2;
                                }
                            } else if ("error".equals(s)) {
                                throwServerError(k);
                            }
                        }
                    }
                }
                
                ok = (fh == 0x3);
            } catch (TransactionException e) {
                // Rethrown so that runPurchase reports the server's own code rather than a generic
                // failure.
                throw e;
            } catch (Throwable t) {
                t.printStackTrace();
                ok = false;
            }
            
            return ok;
        }
        
        /** Open URL to make the purchase */
        private final synchronized void runPurchase() {
            try {
                
                Utils.sleep(30);
                
                // ask for purchase confirmation
                boolean allowed = true;
                // If no price is cached, prices are fetched once and the lookup retried; if the
                // price is still unknown, the purchase goes ahead without asking the user.
                String price = getPrice(getProductLIBID("" + this.productId));
                
                if (price == null) {
                    // try to fetch prices
                    fetchPrices();
                    price = getPrice(getProductLIBID("" + this.productId));
                }
                
                if (price != null) {
                    price = Utils.stringReplace(
                        Strings.getLocalizedProperty(Strings.TXT_KEY_74), "[p]", price);
                    allowed = Utils.showConfirmation(Strings.getProperty(Strings.TXT_KEY_71), price,
                            Strings.getLocalizedProperty(Strings.TXT_OK),
                            Strings.getLocalizedProperty(Strings.TXT_CANCEL));
                } // if price unknown, allow anyway
                
                if (allowed) {
                    String initUrl = buildUrl(Strings.getProperty("WP_P_URL_INIT_TR",
                            WebPaymentProvider.beginUrlTemplate));
                    
                    if (initUrl != null && initUrl.length() >= 2) {
                        byte[] data = Utils.httpRequest(initUrl, "GET", null);
                        
                        // The transaction is saved before the browser opens so it survives a
                        // restart. The poller is not started here: the activity listener's
                        // ensurePoller call starts it when the event arrives.
                        if (parseInitResponse(data)) {
                            // add the transaction to pending
                            addTransaction(this);
                            
                            // use activity status to track when user is back
                            AndroidUtils.addActivityStatusListener(activityListener);
                            
                            // start web browser activity
                            Utils.openBrowser(this.url);
                        } else {
                            throw new TransactionException(102, false);
                        }
                    } else {
                        throw new TransactionException(101, false);
                    }
                }
            } catch (TransactionException te) {
                MonetizationManager.reportEarnResult(
                        3,
                        this.productId,
                        -1,
                        -1,
                        10,
                        te.getCode());
            } catch (Throwable t) {
                t.printStackTrace();
                MonetizationManager.reportEarnResult(
                        3,
                        this.productId,
                        -1,
                        -1,
                        10,
                        103);
            } finally {
                // Runs after success, cancel or failure alike, so the input-blocking overlay
                // always closes and start can accept the next purchase.
                Utils.closeOverlayWindow(window);
                
                if (activeTransaction == this) {
                    activeTransaction = null;
                }
            }
        }
        
        /**
         * Returns true only if a status tag's value attribute equals the status hash exactly, as a
         * case-sensitive string comparison. An error tag throws a retryable exception, and
         * malformed XML yields false.
         */
        private final synchronized boolean parseConfirmResponse(byte[] data) throws TransactionException {
            boolean ok = false;
            
            try {
                KXmlParser k = new KXmlParser();
                k.setInput(new ByteArrayInputStream(data), null);
                
                while (true) {
                    int event = k.next();
                    
                    if (event == KXmlParser.END_DOCUMENT) {
                        break;
                    } else {
                        String s = k.getName();
                        
                        if (event == KXmlParser.START_TAG) {
                            
                            if ("status".equals(s)) {
                                String v = k.getAttributeValue(null, "value");
                                if (v != null && v.length() > 0) {
                                    if (this.statusHash == null) {
                                        this.statusHash = Utils.MD5(
                                                "" + this.transactionId + (
                                                new String(WebPaymentProvider.statusSalt)));
                                    }
                                    if (v.equals(this.statusHash)) {
                                        ok = true;
                                    }
                                }
                            } else if ("error".equals(s)) {
                                throwServerError(k);
                            }
                        }
                    }
                }
            } catch (TransactionException e) {
                throw e;
            } catch (Throwable t) {
                t.printStackTrace();
                ok = false;
            }
            
            return ok;
        }
        
        /**
         * Reads fields in the same order writeState writes them, so the two methods must change
         * together.
         */
        public void readState(DataInputStreamEx dis) throws IOException {
            this.transactionId = dis.readLong();
            this.url = dis.readXUTF();
            this.productId = dis.readXInt().get();
            this.timestamp = dis.readLong();
        }
        
        public void writeState(DataOutputStreamEx dos) throws IOException {
            dos.writeLong(transactionId);
            dos.writeXUTF(url);
            dos.writeXInt(new XInt(productId));
            dos.writeLong(timestamp);
        }
        
        /** Try to confirm the transaction. Returns whether the transaction is finished
         * and can be dropped from the pending list.
         */
        public final synchronized boolean confirm() {
            boolean result = false;
            
            try {
                String confirmUrl = buildUrl(Strings.getProperty("WP_P_URL_CNFRM_TR",
                        WebPaymentProvider.checkUrlTemplate));
                
                if (confirmUrl != null && confirmUrl.length() >= 2) {
                    byte[] data = Utils.httpRequest(confirmUrl, "GET", null);
                    
                    if (parseConfirmResponse(data)) {
                        // confirmed: report success
                        MonetizationManager.reportEarnResult(
                                0,
                                this.productId,
                                -1,
                                -1,
                                10,
                                -1);
                        result = true;
                    }
                } else {
                    throw new TransactionException(111, false);
                }
            } catch (TransactionException te) {
                // error code 2 is not reported
                if (te.getCode() != 2) {
                    MonetizationManager.reportEarnResult(
                            3,
                            this.productId,
                            -1,
                            -1,
                            10,
                            te.getCode());
                }
                
                result = te.isRetryable();
            } catch (Throwable t) {
                // result stays false
            }
            
            return result;
        }

        /**
         * Holding this transaction's lock for the whole purchase makes the poller's confirm call
         * on it wait until runPurchase has returned.
         */
        public synchronized void run() {
            runPurchase();
        }

        public String toString() {
            return super.toString();
        }
    }
    
    /**
     * The code becomes the last argument of reportEarnResult; retryable decides what confirm
     * returns. Only server errors are created as retryable.
     */
    private static final class TransactionException extends Exception {

        /** error code reported with the failed result */
        private int code = -1;
        private boolean retryable = false;

        public TransactionException(int code, boolean retryable) {
            this.code = code;
            this.retryable = retryable;
        }

        public int getCode() {
            return code;
        }

        public boolean isRetryable() {
            return retryable;
        }

    }
    
    /** Polls the pending transactions for confirmation */
    private final class PollerThread extends Thread {
        
        /**
         * Wait in milliseconds before the next polling round. It starts at 4000 in run, doubles
         * after each full wait, and is capped at five minutes.
         */
        private long delay = 0;
        
        /** Set to cut the current wait short. */
        private boolean wakeRequested = false;
        
        /**
         * Waits until delay has elapsed, checking every 4 seconds for a wake request, which ends
         * the wait early and skips the doubling. After a full wait, delay doubles up to the cap:
         * 4000, 8000, and so on up to 256000, then 300000. Math.abs makes a backwards clock jump
         * count as elapsed time.
         */
        private final void waitWithBackoff() {
            long t0 = System.currentTimeMillis();
            
            while (Math.abs(System.currentTimeMillis() - t0) < delay) {
                Utils.sleep(4000);
                
                if (wakeRequested) {
                    wakeRequested = false;
                    return;
                }
            }
            
            if (delay < 5 * 60 * 1000) {
                delay = Math.min(delay * 2, 5 * 60 * 1000);
            }
        }
        
        /**
         * Resets the backoff to 4 seconds and ends the current wait at its next 4-second check.
         */
        public final void wake() {
            delay = 4000;
            wakeRequested = true;
        }
        
        /**
         * Polls each pending transaction once per round, then backs off. It stops when HCLib
         * reports a stop, or leaves when the list is empty after clearing pollerThread, so the
         * next ensurePoller call starts a new thread.
         */
        public void run() {
            synchronized (threadLock) {
                Utils.sleep(30);
                delay = 4000;
                
                // run until stopped!
                while (!HCLib.wasStopped()) {
                    
                    synchronized (pending) {
                        if (pending.size() == 0) {
                            if (pollerThread == this) {
                                pollerThread = null;
                            }
                            return;
                        }
                    }
                    
                    int i = 0;
                    while (i < pending.size()) {
                        PurchaseTransaction t = null;
                        
                        try {
                            // If the list shrank since the size check, elementAt throws; t stays
                            // null and the index moves on.
                            t = (PurchaseTransaction) pending.elementAt(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // a removed transaction shifts the next one into index i
                        if (t != null && t.confirm()) {
                            removeTransaction(t);
                        } else {
                            i++;
                        }
                        
                        // Pauses half a second between confirmation requests.
                        Utils.sleep(500);
                    }
                    
                    waitWithBackoff();
                }
            }
        }
    }
    
    /** Overlay to block input while browser activity is active */
    private WindowController window = null;
    
    /** Single instance of the listener */
    private final AndroidUtils.ActivityEventListener activityListener =
            new ProviderActivityListener(this);
    
    @Override
    public void destroy() {
        // Removes the same listener instance that runPurchase registers.
        AndroidUtils.removeActivityStatusListener(activityListener);
    }

    @Override
    public String getName() {
        return new String(new byte[]{87, 101, 98, 32, 80, 97, 121, 109, 101, 110, 116, 32, 83, 121, 115, 116, 101, 109});
    }


    @Override
    public String getPrice(int productIndex) {
        // The price string is cached locally and accessed by product index
        String price = null;
        
        // Returns null if the index is unsupported, if its product string is not a non-negative
        // number, or if no price for that id has been fetched yet.
        if (this.isProductSupported(productIndex)) {
            int rubiconID = Utils.str2int(getProduct(productIndex), -1);
            if (rubiconID >= 0) {
                price = this.prices.get(rubiconID);
            }
        }
        
        return price;
    }

    /**
     * Does nothing without internet access. Saved transactions are loaded, and polling and the
     * price fetch are started, only when at least one product or the demo product is valid.
     */
    @Override
    public void init() {
        boolean ok = false;
        
        // basic web connectivity is required
        if (HCLib.isInternetEnabled()) {
            ok = parseProducts("WBPYMNTPRDCTS");
            // The call comes before "|| ok" so that the demo product is always parsed, even when
            // the product list was already valid.
            ok = parseDemoProduct("WBPYMNTPRDCTS_DMO") || ok;
            
            if (ok) {
                // try to fetch price information
                loadPending();
                startPriceFetch();
                ensurePoller();
            }
        }
    }
    
    /**
     * Accepts the demo product only if it parses as a non-negative number; otherwise demoProduct
     * is cleared and false is returned.
     */
    @Override
    protected boolean parseDemoProduct(String propertyKey) {
        boolean ok = false;

        if (super.parseDemoProduct(propertyKey)) {
            ok = Utils.str2int(demoProduct, -1) >= 0;

            if (!ok) {
                demoProduct = null;
            }
        }

        return ok;
    }
    
    /**
     * Clears any entry that is not a non-negative number and reports whether any entry is left.
     * For example, ["12", "abc"] becomes ["12", null] and returns true. If no entry is valid,
     * products is set to null and false is returned.
     */
    @Override
    protected boolean parseProducts(String propertyKey) {
        boolean ok = false;

        if (super.parseProducts(propertyKey)) {
            ok = false;
            for (int i = 0; i < this.products.length; i++) {
                if (this.products[i] != null && Utils.str2int(this.products[i], -1) >= 0) {
                    ok = true;
                } else {
                    this.products[i] = null;
                }
            }
            
            if (!ok) {
                this.products = null;
            }
        }

        return ok;
    }

    /** Fetch prices */
    @Override
    public void run() {
        fetchPrices();
    }

    /**
     * Returns false, launching nothing, if the product is unsupported, if another purchase is
     * still active, or if the product string is not a non-negative number. Otherwise it opens the
     * overlay and starts the purchase thread, which clears activeTransaction when it finishes.
     */
    @Override
    public synchronized boolean start(int productIndex, YourCraftProfile account, String email) {
        boolean supported = false;
        
        if (this.isProductSupported(productIndex)) {
            supported = (activeTransaction == null);
            int rubiconID = Utils.str2int(getProduct(productIndex), -1);
            if (supported) {
                supported = (rubiconID >= 0);
            }
            if (supported) {
                window = Utils.openOverlayWindow();
                activeTransaction = new PurchaseTransaction(rubiconID);
                activeTransaction.start();
            }
        }
        
        return supported;
    }
}
