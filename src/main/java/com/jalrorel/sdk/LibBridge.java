/*
 * Static bridge between the library code and Android. It waits for the app controller before
 * initialising, then registers purchasers and analytics and applies configuration overrides; it
 * also wraps intents, the clipboard, toasts, stored credentials and content-cache calls.
 * runLibrary starts a LibStarter thread that sets the request counter and calls HCLib.init, and
 * the caller waits on it with a 2000 ms timeout. initGraphics must succeed before renderFrame can
 * draw through the shared OpenGL Graphics. SMS sends are serialised on one lock, and each send
 * polls its own receiver until every part is reported sent or one part fails.
 */
package com.jalrorel.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import com.buongiorno.wrapper.StartActivity;
import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.gui.TextValidator;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.GraphicsOGL;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MidletAppConfig;
import javax.microedition.midlet._DMIDlet_;

final class LibBridge {

    private static final byte[] wildcard = {'*'};
    private static final byte[] wildcardReplacement = {};
    private static final byte[] regexSpecialChars = {};
    /**
     * Held for a whole send-and-wait, so only one SmsSender is registered and polled at a time.
     */
    private static final Object smsLock = new Object();
    /**
     * Set by initGraphics; while it is null, renderFrame never draws through OpenGL.
     */
    private static Graphics glGraphics = null;
    private static final byte[] loginKey = {};
    private static final byte[] passwordKey = {};
    static final String propertyKey = new String(new byte[]{});
    static final String showLoaderKey = new String(new byte[]{});
    static final String checkKey = new String(new byte[]{});
    static final String statusKey = new String(new byte[]{});
    static final String modeKey = new String(new byte[]{});
    static final String tagKey = new String(new byte[]{});
    static final String serverHost = new String(new byte[]{});

    /**
     * Returns XInt 0 when the code equals the raw property keyed by the current counter plus
     * "-908" (counter 7 looks up "7-908"). Otherwise it runs LicenseGate mode selection and the
     * check on the data decoded from UTF bytes, and returns the delay LicenseGate computes. A null
     * code always takes this second path.
     */
    static final XInt verifyCode(String code, byte[] data) {
        XInt result;
        if (code != null && code.equals(Strings.getRawProperty(HCLib.counter.get() + "-908"))) {
            result = new XInt(0);
        } else {
            LicenseGate.selectMode(Strings.getStrings(), new String(HCLib.licenseData), HCLib.counter.get());
            LicenseGate.isCheckRequired(Strings.getStrings(), Utils.utfBytes2String(data, true), HCLib.counter.get());
            result = new XInt(LicenseGate.computeDelay(Strings.getStrings(), Utils.utfBytes2String(data, true), HCLib.counter.get()));
        }
        return result;
    }

    static final InputStream openResource(String name) {
        return AndroidUtils.getResourceAsStream(name);
    }

    static final void logEvent(String STDENV) {
    }
    /**
     * Starts a browsable VIEW intent for the URL and swallows any exception; the result is false
     * whether or not the intent started.
     */
    static final boolean openBrowser(String url) {
        try {
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            i.addCategory("android.intent.category.BROWSABLE");
            i.setData(android.net.Uri.parse(url));
            StartActivity.startActivity(AppCtrl.context, i);
            SystemClock.sleep(10);
        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * Writes slots 0 and 1 as login and password into shared property store 0, so a non-null array
     * needs at least two elements. Passing null stores the delete marker under both keys instead.
     */
    static final void saveCredentials(String[] crudentials) {
        Hashtable credentialsTable = new Hashtable();
        credentialsTable.put(Utils.utfBytes2String(loginKey, false), crudentials == null ? AndroidUtils.sharedPropertiesDeleteKey : crudentials[0]);
        credentialsTable.put(Utils.utfBytes2String(passwordKey, false), crudentials == null ? AndroidUtils.sharedPropertiesDeleteKey : crudentials[1]);
        AndroidUtils.sharedProperties(0, credentialsTable);
    }
    static final void stopAll() {
        ContentCache.clearCache();
    }
    /**
     * Passes the listener to ContentCache.ensureDownloaded; checkPurchase is the listener-less
     * variant and calls downloadBlocking.
     */
    static final boolean checkPurchaseAsync(int i, String dnsHost, String head, OnResultListener onStartLoading) {
        return ContentCache.ensureDownloaded(i, dnsHost, head, onStartLoading);
    }
    static final boolean isBlocked(String key, byte[] mask) {
        return false;
    }
    static final void onTick(long value) {
    }
    static final boolean isInternetAvailable() {
        return HCLib.isInternetEnabled();
    }
    static final InputStream openStream(String name) {
        return ContentCache.openCachedFile(name);
    }
    /**
     * A fixed cap of 1048560 bytes, which is 16 bytes below 1048576.
     */
    static final int getMaxBufferSize() {
        return 1048560;
    }
    /**
     * Polls every 30 ms until AppCtrl allows the library to start, so it blocks its thread for as
     * long as that takes. Then it disables SMS on devices without the capability, applies config
     * overrides and checks the vendor. Any Throwable, including the vendor mismatch thrown below,
     * makes it return false instead of propagating.
     */
    static final boolean initLib() {
        try {
            while (!AppCtrl.isLibCanStart()) {
                Utils.sleep(30);
            }
            if (!hasSmsCapability()) {
                HCLib.smsEnabled = false;
            }

            applyConfigOverrides();

            // The MIDlet-Vendor property must equal the expected vendor. A mismatch, or a missing
            // property (equals on null throws), ends init through the catch.
            if (!AndroidUtils.midlet.getAppProperty("MIDlet-Vendor").equals("Examplesoft")) {
                throw new RuntimeException(Utils.utfBytes2String(new byte[]{}, true) + "225");
            }
            // In SDK v2 mode nothing is registered here; otherwise nine purchasers go in under
            // fixed numeric provider ids.
            if (!HCLib.sdkV2Mode) {
                MonetizationManager.registerProvider(1, new SmsPurchaser());
                MonetizationManager.registerProvider(2, new GooglePlayPurchaser());
                MonetizationManager.registerProvider(4, new AmazonPurchaser());
                MonetizationManager.registerProvider(5, new PayPalPurchaser());
                MonetizationManager.registerProvider(6, new ECapPurchaser());
                MonetizationManager.registerProvider(8, new FortumoPurchaser());
                MonetizationManager.registerProvider(10, new WebPaymentProvider());
                MonetizationManager.registerProvider(12, new BazaarPurchaser());
                MonetizationManager.registerProvider(101, new ProxyPurchaser());
            }
            if (!HCLib.sdkV2Mode) {
                Analytics.register(new ProxyAnalytics());
                Analytics.register(new AnalyticsTracker());
            }

            return true;
        } catch (Throwable ex) {
        }
        return false;
    }
    static final void releaseAll() {
        ContentCache.cancel();
    }
    /**
     * Turns a semicolon-separated property into anchored regular expressions, stored as UTF bytes
     * in MidletAppConfig.XRES. Each non-empty item gets every special character backslash-escaped
     * and the wildcard replaced, and is then wrapped as ^/?item$, so it matches with or without a
     * leading slash.
     */
    private static final void applyConfigOverrides() {
        String strConf = Strings.getProperty(Utils.utfBytes2String(new byte[]{}, false));
        if (strConf != null && strConf.length() > 0) {
            String[] preCfgData = Utils.splitString(strConf, ';');
            Vector splittedBySymbol = new Vector();
            String filters = Utils.utfBytes2String(regexSpecialChars, true);
            for (int i2 = 0; i2 < preCfgData.length; i2++) {
                if (preCfgData[i2] != null && preCfgData[i2].length() > 0) {
                    String str2 = preCfgData[i2];
                    // escape characters that have a special meaning in the regular expression
                    for (int i3 = 0; i3 < filters.length(); i3++) {
                        str2 = Utils.stringReplace(str2, filters.charAt(i3) + "", "\\" + filters.charAt(i3));
                    }
                    splittedBySymbol.addElement("^/?" + Utils.stringReplace(str2, new String(wildcard), new String(wildcardReplacement)) + "$");
                }
            }
            // XRES is replaced only if at least one non-empty item survived. XRES_REGEX is set
            // whenever the property was non-empty, even if every item was blank.
            if (splittedBySymbol.size() > 0) {
                String[] regexArr = Utils.vector2strArray(splittedBySymbol);
                MidletAppConfig.XRES = new byte[regexArr.length][];
                for (int i4 = 0; i4 < regexArr.length; i4++) {
                    MidletAppConfig.XRES[i4] = regexArr[i4] == null ? null : Utils.string2UtfBytes(regexArr[i4], true);
                }
            }
            MidletAppConfig.XRES_REGEX = true;
        }

        // Read as an unsigned byte: the current value masked with 0xff is the default, and the
        // result is masked again before the cast. For example, 300 keeps its low bits as 44, and
        // 200 is stored as byte -56.
        MidletAppConfig.DEF_TIME_MIN = (byte) (Strings.getProperty(Utils.utfBytes2String(new byte[]{}, false), MidletAppConfig.DEF_TIME_MIN & 0xff) & 0xff);
        // Mirrored into the second-to-last slot, so S_C_CHECK must have at least two entries.
        StringItem.S_C_CHECK[StringItem.S_C_CHECK.length - 2] = MidletAppConfig.DEF_TIME_MIN;
    }
    /**
     * Digests the string's default-charset bytes with the named algorithm and writes each byte as
     * two lowercase hex digits. If the algorithm is unavailable, it logs the error and returns an
     * empty string.
     */
    static final String hashHex(String hexCode) {
        try {
            MessageDigest md = MessageDigest.getInstance(new String(new byte[]{}));
            md.update(hexCode.getBytes());
            byte[] SPDhash = md.digest();
            StringBuffer res = new StringBuffer();
            for (int i5 = 0; i5 < SPDhash.length; i5++) {
                // Masking with 255 undoes sign extension, so byte -1 gives "ff" rather than
                // "ffffffff"; the loop below pads 0x0A to "0a".
                String tmpStr = Integer.toHexString(SPDhash[i5] & 255);
                while (tmpStr.length() < 2) {
                    tmpStr = "0" + tmpStr;
                }
                res.append(tmpStr);
            }
            return res.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * True only with the SEND_SMS permission, a phone type other than none and a non-null line-1
     * number. If probing throws, it logs the error and returns true.
     */
    private static final boolean hasSmsCapability() {
        try {
            if (AndroidUtils.checkPermission("android.permission.SEND_SMS")) {
                TelephonyManager tm = (TelephonyManager) AppCtrl.context.getSystemService("phone");
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.getLine1Number() != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    static final void requestAsync(String url, OnResultListener ta6, int overwrite, int id) {
        ResultWebDialog.showResultDialog(url, ta6, overwrite, id);
        Utils.sleep(50);
    }

    static final void onPause() {
    }
    static final void releaseGraphics(Graphics graphics) {
    }

    static final boolean checkPurchase(int i, String localeId, String text) {
        return ContentCache.downloadBlocking(i, localeId, text);
    }

    /**
     * Stores the start listener in LicenseGate, runs a LibStarter on a new thread and yields, then
     * calls waitForResult with a 2000 ms timeout. The object passed in must be an Activity, or the
     * cast throws.
     */
    static final void runLibrary(Object a, int overwrite, OnResultListener ta6, OnResultListener ta7, OnResultListener onStartLoading) {
        LicenseGate.successListener = onStartLoading;
        LibStarter controller = new LibStarter((Activity) a, overwrite, ta7);
        new Thread(controller).start();
        Thread.yield();
        controller.waitForResult(2000L);
    }

    static final boolean isSupportedDevice() {
        return true;
    }

    /**
     * Builds mailto:to?subject=...&body=... with each part URL-encoded and null parts left empty
     * (to null and subject "Hi" give mailto:?subject=Hi&body=), then opens it through a browsable
     * VIEW intent. Failures are only logged.
     */
    static final void sendMail(String to, String subject, String body) {
        try {
            String mailContext = "mailto:";
            mailContext += to == null ? "" : Utils.urlEncode(to);
            mailContext += "?subject=";
            mailContext += subject == null ? "" : Utils.urlEncode(subject);
            mailContext += "&body=";
            mailContext += body == null ? "" : Utils.urlEncode(body);

            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            i.addCategory("android.intent.category.BROWSABLE");
            i.setData(android.net.Uri.parse(mailContext));
            StartActivity.startActivity(AppCtrl.context, i);
            Utils.sleep(15);
        } catch (Throwable t3) {
            t3.printStackTrace();
        }
    }

    /**
     * Returns the stored pair only when the validators of types 3 and 4 both return null for the
     * login and password; otherwise it returns null.
     */
    static final String[] loadCredentials() {
        Hashtable values = AndroidUtils.sharedProperties(0, null);
        String tempA = (String) values.get(Utils.utfBytes2String(loginKey, false));
        String tempB = (String) values.get(Utils.utfBytes2String(passwordKey, false));
        return TextValidator.getTextValidator(3, true).validate(tempA) == null
                && TextValidator.getTextValidator(4, true).validate(tempB) == null ? new String[]{
                    tempA, tempB
                } : null;
    }

    static final boolean sendSmsChecked(String toAddress, String text) {
        return SmsSender.sendSmsAndWait(toAddress, text);
    }

    /**
     * Acts only outside MIDP-layer mode, when the GUI uses graphics and lib.gl_use (default true)
     * holds. Each such call sizes the GL surface to the library screen, creates a new shared
     * GraphicsOGL and registers another lifecycle listener, and sets bStateReady last.
     */
    static final void initGraphics() {
        if (!isMidpLayerMode() && HCLib.getGUI().isUseGraphics()) {
            if (Strings.getProperty("lib.gl_use", true)) {
                MidletAppConfig.ENABLE_OPENGL = true;
                GraphicsOGL.setScreenSize_LIB(HCLib.screenWidth, HCLib.screenHeight, Strings.getProperty("lib.gl_initframe", true));
                glGraphics = new GraphicsOGL();
                AppCtrl.addApplicationStatusListener(new GlLifecycleListener());
                GraphicsOGL.bStateReady = true;
            }
        }
    }

    /**
     * Without GL graphics or a GL object, it paints once with a null Graphics, but only when the
     * GUI draws without graphics. Otherwise it paints between the begin and end of the GL frame,
     * only if beginGLFrame accepted it, and then calls hcApp.onSetupFrame outside MIDP-layer mode.
     */
    static final void renderFrame(Object gl11) {
        if (glGraphics == null || gl11 == null) {
            if (!HCLib.getGUI().isUseGraphics()) {
                Utils.paintFrame((Graphics) null);
            }
            return;
        }
        if (GraphicsOGL.beginGLFrame_NoMIDPLayerMode((GL11) gl11)) {
            Utils.paintFrame(glGraphics);
            GraphicsOGL.endGLFrame_NoMIDPLayerMode();
            if (!AndroidUtils.bMIDPLayerMode) {
                AndroidUtils.hcApp.onSetupFrame((GL11) gl11);
            }
        }
    }

    static boolean isMidpLayerMode() {
        return AndroidUtils.bMIDPLayerMode;
    }

    /**
     * Joins manufacturer and model with a space; the result is null only if reading Build throws.
     */
    static final String getDeviceModel() {
        String ret = null;
        try {
            ret = Build.MANUFACTURER + " " + Build.MODEL;
        } catch (Exception ex) {
        }
        return ret;
    }

    static final boolean isAvailable() {
        return true;
    }

    /**
     * A null text is stored as an empty string, and any failure is only logged.
     */
    static final void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) AppCtrl.context.getSystemService("clipboard");
            clipboard.setText(text == null ? "" : text);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static final void showToast(String str, boolean durationLong) {
        AndroidUtils.showToast(str, durationLong);
    }

    /**
     * AppCtrl subclass that runLibrary runs once on its own thread. It sets HCLib.counter to the
     * request id, installs a new _DMIDlet_ as the midlet and initialises HCLib at 400x300, then
     * releases the waiting caller through its ResultHandler.
     */
    private static final class LibStarter extends AppCtrl {

        private final ResultHandler waiter = new ResultHandler();
        private final int requestId;
        private final OnResultListener doneListener;

        private final void releaseResources() {
        }

        public void waitForResult(long timeout) {
            waiter.waitForResult(timeout);
        }

        private LibStarter(Activity acivity, int requestId, OnResultListener doneListener) {
            super(acivity);
            this.requestId = requestId;
            this.doneListener = doneListener;
            // Runs on the constructing thread, so system properties are set before run starts on
            // the new thread.
            setSystemProperties();
        }

        @Override
        public void destroy() {
            // Signals shutdown by passing null to the done listener given to runLibrary.
            doneListener.onResult(null);
        }

        @Override
        public void run() {
            HCLib.counter.set(requestId);
            releaseResources();
            AndroidUtils.midlet = new _DMIDlet_();
            HCLib.init(400, 300, null, false, 0, 1, requestId, null);
            Thread.yield();
            // Signals only after HCLib.init returns, so the caller's timed wait covers the whole
            // init.
            waiter.onResult(null);
        }
    }

    /**
     * One receiver per send. resultState stays 0 while waiting, becomes 1 once the RESULT_OK (-1)
     * broadcasts reach the part count, and becomes 2 on the first other result code.
     */
    static final class SmsSender extends BroadcastReceiver {

        private static String smsSentAction = new String(new byte[]{});
        /**
         * Volatile because onReceive writes these fields on the receiver's thread while
         * sendSmsAndWait polls them from the sending thread.
         */
        private volatile int resultState = 0;
        private volatile int pendingParts = 0;

        /**
         * Splits the message into parts, gives every part the same broadcast PendingIntent, sends
         * them and polls every 40 ms with no time limit until onReceive sets a state. A three-part
         * message needs three OK broadcasts to succeed. Returns true only for state 1, and any
         * exception yields false.
         */
        private static boolean sendSmsAndWait(String phone, String message) {
            synchronized (smsLock) {
                try {
                    SmsSender smsSender = new SmsSender();
                    AppCtrl.context.registerReceiver(smsSender, new IntentFilter(smsSentAction));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(AppCtrl.context, 0, new Intent(smsSentAction), 0);
                    SmsManager sm = SmsManager.getDefault();
                    ArrayList<String> messageList = sm.divideMessage(message);
                    // Set before sending, so that no broadcast can decrement the count before it
                    // is known.
                    smsSender.pendingParts = messageList.size();
                    ArrayList pendingIntentList = new ArrayList();
                    for (int i100 = 0; i100 < smsSender.pendingParts; i100++) {
                        pendingIntentList.add(pendingIntent);
                    }
                    sm.sendMultipartTextMessage(phone, null, messageList, pendingIntentList, null);
                    // wait until every part is reported as sent or one of them failed
                    while (smsSender.resultState == 0) {
                        SystemClock.sleep(40);
                    }
                    AppCtrl.context.unregisterReceiver(smsSender);
                    return smsSender.resultState == 1;
                } catch (Exception ex) {
                }
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Synchronised so that each broadcast's decrement and state change happen together.
            synchronized (this) {
                if (getResultCode() == -1) {
                    // The test is <= 0 rather than == 0, so success holds even if more OK
                    // broadcasts arrive than parts counted.
                    if (--pendingParts <= 0) {
                        resultState = 1;
                    }
                } else {
                    // A failure does not decrement pendingParts, so later OK broadcasts can no
                    // longer reach zero and overwrite the failed state.
                    resultState = 2;
                }
            }
        }
    }

}
