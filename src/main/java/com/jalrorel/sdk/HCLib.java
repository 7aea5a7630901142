/*
 * Static lifecycle facade for the SDK. A host calls init to record the screen size and load string
 * tables, global properties and saved state, and to bring up the bridge and GUI. It then calls
 * ready once localization is loaded, update and draw on each frame, and finally destroy. Two
 * monitors coordinate this: stateLock guards the lifecycle flags and the versioned state file, and
 * globalProperties guards the key/value map kept in a separate file. Several checks store a
 * randomly drawn delay in the shared Strings table, negated on the Android path and on several
 * failure paths, and createLib and init pass the results on.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.DefaultGUI;
import com.jalrorel.sdk.gui.GUI;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Only createLib creates instances, through the private constructor, and only to use the instance
 * as a temporary key in the Strings table.
 */
public class HCLib extends EmptyHolder {
    public static final boolean DEFENCE_C        = false;
    public static final boolean DEBUG            = false;
    /**
     * Both inputs are false, so DEFENCE is false as well.
     */
    public static final boolean DEFENCE          = DEFENCE_C || DEBUG;

    /** Platform-dependet code: J2ME */
    public static final byte PLATFORM_J2ME       = 0;
    /** Platform-dependet code: Android */
    public static final byte PLATFORM_ANDROID    = 1;
    /** Platform-dependet code: BB */
    public static final byte PLATFORM_BLACKBERRY5= 2;

    /**
     * Sentinel for "no key"; it lies well outside the 0 to 7 range of the real action codes, so it
     * cannot be mistaken for one.
     */
    public static final int KEY_ACTION_NONE      = 2013265919;
    public static final int KEY_ACTION_UP        = 0;
    public static final int KEY_ACTION_DOWN      = 1;
    public static final int KEY_ACTION_LEFT      = 2;
    public static final int KEY_ACTION_RIGHT     = 3;
    public static final int KEY_ACTION_FIRE      = 4;
    public static final int KEY_ACTION_LSK       = 5;
    public static final int KEY_ACTION_RSK       = 6;
    public static final int KEY_ACTION_BACK      = 7;

    public static final int KEY_EVENT_PRESSED    = 0;
    public static final int KEY_EVENT_RELEASED   = 1;
    public static final int KEY_EVENT_REPEATED   = 2;

    public static final int POINTER_EVENT_PRESSED    = 0;
    public static final int POINTER_EVENT_RELEASED   = 1;
    public static final int POINTER_EVENT_DRAGGED    = 2;

    private static final String  emptyKey         = new String(new byte[] {});

    /**
     * Set true at the end of a successful init and cleared first thing in shutdown;
     * checkPendingSlots and update consult it through isInit.
     */
    private static boolean       initialized;
    private static boolean       readyCalled      = false;
    /**
     * Set by init but never reset by shutdown, so in non-v2 mode checkNotInitialized rejects any
     * second init in the same process.
     */
    private static boolean       started          = false;
    private static boolean       stopped          = false;
    private static boolean       destroyed        = false;

    private static HCMIDlet      midlet   = null;
    static String          appName;
    static int             appID;
    static int             portID       = 0;
    static int             productID    = 0;
    static int             providerID   = 0;
    static int             platformID   = 0;
    static       String    appLangID;
    static       String    appVersion;
    static       boolean   internetEnabled;
    static       boolean   smsEnabled;
    static int             screenWidth;
    static int             screenHeight;
    static boolean         landscape;
    static       int       pendingKey   = KEY_ACTION_NONE;
    static       int       lastKey      = KEY_ACTION_NONE;
    /**
     * Overwritten with the counterID passed to init.
     */
    static final XInt      counter      = new XInt(0);
    /**
     * Serves both as the monitor for lifecycle and state I/O and as persisted data: saveState
     * writes it and loadState reads into it, replacing the time-based seed, which is masked to
     * stay non-negative.
     */
    static final XInt      stateLock    = new XInt(
            (int) (System.currentTimeMillis() & 0x7FFFFFFF));
    /**
     * Stays -1 until loadState reads a version, so clearCaches treats "no saved state" like the
     * oldest format.
     */
    static int             savedVersion = -1;
    static long            startTime    = 0L;
    /**
     * Cleared only when loadState reads the whole state file, so it stays true on the run that
     * first creates the file.
     */
    private static boolean firstLaunch  = true;

    /**
     * Shared string map; every access in this class synchronizes on the table itself, and
     * setGlobalProperty removes a key when given null.
     */
    private static final Hashtable globalProperties = new Hashtable();
    private static final byte[] globalPropsSuffix = new byte[] { };

    private static final String trueValue  = new String(new byte[] {'1'} );
    private static final String emptyValue = new String(new byte[] {} );

    private static final String stateKey = new String(new byte[] {});

    static GUI   gui          = null;
    static int   savedScreenWidth   = 0;
    static int   savedScreenHeight  = 0;
    /**
     * Refreshed by init, ready and update with the calling thread, and nulled by shutdown.
     */
    static Thread thread      = null;

    /* --- crypted strings --- */

    static final byte[] cacheKey                      = new byte[] { };
    /** Check demo version */
    static final byte[] demoCheckKey                  = new byte[] { };
    /** Demo end marker */
    static final byte[] demoEndKey                    = new byte[] { };
    /** Demo purchase marker */
    static final byte[] demoPurchaseKey               = new byte[] { };
    /** Marker sent when a demo version is destroyed */
    static final byte[] destroyKey                    = new byte[] { };
    static final byte[] dataKey                       = new byte[] { };

    private static final byte[]  eventPrefix           = new byte[] { };
    private static final DCall  callMarker            = new DCall();

    static final byte[]  serverPropsFile              = new byte[] { };
    static final byte[]  serverPropsUrl               = new byte[] { };

    /** Upper bound of the random delay */
    private static final XInt     delayMax        = new XInt(101335);
    /** Lower bound of the random delay */
    private static final XInt     delayMin        = new XInt(62693);

    static boolean              networkFlag       = false;

    static byte[] secondaryPlatformKey            = new byte[] { };
    static byte[] platformKey                     = new byte[] { };
    static byte[] altVersionKey                   = new byte[] { };
    static byte[] versionKey                      = new byte[] { };

    static byte[] checkKey                        = new byte[] { };

    static byte[] checkValue                      = new byte[] { };

    static byte[] protocolKey                     = new byte[] { };

    static byte[] appNameKey                      = new byte[] { };

    static byte[] expectedValue                   = new byte[] { };
    static byte[] appPropKey                      = new byte[] { };
    static byte[] resourceFile                    = new byte[] { };

    static byte[] launcherKey                     = new byte[] { };
    static byte[] localNumberKey                  = new byte[] { };
    static byte[] slotKey                         = new byte[] { };
    static byte[] cacheSlotKey                    = new byte[] { };

    static byte[] xintKey                         = new byte[] { };

    static byte[] markerKey                       = new byte[] { };
    static byte[] secondMarkerKey                 = new byte[] { };
    static byte[] extendedKey                     = new byte[] { };

    static byte[] slotDataKey                     = new byte[] { };

    static final byte[] licenseData               = new byte[] { };
    static final byte[] keyU                      = new byte[] { };
    /** The device id the licence check last used */
    static String deviceId                        = null;

    static final XInt hashRounds               = new XInt(3);

    /**
     * Six entries; update turns a position in the state-marks string into an index into this array
     * and checks it against the length.
     */
    static final byte[][] slotKeys                = new byte[6][];

    /* --- end: crypted strings --- */

    static String                         pendingMessage      = "";
    static String                         pendingTitle        = "";

    final static byte[]                   extraKey            = new byte[] { };
    static       boolean                  forceDefUpdate      = false;


    static boolean                        sdkV2Mode           = false; /* Changes rules for library initialization */
    final static byte[]                   propCheckKey        = new byte[] { };
    final static String                   keyString           = new String(new byte[] { });


    /** Stores a signed delay value under this instance */
    private HCLib( String SDKVERSION_TAG ) {

        String key;

        // Draws a value in [delayMin, delayMax] via getDelay and forces it non-negative, so the
        // sign applied later alone records which branch ran.
        final XInt delay = new XInt(Math.abs(getDelay()));

        // Registers the value under this instance; createLib reads it back with the same instance
        // and then removes it.
        Strings.setRawProperty(this, delay);
        // getPlatform returns the Android code, so this branch stores a negated delay under the
        // appNameKey string.
        if(getPlatform() == PLATFORM_ANDROID) {
            delay.set(-delay.get());
            Strings.getStrings().put( new String(appNameKey), XInt.of( delay.get() ) );
        } else {
            key = new String(appNameKey);
            // The tag passed in is a key into the raw-property table whose byte value names the
            // property to look for.
            String appName = Utils.utfBytes2String(
                    (byte[]) Strings.getRawProperty(SDKVERSION_TAG), true);
            try {
                // Looks for the property first in the application descriptor, then in system
                // properties, then in a bundled resource file.
                String cache = Utils.getAppProperty( key );

                String prop  = Utils.getAppProperty( appName );
                if( prop == null )
                    prop = System.getProperty( appName );

                if( prop == null ) {

                    InputStream is = Utils.getResourceAsStream( new String(resourceFile) );
                    DataInputStreamEx isx = new DataInputStreamEx(is);

                    String line;
                    if( isx != null ) {
                        try {
                            // Scans "name: value" lines. For the line "Foo: 123" and the name Foo,
                            // the colon is at index 3 and the value starts at index 5, skipping
                            // the colon and one space. The value is "123".
                            for( ; (line = isx.readLineToEnd() ) != null; ) {
                                int comment = line.indexOf(':');
                                if( comment > -1 && line.substring(0, comment).equals(appName) ) {
                                    prop = line.substring(comment + 2, line.length());
                                    break;
                                }
                            }
                        } catch(EOFException eof) {
                        }
                        isx.close();
                    }
                }

                // Negates the delay and stores it under the key when no source supplied the
                // property.
                if( prop == null ) {
                    delay.set(-delay.get());
                    Strings.getStrings().put( key, XInt.of( delay.get() ) );
                } else if ( prop == null ) {

                    byte[] hash_cipher = Utils.decodeBytes(prop, hashRounds.get(), false);

                    int jar_length = ( cache == null ? -1 : Integer.parseInt(cache) );
                    int hash_constant = (int) ( hash_cipher[0] & 0xFF  ) << 24 |
                            (int) ( hash_cipher[1] & 0xFF  ) << 16 |
                            (int) ( hash_cipher[2] & 0xFF  ) << 8 |
                            (int) ( hash_cipher[3] & 0xFF  ) << 0 ;

                    String platform = new String();

                    if( Math.abs( jar_length - hash_constant ) < 3 && Math.abs( (jar_length >> 2) - (hash_constant>>2) ) < 2 ) {
                        delay.set(-getDelay());
                        Strings.getStrings().put( key, XInt.of( delay.get() ) );
                    }

                    key = new String(appPropKey);
                    String verDate = midlet.getAppProperty(key);

                    if( verDate.equals(platform) ) {
                        Strings.getStrings().put( key, platform );
                    } else {
                        key = "";
                        // reversed property value
                        for(int i = verDate.length() - 1; i >= 0; i--) {
                            key = key + verDate.charAt(i);
                        }

                        if( verDate.equals(key) ) {
                            delay.sub(delay.get() - delayMax.get() - (Integer.parseInt(verDate) >> 8));
                            Strings.getStrings().put( key, XInt.of( delay.get() ) );
                        }
                    }
                }
            } catch (Exception e) {

                // Any exception during the lookup also yields a negated delay under the key
                // currently held in the variable.
                delay.set(-delay.get());
                Strings.getStrings().put( key, XInt.of( delay.get() ) );
            }
        }
    }

    static XInt fetchXInt(int provider, byte[] key) {
        // The byte cast and the conditional mean the dispatcher is always called with type 2. For
        // example, provider 7 gives 2, and provider 258 casts to 2.
        byte type = (byte) provider;
        String p = Utils.utfBytes2String(new byte[]{},true);
        Strings.setRawProperty(p, new String[]{Utils.utfBytes2String(key, true), "2"});
        // The dispatcher reads the two-element request stored under p. Its return value is used as
        // the key under which the resulting XInt is fetched.
        return (XInt) Strings.getRawProperty(Dispatcher.call(type != 2 ? (byte) 2 : type, p));
    }

    static XInt createLib(String currentXint, byte[] xorXInt) {
        String appName = Utils.utfBytes2String(new byte[]{},true);
        Strings.setRawProperty(appName, xorXInt);
        // Uses the caller's tag only when it is the very same object as the raw entry stored under
        // xorXInt (an identity test, not equals). Otherwise it uses the freshly built name.
        if(currentXint != null && currentXint == Strings.getRawProperty(xorXInt))
            appName = currentXint;

        HCLib appLauncher = new HCLib(appName);
        XInt hashResultResult = (XInt) Strings.getRawProperty(appLauncher);
        // Drops the entry keyed by the throwaway instance once its value has been read, so the
        // table does not keep it.
        Strings.getStrings().remove(appLauncher);
        return hashResultResult;
    }

    /**
     * Returns an XInt carrying the delay and stores a companion entry under the platformKey
     * string, negated when the check does not pass.
     */
    static XInt loadPlatformInfo(byte[] prop) {

        int delay = Math.abs(getDelay());
        XInt xv = null;

        // This branch returns a negated delay without reading any descriptor property.
        if(getPlatform() == PLATFORM_ANDROID) {
            delay = -delay;
            Strings.getStrings().put( new String(platformKey), XInt.of( delay ) );
            xv = new XInt(delay);

        } else {
            String key;
            String cache = null;

            try {
                key = new String(platformKey);
                String platform = midlet.getAppProperty(key);

                // The cached value comes from the Strings table under the name encoded in prop. If
                // it is missing, the decode below throws and the catch returns a negated value.
                cache = (String) Strings.getStrings().get(Utils.utfBytes2String(prop, true));

                String rawPlatform = new String(Utils.decodeBytes(cache, hashRounds.get(), false));

                // On a mismatch, the stored entry is negated only if the version property matches
                // instead. The returned XInt still carries the positive delay.
                if(!platform.equals(rawPlatform)) {

                    String versionProp = new String(versionKey);

                    if(midlet.getAppProperty(versionProp).equals(rawPlatform)) {
                        Strings.getStrings().put( key, XInt.of( -delay ) );
                    }

                } else {
                    // Every put in this branch reuses the same key, so the entry ends as "1.0" or
                    // "2.0", depending on the appPropKey property.
                    Strings.getStrings().put( key, XInt.of( delay ) );

                    String protocolProp = new String(protocolKey);
                    if(midlet.getAppProperty(protocolProp).equals("1.1")) {
                        Strings.getStrings().put(key, "1.1");
                    } else {
                        Strings.getStrings().put(key, "1.0");
                    }

                    String appProp = new String(appPropKey);
                    if(midlet.getAppProperty(appProp).equals("1.0"))
                        Strings.getStrings().put(key, "1.0");
                    else
                        Strings.getStrings().put(key, "2.0");
                }
            } catch (Exception error) {
                // Negates only when the failure happened before a cached value was found. A
                // failure after that point falls through and returns the positive delay.
                if( cache == null ) {

                    delay = -delay;
                    Strings.getStrings().put( new String(platformKey), XInt.of( delay ) );
                    xv = new XInt(delay);
                    return xv;

                }
            }
            xv = new XInt(delay);
        }
        return xv;
    }

    /**
     * Clears caches that were written under older state versions. A savedVersion of -1, 0 or 1
     * clears images and saved articles, 2 or 3 clears images and ad storage, and 4, which
     * saveState writes, clears nothing.
     */
    private static final void clearCaches(int savedVersion) {
        if( savedVersion < 2 ) {
            AsyncImage.deleteAllCache();
            ServerArticles.deleteSavedArticles();
        } else if (savedVersion < 4) {
            AsyncImage.deleteAllCache();
            ServerAd.clearStorage();
        }
    }

    static final void setMidlet( HCMIDlet midlet )
    {
        // A null argument leaves the current midlet in place. The getMidlet result is discarded.
        if( null == midlet )
        {
            getMidlet();
        } else {
            HCLib.midlet = midlet;
        }
    }

    static final  void setGUI( GUI gui_ ) {
        // Snapshots the screen size the GUI was created for before swapping in the new GUI and
        // reinitialising graphics.
        savedScreenWidth = screenWidth;
        savedScreenHeight = screenHeight;

        gui = gui_;

        LibBridge.initGraphics();
    }

    static final void notifyEvent(String event) {
        // The event name is appended to a fixed prefix and passed through isCall. Its boolean
        // result is ignored.
        isCall(new String(eventPrefix) + event);
    }

    static final boolean isInit() {
        return initialized;
    }

    static final boolean isCall( Object call ) {
        // Delegates to DCall.equals; callers use it to send a string through the call marker
        // rather than to compare.
        return callMarker.equals(call);
    }

    static XInt fetchXIntByName(String provider, byte[] key) {
        return LibBridge.verifyCode(provider, key);
    }

    static XInt fetchXIntHash(byte[] hashParams) {
        String p = Utils.utfBytes2String(new byte[]{},true);
        Strings.setRawProperty(p, new String[]{Utils.utfBytes2String(hashParams, true), "4"});
        return (XInt) Strings.getRawProperty(Dispatcher.call((byte) 2, p));
    }

    static final boolean wasStarted()
    {
        return started ;
    }

    static final boolean wasReady()
    {
        return readyCalled ;
    }

    static boolean checkFlag(String provider, byte[] key) {
        return LibBridge.isBlocked(provider, key);
    }

    static final boolean wasStopped()
    {
        return stopped ;
    }

    public static final void demoEnd() {
        isCall(new String(demoEndKey));
    }

    public static final void demoPurchase() {
        isCall(new String(demoPurchaseKey));
    }

    /**
     * The destroyed flag makes only the first call act until a later init clears it. The flag is
     * set before any work, so a failure during shutdown does not allow a retry.
     */
    public static final void destroy() {
        synchronized( stateLock )
        {
            if( destroyed == false ) {
                destroyed = true;

                // In the demo path the midlet is not told it is destroyed. On Android, shutdown is
                // skipped as well, and only the destroy marker is sent.
                if( isDemoVersion() ) {
                    if( getPlatform() != PLATFORM_ANDROID )
                        shutdown();
                    isCall(new String(destroyKey));
                } else {
                    shutdown();
                    getMidlet().notifyDestroyed();
                }
            }
        }
    }

    /** Call to draw various notification and splash screens */
    public static final void draw(Graphics g) {
        // Runs the pending-slot check before each paint so a pending counter is noticed once per
        // frame.
        checkPendingSlots();

        Utils.paint( g );
    }

    public static final void drawGL(Object gl10) {
        LibBridge.renderFrame(gl10);
    }

    static final void saveState() {
        synchronized(stateLock)
        {
            try {
                // Layout: int version, then the stateLock contents, then the localization index.
                // loadState reads them back in this order, and clearCaches keys off the version.
                int version = 4;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStreamEx o = new DataOutputStreamEx(baos);

                o.writeInt(version);

                stateLock.writeTo(o);

                Strings.writeLocalizationIndex( o );

                Utils.closeOutputStream(o);

                byte[] data = baos.toByteArray();

                String f = getSaveFileName();

                // Exceptions are swallowed, so a failed save leaves any previous file unchanged
                // and reports nothing.
                Utils.saveData(f, data);

            } catch ( Exception e) {
            }
        }
    }

    public static final void exd(Object clsLoader, int uid, OnResultListener oi, OnResultListener of, OnResultListener od) {
        if(getPlatform()== PLATFORM_ANDROID) {
            // The flag must be set before runLibrary so that a later init skips the
            // first-generation steps and uses the v2 API check.
            sdkV2Mode = true;
            LibBridge.runLibrary(clsLoader, uid, oi, of, od);
        }
    }

    static final void loadState() {
        synchronized(stateLock)
        {
            try {

                String f = getSaveFileName();

                DataInputStreamEx i = Utils.loadData(f);

                int version = i.readInt();
                // Recorded before the remaining reads, so a file that fails after its header still
                // steers clearCaches by its version.
                savedVersion = version;

                stateLock.readFrom(i);

                Strings.readLocalizationIndex( i );

                Utils.closeInputStream(i);

                firstLaunch = false;
            } catch (Exception e) {
                // A missing or unreadable file is replaced with a fresh one. firstLaunch then
                // stays true for this run.
                saveState();
            }
        }
    }

    public static final void forceDef() {
        forceDefUpdate = true;
    }

    static final String getSaveFileName() {
        // The file name is a fixed prefix followed by the decimal appID, so apps with different
        // IDs keep separate state.
        String fileName = Utils.utfBytes2String(new byte[]{},true) + appID;

        return fileName;
    }

    public static final int getAppID() {
        return appID;
    }

    public static final String getAppLangID() {
        return appLangID;
    }

    public static final String getAppName() {
        return appName;
    }

    public static final String getAppVersion() {
        return appVersion;
    }

    /**
     * Draws from the range set by setDelay, 62693 to 101335 unless it has been changed;
     * inclusivity depends on Utils.getRandomInt.
     */
    public static final int getDelay() {
        return Utils.getRandomInt(delayMin.get(), delayMax.get());
    }

    public static final GUI getGUI() {
        return gui;
    }

    public static int getGlobalProperty(String key, int def) {
        String res = getGlobalProperty(key);
        return Utils.str2int(res, def);
    }

    public static long getGlobalProperty(String key, long def) {
        String res = getGlobalProperty(key);
        return Utils.str2long(res,def);
    }

    public static final String getGlobalProperty(String key) {
        synchronized(globalProperties) {
            return (String) globalProperties.get(key);
        }
    }

    public static final String getGlobalProperty(String key, String def) {
        String res = getGlobalProperty(key);
        return res != null ? res : def;
    }

    public static boolean getGlobalProperty(String key, boolean def) {
        String res = getGlobalProperty(key);
        // A missing key returns def. Otherwise the value counts as true only if it equals
        // trueValue ("1") or emptyValue. The boolean setter writes "1" or "0".
        return null != res ? trueValue.equals(res) || emptyValue.equals(res) : def;
    }

    public static final HCMIDlet getMidlet() {
        return midlet;
    }

    public static final byte getPlatform()
    {
        // Returns the Android code unconditionally, so every getPlatform test in this class takes
        // its Android branch.
        return PLATFORM_ANDROID;
    }

    public static final String getPlatformChar()
    {
        String platform = null;

        switch(getPlatform())
        {
            case PLATFORM_ANDROID:
                platform = ""; break;
            case PLATFORM_BLACKBERRY5:
                platform = ""; break;
            default: //case PLATFORM_J2ME
                platform = ""; break;
        }
        return platform;
    }

    public static final int getPlatformID()
    {
        return platformID;
    }

    public static final int getPortID()
    {
        return portID;
    }

    public static final int getProductID()
    {
        return productID;
    }

    public static final int getProviderID()
    {
        return providerID;
    }

    static final void loadServerProps()
    {
        String props_url = Strings.getProperty("SERV_PROPS_URL",
                new String( serverPropsUrl ));
        // Fills the URL template: the "[pid]" token becomes the provider ID and the other pattern
        // becomes the app ID. The template comes from the SERV_PROPS_URL string property, with a
        // built-in default.
        props_url = Utils.stringReplace(props_url, new String[]{"",
                        "[pid]"},
                new String[]{""+getAppID(), ""+getProviderID()});

        try {
            byte[] data = Utils.httpRequest(props_url, "GET", null);

            // Saves only a non-null response. Network and save errors are swallowed, so an
            // existing saved copy survives a failed fetch.
            synchronized(serverPropsFile)
            {
                if( data != null )
                    Utils.saveData(new String( serverPropsFile ), data);
            }
        } catch (Exception e ) {
        }

    }

    private static final void shutdown()
    {
        // Locks on stateKey, not stateLock, so destroy, which already holds stateLock, and
        // setGlobalProperty, which holds globalProperties, can both call in.
        synchronized(stateKey)
        {
            try {
                // Clearing initialized first makes nested or repeated calls no-ops, even if a
                // later step throws.
                if( initialized ) {
                    initialized = false;

                    // Properties and state are persisted before slots, profiles and analytics are
                    // torn down. A throw partway through skips the remaining steps, including the
                    // readyCalled and stopped updates.
                    saveGlobalProperties();

                    saveState();

                    thread = null;

                    ServerAd.releaseAllSlots();

                    ProfileManager.saveAndDeactivate();
                    YourCraftProfile.startPromotionLoad();

                    LibBridge.onPause();

                    Utils.track(new String(new byte[]{}));

                    Analytics.destroyAll();

                    readyCalled = false;

                    stopped = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static final void init(
        int width, int height, String className, boolean useResourceSubstitions,
        int apiLevel, int profileIdx, int counterID, Class postInit) {
        // Passing a null GUI makes init fall back to a DefaultGUI built on the midlet.
        init(width, height, className, useResourceSubstitions, apiLevel,
                profileIdx, counterID, postInit, null);
    }

    public static final void init(
            int width, int height, String className, boolean paid,
            int apiLevel, int profileIdx, int counterID, Class postInit, GUI gui_) {

        synchronized(stateLock)
        {
            if (!sdkV2Mode)
                System.out.println("sdk-1.6.17-8");

            if (!sdkV2Mode)
                checkNotInitialized();

            screenWidth = width;
            screenHeight = height;
            // A wider-than-tall screen counts as landscape. 480x320 gives true, and a square
            // screen gives false.
            landscape = screenWidth > screenHeight;

            counter.set(counterID);
            // Must precede checkApiLevel and loadGlobalProperties, which read string properties
            // and need this table loaded.
            Strings.init(className, paid);

            checkApiLevel();

            // load all global properties from RMS or FS
            loadGlobalProperties();

            if( getPlatform() == PLATFORM_ANDROID ) {

                // The key at index 5 of the Strings byte table is resolved through
                // LibBridge.verifyCode, and the result is copied into XInt slot 4.
                byte[] bbPlatformVerKey = ((byte[][])(byte[][]) Strings.xInts)[5];
                XInt bbPlatfomVersion =
                        fetchXIntByName(Utils.utfBytes2String(bbPlatformVerKey, true), bbPlatformVerKey);
                Strings.getXInts()[4].set(bbPlatfomVersion);

            }

            if (!sdkV2Mode)
            {
                // The index-1 key's cached value is compared with the descriptor, and the
                // resulting delay is copied into XInt slot 0.
                XInt xInt = loadPlatformInfo(((byte[][])(byte[][]) Strings.xInts)[1]);
                Strings.getXInts()[0].set(xInt);

                // Loads savedVersion before clearCaches and firstLaunch before trackLaunch; both
                // depend on it.
                loadState();

                // check version and clear caches
                clearCaches(savedVersion);

                readAppVersion();

                // If the bridge refuses to start, init returns with initialized and started still
                // false, leaving the GUI unset.
                if (!LibBridge.initLib()) {
                    return;
                }

                trackLaunch();

                Utils.init();

                YourCraftProfile.packIds(apiLevel, profileIdx);
                ProfileManager.initialize(postInit);

                String PREF_PROPS = new String(new byte[]{});
                // Stores a name under Utils.slotsKey, then stores the slotKeys array under that
                // name, so the array can be reached through the slots key.
                Strings.setRawProperty(Utils.slotsKey, PREF_PROPS);
                Strings.setRawProperty(Strings.getRawProperty(Utils.slotsKey), slotKeys);

                // When the comparison fails, a fixed value is registered under the xintKey string,
                // and a copy of it goes into XInt slot 5.
                if(!Display.getDisplay(getMidlet()).equals(Strings.getStrings())) {
                    Strings.setRawProperty(new String(xintKey), XInt.of(-1941));
                    Strings.getXInts()[5].set( XInt.copyOf((XInt) Strings.getRawProperty(new String(xintKey))));
                }

                // The GUI is installed last, after profiles and Utils are ready, since setGUI
                // triggers graphics initialisation.
                setGUI(gui_ == null ? new DefaultGUI(midlet) : gui_);

                if(getPlatform() == PLATFORM_ANDROID)
                    Dispatcher.post((byte) 11, null);
            }

            // These flags are set on every successful path, including v2 mode, where the block
            // above is skipped.
            startTime = System.currentTimeMillis();
            thread = Thread.currentThread();
            initialized = true;
            started     = true;
            stopped     = false;
            destroyed   = false;
        }
    }

    public static final boolean isDefUp() {
        String v = Utils.getStateMarks();

        String t = Utils.utfBytes2String(new byte[]{},false);

        // True when the state-marks string contains the first character of the decoded marker.
        return v.indexOf(t.charAt(0)) > -1;
    }

    public static final boolean isDemoVersion() {
        boolean testMode = false;

        try {
            isCall(new String(demoCheckKey));

            testMode = false;

        } catch (SecurityException exc) {
            // Only a SecurityException from the call marks the demo version. Any other exception
            // propagates to the caller.
            testMode = true;
        }

        return testMode;
    }

    public static final boolean isFirstAppLaunch() {
        return firstLaunch;
    }

    public static final boolean isFreemiumVersion() {
        return Strings.getProperty("", false);
    }

    public static final boolean isInternetEnabled() {
        return internetEnabled;
    }

    public static final boolean isSMSEnabled() {
        return smsEnabled;
    }

    public static final boolean isScreenBlocked()
    {
        return Utils.isScreenBlocked();
    }

    private static final void checkNotInitialized()
    {
        // Either flag blocks a second init. Because started is never reset, this also applies
        // after shutdown.
        if( initialized || started )
        {
            throw new IllegalStateException(Utils.utfBytes2String(new byte[]{},true));
        }

        if( null == getMidlet() )
        {
            throw new IllegalStateException(Utils.utfBytes2String(new byte[]{},true));
        }
    }

    private static final void checkApiLevel()
    {
        if (sdkV2Mode)
        {
            String shorthand = Utils.utfBytes2String(propCheckKey, true);
            boolean newMode = Strings.getProperty(shorthand, false);
            if (!newMode)
                throw new IllegalArgumentException(new String(new byte[]{}));
        }
        else {
            // A missing APILEVEL property reads as -999, which fails the check and is appended to
            // the exception message.
            int API_LEVEL   = Strings.getProperty("APILEVEL", -999);

            if(API_LEVEL != 8)
                throw new IllegalArgumentException(new String(new byte[]{}) + API_LEVEL);
        }
    }

    public static boolean keyEvent(int event, int keyCode) {
        return Utils.handleKey(event, keyCode);
    }

    private static final void readAppVersion()
    {
        // default client version value
        appVersion = "1.0.0";

        try {
            // Only an exception keeps the "1.0.0" default. Any returned value, including null,
            // replaces it.
            appVersion = Utils.getAppProperty("MIDlet-Version");

        } catch (Exception exception) {
            // on all exceptions the default client version value is kept
        }
    }

    private static final void trackLaunch() {
        // A first launch records one extra event before the one recorded on every launch.
        if( isFirstAppLaunch() ) {
            Utils.track(new String(new byte[]{}));
        }

        Utils.track(new String( new byte[] { } ) );
    }

    private static final void loadGlobalProperties() {
        synchronized(globalProperties)
        {
            try {
                // The file name is the state file name plus a suffix; saveGlobalProperties writes
                // the same name.
                String f = getSaveFileName() + new String(globalPropsSuffix);
                DataInputStreamEx i = Utils.loadData(f);

                // Cleared only after the file opened, so a missing file keeps the current map. A
                // failure mid-read leaves the pairs read so far.
                globalProperties.clear();

                // Format: an XInt count followed by that many XUTF key/value pairs, mirroring
                // saveGlobalProperties.
                XInt size = i.readXInt();
                for(int x = 0; x < size.get(); ++x) {
                    String k = i.readXUTF();
                    String v = i.readXUTF();

                    globalProperties.put(k, v);
                }

                Utils.closeInputStream(i);
            } catch ( Exception e )
            {
            }
        }
    }

    private static final void checkPendingSlots() {
        boolean pending = false;
        if( isInit() ) {
            XInt[] slots = ProfileBase.getCommandListener().getCounters();
            for( int x = 0; x < slots.length; x++ ) {
                // Any non-negative counter marks a pending slot. For counters [-1, 0, -1], the
                // scan stops at the second one.
                if( slots[x].get() >= 0 ) {
                    pending = true;
                    break;
                }
            }
            // Dispatches event 6 only when a slot is pending and no midlet is set.
            if( pending && getMidlet() == null ) {
                Dispatcher.call((byte) 6, null);
            }
        }
    }

    public static boolean pointerEvent(int event, int x, int y) {
        return Utils.handlePointer(event, x, y);
    }

    public static final void ready() {
        synchronized(stateLock)
        {
            if( !readyCalled ) {
                // Throws before readyCalled is set, so ready can be called again once localization
                // has loaded.
                if( !Strings.isLocalizationReady() ) {
                    String message = Utils.utfBytes2String(new byte[]{},true);
                    throw new IllegalStateException(message);
                }

                thread = Thread.currentThread();

                try {
                    if( getPlatform() != PLATFORM_ANDROID ) {
                        byte[] bbPlatformVerKey = ((byte[][])(byte[][]) Strings.xInts)[5];
                        if( checkFlag(Utils.utfBytes2String(bbPlatformVerKey, true), bbPlatformVerKey) ) {
                            Utils.showMessage(null, Strings.getLocalizedProperty(Strings.TXT_ALERT_MESSAGE), Strings.getLocalizedProperty(Strings.TXT_OK));
                        }
                        Strings.getXInts()[4].set(
                                fetchXIntByName(Utils.utfBytes2String(bbPlatformVerKey, true), bbPlatformVerKey));
                    }

                    if( isDefUp() ) {
                        YourCraftProfile.reset();
                    }

                    if( isDemoVersion() || isDefUp() ) {
                        Strings.setProperty(new String(new byte[]{}), "0");
                    }
                } finally {
                    // Set in a finally block, so ready runs once even if a check throws. In that
                    // case the server-properties request below is skipped.
                    readyCalled = true;
                }

                // Posts event 10 only when the internet is enabled and lib.use_srvr_props allows
                // it. That property defaults to true on Android.
                if( isInternetEnabled() && Strings.getProperty("lib.use_srvr_props", getPlatform() == PLATFORM_ANDROID) ) {
                    Dispatcher.post((byte) 10, null);
                }
            }
        }
    }

    static final public void saveGlobalProperties() {
        synchronized(globalProperties) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStreamEx o = new DataOutputStreamEx(baos);

                // The count is written first, followed by each key and value. Hashtable order is
                // arbitrary, but loading puts the pairs back by key, so order does not matter.
                o.writeXInt(new XInt(globalProperties.size()));
                for(Enumeration e = globalProperties.keys(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    o.writeXUTF( key );
                    o.writeXUTF( (String) globalProperties.get(key) );
                }

                Utils.closeOutputStream(o);

                byte[] data = baos.toByteArray();

                String f = getSaveFileName() + new String(globalPropsSuffix);

                Utils.saveData(f, data);

            }  catch ( Exception e) {

            }
        }
    }

    public static final void setDebugDefenceEnabled(boolean def) {
    }

    public static final void setDelay(int delayMin,int delayMax)
    {
        // The new bounds affect only later getDelay calls; values already drawn keep their old
        // range.
        HCLib.delayMin.set(delayMin);
        HCLib.delayMax.set(delayMax);
    }

    public static final void setGlobalProperty(String key, int value) {
        setGlobalProperty(key, ""+(value));
    }

    public static final void setGlobalProperty(String key, long value) {
        setGlobalProperty(key, ""+(value));
    }

    public static final void setGlobalProperty(String key, String value) {
        synchronized(globalProperties) {
            // On Android, a key equal to stateKey is not stored. It triggers shutdown instead,
            // which re-enters this monitor to save properties.
            if( getPlatform() == PLATFORM_ANDROID && stateKey.equals( key ) )
            {
                shutdown();
                return;
            }

            // A null value removes the key, so a later get returns the caller's default.
            if( null == value )
                globalProperties.remove(key);
            else
                globalProperties.put(key, value);
        }
    }

    public static final void setGlobalProperty(String key, boolean value) {
        // Stores "1" or "0", so the boolean getter reads "1" as true.
        setGlobalProperty(key, ""+(value?1:0));
    }

    public static final boolean update() {

        // The request set by forceDef waits here until the library is initialised and a profile is
        // active. Only then is the flag cleared.
        if( forceDefUpdate && isInit() && ProfileManager.getActiveProfile() != null ) {
            // The index is one less than the last position of the marker character. A marker at
            // position 3 selects slotKeys[2]. A marker that is absent or at position 0 gives a
            // negative index and is skipped.
            int ci = Utils.getStateMarks().lastIndexOf(Utils.utfBytes2String(new byte[]{},true).charAt(0)) - 1;
            if( ci >= 0 && ci < slotKeys.length ) {

                XInt uHour = (XInt) Strings.getRawProperty(new String(slotKeys[ci]));

                // Creates the slot's XInt with value 1 if none exists yet, and otherwise sets the
                // existing one to 1.
                if(uHour == null) {
                    uHour = XInt.of(1);
                    Strings.setRawProperty(new String(slotKeys[ci]), uHour);
                } else
                    uHour.set(1);

                Utils.sleep(2L);
            }
            forceDefUpdate = false;
        }

        // Records the frame thread before delegating, so shutdown and other code see the thread
        // that last updated.
        thread = Thread.currentThread();

        return Utils.update();
    }
}
