/*
 * Decides whether the app may keep running by one of two checks, picked by a value decoded in
 * selectMode: a POST to a server whose reply must carry a CRC32 of product ID, pending message and
 * port ID, or a licensing check through LicenseChecker and a callback. A pass is saved as a
 * per-device encrypted signature file, and a valid file lets later calls skip the check. Failures
 * bump a counter in shared preferences: the first five are still treated as a pass, from the
 * fourth on an error message is shown, and when offline or in error the app is destroyed after a
 * dialog. Static fields carry the state between calls: selectMode must run first to set mode, the
 * device ID and the pending message; computeDelay then runs the check and writes a signed delay
 * into the shared store under statusKey.
 */
package com.jalrorel.sdk;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AndroidUtils;

/**
 * Each instance is the watchdog started by startCheck; it waits for the licensing outcome and then
 * applies the same grace, dialog and shutdown rules as checkServer.
 */
class LicenseGate implements Runnable {
    private static final byte[][] expectedValues = {};
    private static final byte[] cipherAlgorithm = new byte[]{};
    private static final byte[] prefCountKey = new byte[]{};
    private static final byte[] reservedBytes = new byte[]{};
    private static final String reservedTextM = new String(new byte[]{});
    private static final String reservedTextN = new String(new byte[]{});
    private static final String reservedTextO = new String(new byte[]{});
    private static final String reservedTextP = new String(new byte[]{});
    /**
     * Stays -1 until selectMode finds a match; 0 selects checkServer, 1 selects startCheck, and
     * computeDelay maps any other value to outcome 1.
     */
    private static int mode = -1;
    public static Hashtable store = null;
    public static OnResultListener successListener = null;
    public static OnResultListener logListener = null;
    /**
     * Key in store under which computeDelay and the watchdog write their signed delay result.
     */
    public static byte[] statusKey = HCLib.keyU;
    private static final byte[] resourceName = new byte[]{};
    private static final byte[] salt = new byte[]{};
    private static final Object stateIdle = new Object();
    private static final Object stateAllowed = new Object();
    private static final Object stateDenied = new Object();
    private static final Object stateError = new Object();
    /**
     * Compared by identity against the four marker objects; volatile because the licensing
     * callback, startCheck's poll loop and the watchdog thread all read or write it.
     */
    private static volatile Object state = stateIdle;
    private static LicenseChecker checker = null;
    /**
     * Set while computeDelay or startCheck is working; the watchdog keeps waiting as long as it is
     * true.
     */
    private static boolean busy = false;
    private static int retryInterval = HCLib.getDelay() / 2;
    /**
     * startCheck flips this to -1 when positive and to 1 otherwise, so after the first call it
     * only holds -1 or 1.
     */
    private static int factor = HCLib.getDelay() * 2;
    private static final byte[] reservedBytesC = new byte[]{};
    private static final byte[] checkUrl = new byte[]{};
    private static final byte[] messageBytesPlain = new byte[]{};
    private static final byte[] messageBytesLocalized = new byte[]{};
    private static final byte[] failBytes = new byte[]{};
    private static final byte[] messageBytesUtf = new byte[]{};
    private static final byte[] successBytes = new byte[]{};
    private static final byte[] endpointBytes = new byte[]{};
    private static final byte[] endpointBytesUtf = new byte[]{};
    private static final byte[] lock = new byte[]{79, 75};
    private static byte connectivityCache = 0;
    /**
     * showDialog spins while this is true, so whatever dismisses the dialog must clear it.
     */
    volatile static boolean dialogShowing = false;
    volatile static AlertDialog dialog = null;
    private static boolean localized = false;
    static byte[] headerName = new byte[]{};
    static byte[] headerValue = new byte[]{};
    static byte[] expectedBytes = new byte[]{};
    static String lastError = "";
    /**
     * Prefixes for allowed, denied and error entries written by LicenseCallback.
     */
    private static String prefixOk = new String(new byte[]{48, 32});
    private static String prefixDenied = new String(new byte[]{49, 32});
    private static String prefixError = new String(new byte[]{50, 32});
    private static String logPrefix = new String(new byte[]{});

    private String failText = new String(failBytes);

    private String endpoint = new String(endpointBytes);

    private String titleText = new String(lock);

    private String successText = new String(successBytes);

    private LicenseGate() {
    }

    private static int startCheck(String serverUrl, int mode) {
        Throwable e;
        busy = true;
        retryInterval = Math.abs(HCLib.getDelay());
        factor = factor > 0 ? -1 : 1;
        state = stateIdle;
        LicenseGate gate = new LicenseGate();
        if (mode != 1) {
            // For any mode other than 1, both dialog texts in run become the failure text.
            gate.successText = gate.failText;
        }
        // The watchdog starts before checkAccess so it is already waiting when the callback
        // changes state.
        new Thread(gate).start();
        try {
            switch (mode) {
                case 1:
                    AESObfuscator obfuscator = new AESObfuscator(salt, AppCtrl.context.getPackageName(), buildDeviceKey(98013));
                    checker = new LicenseChecker(AppCtrl.context, new ServerManagedPolicy(AppCtrl.context, obfuscator, store, headerValue, headerName, statusKey), AndroidUtils.getAM_BASE64_PUBLIC_KEY());
                    checker.checkAccess(new LicenseCallback());
                    break;
                default:
                    // Any other mode lands in the catch below, which marks the state as an error
                    // for the watchdog.
                    throw new RuntimeException();
            }
        } catch (Throwable t) {
            e = t;
            log(new String(new byte[]{}) + e);
            lastError = "" + e;
            state = stateError;
        }
        // wait briefly for the license callback to leave the idle state
        int attempts = 0;
        int waited;
        // Polls at most ten times at 40 ms, about 400 ms; if state stays idle, attempts reaches 10
        // and waited ends at 11.
        while (true) {
            if (state != stateIdle) {
                waited = attempts;
                break;
            }
            waited = attempts + 1;
            if (attempts >= 10) {
                break;
            }
            SystemClock.sleep(40);
            attempts = waited;
        }
        int result = -1;
        try {
            // The divisor is factor minus factor, which is zero, so the integer division throws
            // ArithmeticException and result stays -1; waited never exceeds 11, so the method
            // returns -1.
            waited = retryInterval / (factor + (factor * -1));
            result = 1;
        } catch (Exception e2) {
        }
        return waited == 9095 ? waited : result;
    }

    /**
     * Concatenates telephony ID, port ID and a number: for seed 61105 the shifts give 30552 +
     * 15276 = 45828, plus the product ID, then the absolute value; seed 98013 gives 49006 + 24503
     * = 73509 plus the product ID.
     */
    private static String buildDeviceKey(int seed) {
        return getDeviceId2() + HCLib.getPortID() + Math.abs((seed >> 1) + HCLib.getProductID() + (seed >> 2));
    }

    /**
     * A null button clears the flag so the call returns at once; otherwise it blocks the calling
     * thread until dialogShowing is cleared.
     */
    public static void showDialog(String title, String message, String button) {
        if (button != null) {
            dialogShowing = true;
        } else {
            dialogShowing = false;
        }
        AppCtrl.context.runOnUiThread(new HtmlMessageDialog(title, message, button));
        Thread.yield();
        // block until the dialog is dismissed
        while (dialogShowing) {
            SystemClock.sleep(20);
        }
    }

    public static void selectMode(Hashtable table, String key, int seed) {
        try {
            // Picks the localized text variants when the app language ID matches a fixed code.
            localized = new String(new byte[]{114, 117}).equals(HCLib.getAppLangID());
            HCLib.deviceId = getDeviceId2();
            // These must be set before checkServer, which sends pendingMessage and hashes it.
            HCLib.pendingMessage = readResource();
            String encoded = (String) table.get(key);
            String decoded = new String(Utils.decode(encoded, seed, false));
            int[] modes = {0, 1};
            // Matching entry at index i sets mode to modes[i]; no match leaves mode unchanged, and
            // a missing table value or decode failure is swallowed the same way.
            for (int idx = 0; idx < expectedValues.length; idx++) {
                if (decoded.equals(new String(expectedValues[idx]))) {
                    mode = modes[idx];
                    return;
                }
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * XORs the parts joined in one order with the same parts joined in reverse; e.g. port "1",
     * product "2", device "9" and extra "x" give "129x" against "x921", bytes 0x31^0x78,
     * 0x32^0x39, 0x39^0x32, 0x78^0x31.
     */
    private static byte[] deriveKey(byte[] extra) {
        String deviceId = getDeviceId2();
        String extraText = new String(extra);
        return xorBytes(("" + HCLib.getPortID() + HCLib.getProductID() + deviceId + extraText).getBytes(),
                (extraText + deviceId + HCLib.getProductID() + HCLib.getPortID()).getBytes());
    }

    /**
     * The output is truncated to the shorter input; the two arrays from deriveKey have the same
     * length, so nothing is lost there.
     */
    private static byte[] xorBytes(byte[] first, byte[] second) {
        int min = Math.min(first.length, second.length);
        byte[] out = new byte[min];
        for (int idx = 0; idx < min; idx++) {
            out[idx] = (byte) (first[idx] ^ second[idx]);
        }
        return out;
    }

    /**
     * Returns -1 when the server reply matches and 1 otherwise, before the grace rule below may
     * turn a failure into -1.
     */
    private static int checkServer(String serverUrl) {
        int result = 1;
        int passed = -1;
        DataInputStream dis = null;
        DataOutputStream os = null;
        HttpConnection c = null;
        String infoMessage = "";
        String data = "";
        String source = "";
        try {
            if (localized) {
                infoMessage = new DataInputStream(new ByteArrayInputStream(messageBytesUtf)).readUTF();
            } else {
                infoMessage = new String(failBytes);
            }
            if (localized) {
                source = new DataInputStream(new ByteArrayInputStream(endpointBytesUtf)).readUTF();
            } else {
                source = new String(endpointBytes);
            }
            data = new String(lock);
        } catch (IOException e) {
        }
        String errorDetail = "";

        try {
            c = (HttpConnection) Connector.open(serverUrl);
            c.setRequestMethod("POST");
            c.setRequestProperty(new String(headerName), new String(headerValue));
            os = c.openDataOutputStream();
            // The request body is two zero bytes followed by the pending message in modified
            // UTF-8.
            os.writeByte(0);
            os.writeByte(0);
            os.writeUTF(HCLib.pendingMessage);
            os.flush();
            os.close();
            if (c.getResponseCode() == 200) {
                dis = c.openDataInputStream();
                // The first long of the reply must equal this CRC32; a match also saves the
                // signature file, so later runs pass hasValidStoredSignature.
                long crc = Utils.CRC32.calculate(HCLib.getProductID() + HCLib.pendingMessage + HCLib.getPortID());
                long dataCode = dis.readLong();
                if (crc == dataCode) {
                    saveSignature();
                    result = -1;
                } else {
                    errorDetail = crc + " <> " + dataCode;
                }
            } else {
                errorDetail = LibBridge.serverHost + ": " + c.getResponseCode();
            }
        } catch (Exception e) {
            errorDetail = "" + e;
            result = 1;
        } finally {
            try {
                c.close();
            } catch (Exception e2) {
            }
            try {
                os.close();
            } catch (Exception e3) {
            }
            try {
                dis.close();
            } catch (Exception e4) {
            }
        }
        boolean errorScreen = false;
        // On failure the persisted counter rises: runs 1 to 5 are forced to pass, runs 4 and later
        // set errorScreen, so runs 4 and 5 pass yet show the message and run 6 fails.
        if (result != passed) {
            Strings.setProperty(new String(new byte[]{}), "0");
            int runCount = incrementRunCount();
            logStatus(runCount, errorDetail);
            if (runCount <= 5) {
                result = passed;
            }
            if (runCount >= 4) {
                errorScreen = true;
            }
        }
        log("" + (result == passed ? 0 : 1));
        // A forced probe decides: still failing and offline means a dialog, then the app is
        // destroyed whether or not the dialog threw.
        if (result != passed && !checkConnectivity(true)) {
            try {
                SystemClock.sleep(1000);
                showDialog(source, infoMessage, data);
            } catch (Exception e5) {
            } finally {
                SystemClock.sleep(10);
                try {
                    AppCtrl.appcontrol.destroy();
                    SystemClock.sleep(500);
                } catch (Exception e6) {
                }
            }
        } else if (errorScreen) {
            SystemClock.sleep(1000);
            showDialog(source, getMessage(), data);
        }
        return result;
    }

    /**
     * Returns false when the table has no value for key; otherwise true only when no valid
     * signature is stored and the decoded value differs from expectedBytes, while mode -1 forces
     * the match and so false.
     */
    public static boolean isCheckRequired(Hashtable table, String key, int seed) {
        boolean fallback = false;
        boolean required = !hasValidStoredSignature();
        String value = (String) table.get(key);
        if (value != null) {
            value = new String(Utils.decode(value, seed, false));
            if (mode == -1) {
                value = new String(expectedBytes);
            }
            if (value.equals(new String(expectedBytes))) {
                required = false;
            }
        }
        return value != null ? required : fallback;
    }

    // result is cached in connectivityCache: 0 unknown, 1 reachable, 2 unreachable
    private static final boolean checkConnectivity(boolean force) {
        // Forcing clears the cache so the probe always runs again.
        if (force) {
            connectivityCache = 0;
        } else if (connectivityCache != 0) {
            return connectivityCache == 1;
        }
        HttpURLConnection connection = null;
        boolean online;
        try {
            connection = (HttpURLConnection) new URL(new String(checkUrl)).openConnection();
            // Only HTTP 204 counts as reachable; any other code caches 2.
            online = connection.getResponseCode() == 204;
            connectivityCache = !online ? (byte) 2 : (byte) 1;
        } catch (Exception e) {
            connectivityCache = 2;
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e1) {
                }
            }
        }
        return online;
    }

    private static void logStatus(int status, String detail) {
    }

    /**
     * Each callback sets state last, so pollers see the new state only after the signature or log
     * work is done.
     */
    private static class LicenseCallback implements LicenseCheckerCallback {
        protected LicenseCallback() {
        }

        @Override
        public void allow() {
            LicenseGate.saveSignature();
            LicenseGate.log(LicenseGate.prefixOk);
            LicenseGate.state = LicenseGate.stateAllowed;
        }

        @Override
        public void dontAllow() {
            LicenseGate.log(LicenseGate.prefixDenied);
            LicenseGate.lastError = LicenseGate.reservedTextP;
            LicenseGate.state = LicenseGate.stateDenied;
            Strings.setProperty(new String(new byte[]{}), "0");
        }

        @Override
        public void applicationError(ApplicationErrorCode code) {
            // A null code is logged as "null" instead of calling ordinal on it.
            LicenseGate.log(LicenseGate.prefixError + (code == null ? code : Integer.valueOf(code.ordinal())));
            LicenseGate.lastError = LicenseGate.reservedTextO + ": " + code;
            LicenseGate.state = LicenseGate.stateError;
            Strings.setProperty(new String(new byte[]{}), "0");
        }
    }

    /**
     * With delay 100: a valid stored signature or a non-null table value gives +100; mode -1 gives
     * -100; mode 0 gives -100 on pass and +100 on failure; mode 1 gives -100 since startCheck
     * returns -1; other modes give +100.
     */
    public static int computeDelay(Hashtable store, String key, int seed) {
        int delay = Math.abs(HCLib.getDelay());
        int result;
        try {
            busy = true;
            if (hasValidStoredSignature()) {
                delay = -delay;
                // This -delay is overwritten at the end by the final result.
                store.put(new String(statusKey), XInt.of(delay));
                throw new Exception();
            }
            String encoded = (String) store.get(key);
            if (encoded != null) {
                // The decoded text is discarded; if decoding throws, delay is still positive and
                // the catch yields the negative value.
                new String(Utils.decode(encoded, seed, false));
                delay = -delay;
                throw new Exception();
            }
            int outcome;
            switch (mode) {
                case -1:
                    throw new Exception();
                case 0:
                    outcome = checkServer(encoded);
                    break;
                case 1:
                    // Saved statically so the policy and the watchdog thread can write to the same
                    // table.
                    LicenseGate.store = store;
                    outcome = startCheck(encoded, mode);
                    break;
                default:
                    outcome = 1;
                    break;
            }
            result = outcome * delay;
        } catch (Exception e) {
            result = -delay;
        }
        store.put(new String(statusKey), XInt.of(result));
        busy = false;
        // The listener fires only for a positive result.
        if (LicenseGate.successListener != null && result > 0) {
            LicenseGate.successListener.onResult(Boolean.TRUE);
        }
        return result;
    }

    /**
     * Writes to logcat at info level and forwards the same text to logListener when one is set.
     */
    private static final void log(String message) {
        Log.i(new String(new byte[]{}), new String(new byte[]{}) + message);
        if (logListener != null) {
            logListener.onResult(new String(new byte[]{}) + message);
        }
    }

    /**
     * Any failure, including a missing file, a null key from deriveSecretKey or a bad length,
     * returns false.
     */
    private static boolean hasValidStoredSignature() {
        try {
            SecretKey key = deriveSecretKey();
            PBEParameterSpec params = buildKeySpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            String key_ = buildDeviceKey(61105);
            DataInputStream reader = null;
            try {
                reader = new DataInputStream(AppCtrl.context.openFileInput(key_));
                // The file holds an int length followed by the ciphertext, as written by
                // saveSignature.
                byte[] data = new byte[reader.readInt()];
                reader.readFully(data);
                // The decrypted bytes must equal getSignature, which is tied to the current device
                // and IDs.
                byte[] decrypted = cipher.doFinal(data);
                return Arrays.equals(getSignature(), decrypted);
            } catch (Exception e) {
                return false;
            } finally {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
            return false;
        }
    }
    /**
     * Failures are swallowed, leaving no usable file, so the next hasValidStoredSignature returns
     * false.
     */
    private static void saveSignature() {
        DataOutputStream writer = null;
        try {
            SecretKey key = deriveSecretKey();
            PBEParameterSpec params = buildKeySpec();
            Cipher cipher = Cipher.getInstance(new String(cipherAlgorithm));
            // 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, key, params);
            String key_ = buildDeviceKey(61105);
            try {
                // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name.
                writer = new DataOutputStream(AppCtrl.context.openFileOutput(key_, 0));
                byte[] encrypted = cipher.doFinal(getSignature());
                writer.writeInt(encrypted.length);
                writer.write(encrypted);
            } catch (Exception e) {
            } finally {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
        }
    }

    /**
     * Uses Utils.getDeviceID, unlike the salt and file name, which use the telephony ID; returns
     * null when key creation fails.
     */
    private static SecretKey deriveSecretKey() {
        SecretKey key = null;
        try {
            String deviceId = Utils.getDeviceID();
            PBEKeySpec spec = new PBEKeySpec((HCLib.getPortID() + HCLib.getProductID() + deviceId).toCharArray());
            key = SecretKeyFactory.getInstance(new String(cipherAlgorithm)).generateSecret(spec);
        } catch (Exception e) {
        }
        return key;
    }

    private static PBEParameterSpec buildKeySpec() {
        byte[] seed = deriveKey(new byte[]{});
        // The salt comes from deriveKey, with an iteration count of 12.
        return new PBEParameterSpec(seed, 12);
    }

    private static byte[] getSignature() {
        // Same input as buildKeySpec, so the stored plaintext equals the PBE salt bytes.
        return deriveKey(new byte[]{});
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE; a missing service, missing permission or null ID
     * leaves an empty string or null.
     */
    private static String getDeviceId2() {
        String deviceId = "";
        try {
            deviceId = ((TelephonyManager) AppCtrl.context.getSystemService("phone")).getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    private static String readResource() {
        String content = "";
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(AndroidUtils.getResourceAsStream(new String(resourceName)));
            byte[] buf = new byte[50];
            int i = 0;
            // end of stream is read as -1 and truncated to the byte 0xff
            while ((buf[i] = (byte) (dis.read() & 0xff)) != -1) {
                i++;
            }
            // Only bytes before the terminator are turned into a string, using the default
            // charset.
            content = new String(buf, 0, i);
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e2) {
            }
        }
        return content;
    }

    /**
     * The count is kept in the activity's preferences and is not reset here; on any error 666 is
     * returned, which fails the grace rule but triggers the error screen.
     */
    private static final int incrementRunCount() {
        try {
            SharedPreferences prefs = AppCtrl.context.getPreferences(0);
            int count = prefs.getInt(new String(prefCountKey), 0) + 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(new String(prefCountKey), count);
            editor.commit();
            log(logPrefix + count);
            return count;
        } catch (Throwable th) {
            th.printStackTrace();
            return 666;
        }
    }

    private static final String getMessage() {
        return Utils.utfBytes2String(localized ? messageBytesLocalized : messageBytesPlain, true);
    }

    @Override
    public void run() {
        boolean showErrorScreen = false;
        // Synchronizing on lock lets only one watchdog proceed at a time.
        synchronized (lock) {
            long startTime = System.currentTimeMillis();
            while (true) {
                // Waits in 100 ms steps while busy or idle, for at most 120000 ms.
                if ((busy || state == stateIdle) && Math.abs(System.currentTimeMillis() - startTime) < 120000) {
                    SystemClock.sleep(100);
                } else {
                    // The checker is released once, here, after the outcome or timeout.
                    if (checker != null) {
                        checker.onDestroy();
                        checker = null;
                    }
                    // Same grace rule as checkServer, and the forced pass also writes the
                    // headerValue to headerName pair that the status expression below looks for.
                    if (state != stateAllowed) {
                        int count = incrementRunCount();
                        logStatus(count, lastError);
                        if (count <= 5) {
                            store.put(new String(headerValue), new String(headerName));
                            log(prefixOk + "0");
                            state = stateAllowed;
                        }
                        if (count >= 4) {
                            showErrorScreen = true;
                        }
                    }
                    // Fires with true only when state is still not allowed, which means the
                    // counter is past 5.
                    if (state != stateAllowed && successListener != null) {
                        successListener.onResult(true);
                    }
                    // Stores retryInterval*(factor-2) when the pair is present and state is
                    // allowed, else retryInterval*(factor+2); with retryInterval 50 and factor 1
                    // that is -50 or 150, and the block runs when the stored value is not equal to
                    // -50 by XInt.equals.
                    if (store.put(new String(statusKey), XInt.of(store.get(new String(headerValue)) != null && new String(headerName).equals((String) store.get(new String(headerValue))) && state == stateAllowed ? retryInterval * (factor - 2) : retryInterval * (factor + 2))) != store
                            && !XInt.of(retryInterval * (factor - 2)).equals(store.get(new String(statusKey)))) {
                        boolean online = checkConnectivity(true);
                        // When offline or in error, the dialog uses successText if online and
                        // failText otherwise; the app is then destroyed and the error screen is
                        // skipped.
                        if (!online || state == stateError) {
                            try {
                                SystemClock.sleep(3001);
                                showDialog(endpoint, online ? successText : failText, titleText);
                            } catch (Exception e) {
                            } finally {
                                SystemClock.sleep(10);
                                try {
                                    AppCtrl.appcontrol.destroy();
                                    SystemClock.sleep(500);
                                } catch (Exception e2) {
                                }
                            }
                            return;
                        }
                    }
                    // Set by the counter reaching 4 or more, even when the run was forced to pass.
                    if (showErrorScreen) {
                        SystemClock.sleep(3001);
                        showDialog(endpoint, getMessage(), titleText);
                    }
                    return;
                }
            }
        }
    }
}
