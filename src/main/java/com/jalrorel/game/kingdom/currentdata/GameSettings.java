/*
 * Keeps global settings as static fields and offers helpers around them. init builds the version
 * strings from HCLib and sets two logo background colours from properties. The billing checks pass
 * the type codes 1 to 4 to YourCraftProfile. parseArray turns brace-nested text into setter
 * callbacks that carry position indices, and readArrayFromFile loads a resource and hands its text
 * to parseArray. Several hooks have empty bodies.
 */
package com.jalrorel.game.kingdom.currentdata;

import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.YourCraftProfile;

import java.io.DataInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameSettings {
    public static boolean hideYourCraft = false;
    public static boolean authOk = false;
    public static int globalRecordId_Normal = 0;
    public static int price;
    public static int[] items = new int[4];
    public static String strVersion = "0";
    /**
     * This is built from the default "0" when the class loads, and initProps rebuilds it once the
     * real version and provider id are known.
     */
    public static String strVersionPROVID = strVersion;
    public static int xorer = 0xA1;
    public static String httpState;
    public static String httpConnect;
    public static String httpSend;
    public static String httpRecv;
    public static String httpError;
    public static int defenceCrashed;
    public static String[] defenceSMSParams = null;
    public static boolean awardsIsSync;

    public static void init() {
        initProps();
    }

    public static void updateThemes() {

    }

    private static void initProps() {
        String tmp_strVersion = HCLib.getAppVersion();
        // If the app version is null, the default "0" stays in place.
        if (tmp_strVersion != null) {
            strVersion = tmp_strVersion;
        }

        strVersionPROVID = strVersion + " (" + HCLib.getProviderID() + ")";

        //проинициализируем цвета логотипов
        SceneProcessor.I_LOGOS_BG[0] = Strings.getProperty("ProvColor", 0xFFFFFF) | 0xFF000000;
        // OR-ing with 0xFF000000 forces full alpha, so the default 0xFFFFFF becomes opaque white
        // 0xFFFFFFFF.
        SceneProcessor.I_LOGOS_BG[1] = Strings.getProperty("ProvColor2", 0xFFFFFF) | 0xFF000000;
    }

    public static void httpState(String s) {
        httpState = s;
    }

    /**
     * A value starting with one of the four listed schemes is returned as is. Any other non-null
     * value is used as an application property key, and an exception during that lookup yields
     * null. A null input returns null.
     */
    private static final String checkURL(String URL) {
        String ret_val = URL;
        if (URL != null && !URL.startsWith("http://")
                && !URL.startsWith("market:")
                && !URL.startsWith("samsungapps:")
                && !URL.startsWith("appworld:")) {

            ret_val = null;
            try {
                ret_val = Utils.getAppProperty(URL);
            }
            catch (Exception e) {
            }
        }
        return ret_val;
    }

    public static boolean checkNullString(String s) {
        // A string of only whitespace also counts as empty.
        return (s == null || s.trim().equals(""));
    }

    public static void saveOnAppClose() {

    }


    public static boolean needParamsCheck(String str_price, String str_curr, int curr_type) {
        // The arguments are ignored and the result is always true.
        boolean status = true;

        return status;
    }

    public static final boolean isMicPaySuppSMS() {
        return YourCraftProfile.isBillingTypeSupported(1);
    }

    public static final boolean isMicPaySuppAMarket() {
        return YourCraftProfile.isBillingTypeSupported(2);
    }

    public static final boolean isMicPaySuppSamsungApps() {
        return YourCraftProfile.isBillingTypeSupported(3);
    }

    public static final boolean isMicPaySuppAmazonAppstore() {
        return YourCraftProfile.isBillingTypeSupported(4);
    }

    /**
     * The same position array is passed on every call and changed between calls, so an
     * implementation must copy it if it keeps it.
     */
    public interface ParseArraySetter {
        void set(int[] position, String value);
    }

    /**
     * '{' opens a level and resets its index, ',' advances the innermost index, and '}' closes a
     * level. Nesting goes at most 10 deep. An element is a run of characters other than braces and
     * commas, with leading whitespace dropped but trailing whitespace before a comma kept.
     * Example: "{{1,2},{3}}" calls set with [0,0]"1", then [0,1]"2", then [1,0]"3".
     */
    public static final void parseArray(String strArray, ParseArraySetter setter) {
        // DOTALL lets group 2 take the rest of the input across line breaks.
        Pattern rxElement = Pattern.compile("^\\s*([^{},]+)(.*)$", Pattern.DOTALL);

        int[] pos = new int[10];
        String s = strArray.trim();
        int dim = 0;

        while (s.length() > 0) {
            switch (s.charAt(0)) {
                case '{':
                    dim++;
                    pos[dim-1] = 0;
                    break;

                case '}':
                    dim--;
                    break;

                case ',':
                    pos[dim-1]++;
                    break;

                default:
                    Matcher m = rxElement.matcher(s);
                    if (m.find()) {
                        setter.set(pos, m.group(1));
                        s = m.group(2).trim();
                        // continue skips the one-character substring below, since the element was
                        // already consumed through group 2.
                        continue;
                    } else {
                        String tmppos = "";
                        for (int i = 0; i < dim; i++) {
                            tmppos = tmppos + "[" + pos[dim] + "]";
                        }
                        throw new IllegalArgumentException("bad sybmbol at "
                                + tmppos + " : " + s.charAt(0));
                    }
            }
            // This drops the single brace or comma that was just handled.
            s = s.substring(1).trim();
        }
    }

    /**
     * The whole resource is read at once, with available() giving the buffer size, then decoded as
     * UTF. Any error, including a parse failure, prints its stack trace and is rethrown as a
     * RuntimeException that names the file.
     */
    public static final void readArrayFromFile(String name, ParseArraySetter setter) {
        try {
            DataInputStream dis = new DataInputStream(Utils.getResourceAsStream(name));
            if(dis != null){
                byte[] data = new byte[dis.available()];
                dis.readFully(data);

                String strArray = Utils.utfBytes2String(data, false).trim();
                parseArray(strArray, setter);
            }
            Utils.closeInputStream(dis);
        }catch (Throwable th){
            th.printStackTrace();
            throw new RuntimeException("WRONG '"+name+"' FILE FORMAT!!!");
        }
    }
}
