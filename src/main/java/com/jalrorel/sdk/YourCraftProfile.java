/*
 * Connects a game profile to a remote account server for login or registration, server saves,
 * achievements, scores, user content, promo codes and outbound links. packIds and loadProperties
 * read configuration into static fields, including the feature bits, the mode and the URLs. Most
 * public operations build a query string and call request. request runs the retry loop in
 * requestQuiet, which authorizes when needed, opens a session through ensureSession, and sends the
 * call through sendRequest and executeRequest. A response starts with an error int, then the
 * payload, then a trailing property string that readServerProperties applies. Each *Async method
 * hands a request number to Dispatcher, and processRequest and dispatchResult map that number back
 * to the blocking method and its on*Result hook.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.TextInput;
import com.jalrorel.sdk.gui.TextValidator;
import com.jalrorel.sdk.gui.WindowController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Subclasses must implement onProfileSynchronization and onReceiveBonuses. Every on*Result hook is
 * an empty callback by default, so overriding one is optional.
 */
public abstract class YourCraftProfile extends MonetizationManager {
	/**
	 * Bit flags combined into featureFlags and tested with isFeatureSupported. loadProperties also
	 * sets the unnamed bits 1024L and 2048L for promo codes, so a new constant here must start at
	 * 1 << 12 to avoid a clash.
	 */
	public static final long FEATURE_SERVER_ACHIEVEMENTS = 1 << 0;
	public static final long FEATURE_SERVER_SCORES = 1 << 1;
	public static final long FEATURE_UGC_DOWNLOAD = 1 << 2;
	public static final long FEATURE_UGC_UPLOAD = 1 << 3;
	public static final long FEATURE_ADD_CREDITS_SMS = 1 << 4;
	public static final long FEATURE_ADD_CREDITS_ONLINE = 1 << 5;
	public static final long FEATURE_EDIT_PASSWORD = 1 << 6;
	public static final long FEATURE_PROFILE_LINK = 1 << 7;
	public static final long FEATURE_DISCUSSION_LINK = 1 << 8;
	public static final long FEATURE_SHOW_INFO = 1 << 9;
	
	/**
	 * The mode starts as MODE_HIDDEN. isServerAccount is true for any other mode. loadProperties
	 * calls reset for MODE_STRANGE unless both preset credentials are configured.
	 */
	public static final byte MODE_NORMAL = 0;
	public static final byte MODE_HIDDEN = 1;
	public static final byte MODE_STRANGE = 2;
	
	/**
	 * openContent treats any type other than CONT_TYPE_LEVEL as a life, so any unknown value
	 * behaves like CONT_TYPE_LIFE.
	 */
	public static final int CONT_TYPE_LIFE = 1;
	public static final int CONT_TYPE_LEVEL = 2;
	
	/**
	 * Codes carried by YourCraftException; checkError throws for any nonzero value.
	 * getErrorMessage uses the connection-failed text for zero or negative codes and looks
	 * positive codes up as a property named by the number. request shows no dialog for
	 * ERROR_USER_CANCELED or ERROR_NOT_PERMITTED.
	 */
	public static final int ERROR_OK = 0;
	public static final int ERROR_CONNECTION = -1;
	public static final int ERROR_OPERATION = 1;
	public static final int ERROR_LOGIN = 2;
	public static final int ERROR_PASSWORD = 3;
	public static final int ERROR_NO_CREDITS = 4;
	public static final int ERROR_WRONG_DEVICE = 5;
	public static final int ERROR_CONTENT_LOCKED = 6;
	public static final int ERROR_NO_CONTENT = 7;
	public static final int ERROR_NOT_ORIGINAL_CONTENT = 8;
	public static final int ERROR_SERVER_DATA = 9;
	public static final int ERROR_USER_EXISTS = 10;
	public static final int ERROR_CLIENT_DATA = 11;
	public static final int ERROR_SESSION_OUTDATED = 12;
	public static final int ERROR_NO_EMAIL = 13;
	public static final int ERROR_ONLINE_ACTIVATION_CHECK_FAILED = 14;
	public static final int ERROR_SESSION_NOT_VALID = 15;
	public static final int ERROR_FORCE_UPDATE = 16;
	public static final int ERROR_FORCE_CHANGE_LOGIN_INFO = 17;
	public static final int ERROR_PROMOCODE_ACTIVATED_OR_EXPIRED = 18;
	public static final int ERROR_PROMOCODE_NOT_EXISTS = 19;
	public static final int ERROR_USER_CANCELED = 1001;
	public static final int ERROR_NOT_PERMITTED = 1002;
	
	/**
	 * These indices select a row in externalShareUrls and a character position in the option
	 * string read by getExternalNetworkUrl. YOUTUBE has no share template, so getShareUrlTemplate
	 * returns null for it.
	 */
	public static final int EXTERNAL_NETWORK_VKONTAKTE = 0;
	public static final int EXTERNAL_NETWORK_FACEBOOK = 1;
	public static final int EXTERNAL_NETWORK_TWITTER = 2;
	public static final int EXTERNAL_NETWORK_MAILRU = 3;
	public static final int EXTERNAL_NETWORK_BUZZ = 4;
	public static final int EXTERNAL_NETWORK_YOUTUBE = 5;
	
	/**
	 * Each row holds a network index as a string and a share template. The template's [URL] marker
	 * is replaced with the URL-encoded message in shareURLToExternalNetwork. Rows are matched by
	 * parsing the first column, so their order does not matter.
	 */
	private static final String externalShareUrls[][] = { 
		{ "" + EXTERNAL_NETWORK_VKONTAKTE, "http://vkontakte.ru/share.php?url=[URL]" }, 
		{ "" + EXTERNAL_NETWORK_FACEBOOK, "http://m.facebook.com/sharer.php?u=[URL]" }, 
		{ "" + EXTERNAL_NETWORK_TWITTER, "https://mobile.twitter.com/home?status=[URL]" }, 
		{ "" + EXTERNAL_NETWORK_MAILRU, "http://connect.mail.ru/share?url=[URL]" }, 
		{ "" + EXTERNAL_NETWORK_BUZZ, "http://www.google.com/buzz/post?url=[URL]" } };
	
	private static final byte[] KEY_PREFIX_BYTES = {};
	
	/**
	 * Each configuration key below is KEY_PREFIX followed by a suffix, so changing the prefix
	 * moves every key read by loadProperties at once.
	 */
	private static final String KEY_PREFIX = new String(KEY_PREFIX_BYTES);
	
	private static final String KEY_OWNER_1 = KEY_PREFIX + "";
	private static final String KEY_OWNER_2 = KEY_PREFIX + "";

	private static final String KEY_URL_PROFILE = KEY_PREFIX + "";
	
	private static final String KEY_URL_USER = KEY_PREFIX + "url_users";
	
	private static final String KEY_URL_SESSION = KEY_PREFIX + "url_sess";

	private static final String KEY_URL_MORE_GAMES = KEY_PREFIX + "";
	private static final String KEY_URL_DISCUSSION = KEY_PREFIX + "";

	private static final String KEY_URL_MORE_GAMES_DEF = KEY_PREFIX + "";

	private static final String KEY_URL_CHANGE_LOGIN = KEY_PREFIX + "url_ch_login";
	
	private static final String KEY_SYSTEM = KEY_PREFIX + "";
	
	private static final String KEY_INFO = KEY_PREFIX + "info";
	
	private static final String KEY_CHANGE_PASSWORD = KEY_PREFIX + "edpass";
	
	private static final String KEY_ACHIEVEMENTS = KEY_PREFIX + "";
	
	private static final String KEY_SCORES = KEY_PREFIX + "";
	
	private static final String KEY_UGC_DOWNLOAD = KEY_PREFIX + "";
	
	private static final String KEY_UGC_UPLOAD = KEY_PREFIX + "";
	
	private static final String KEY_SMS = KEY_PREFIX + "sms";
	
	private static final String KEY_OLCARD = KEY_PREFIX + "olcrd";
	
	private static final String KEY_MODE = KEY_PREFIX + "mode";
	
	private static final String KEY_GET_HTTP_METHOD = KEY_PREFIX + "get";
	
	private static final String KEY_ENABLED = KEY_PREFIX + "";
	
	private static final String KEY_PROMOCODE_ENTER = KEY_PREFIX + "pcode_enter";
	
	private static final String KEY_PROMOCODE_GET = KEY_PREFIX + "pcode_get";
	
	/**
	 * Keys of per-profile permanent properties read and written through get/setPermanentProperty.
	 * KEY_LOGIN is package-visible so that other classes can read it.
	 */
	private static final String KEY_EMAIL = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	private static final String KEY_PHONE = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	private static final String KEY_LOGGED_IN = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	static final String KEY_LOGIN = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	private static final String KEY_PASSWORD = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	private static final String KEY_BALANCE = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	private static final String KEY_ACCOUNT_ID = "" + Utils.utfBytes2String(new byte[] {}, true);
	
	/**
	 * Action identifiers sent as the &action= parameter by executeRequest. requestQuiet and
	 * executeRequest compare them by reference, so callers must pass these exact array instances,
	 * not copies.
	 */
	private static final byte[] ACTION_LIST_CONTENT = {};
	
	private static final byte[] ACTION_DOWNLOAD_CONTENT = {};
	
	private static final byte[] ACTION_UPLOAD_CONTENT = {};
	
	private static final byte[] ACTION_GET_DATA = {};
	
	private static final byte[] ACTION_SUBMIT_DATA = {};
	
	private static final byte[] ACTION_SUBMIT_SCORES = {};
	
	private static final byte[] ACTION_GET_SCORES = {};
	
	private static final byte[] ACTION_OPEN_LIFE = {};
	
	private static final byte[] ACTION_OPEN_LEVEL = {};
	
	private static final byte[] ACTION_GET_PRICE = {};
	
	private static final byte[] ACTION_SYNC_ACHIEVEMENTS = {};
	
	private static final byte[] ACTION_LOGIN = {};
	
	private static final byte[] ACTION_REGISTER = {};
	
	private static final byte[] ACTION_PASSWORD_RECOVERY = {};
	
	private static final byte[] REFRESH_ACTION = {};
	
	private static final byte[] ACTION_PROMOCODE = {};
	
	private static final byte[] ACTION_AUTHORIZE = {};
	
	private static final byte[] SUPPORT_URL_BYTES = {};
	
	/**
	 * When false, requestQuiet rejects every action except ACTION_GET_SCORES and
	 * ACTION_SUBMIT_SCORES with ERROR_NOT_PERMITTED.
	 */
	private static boolean enabled = false;
	
	private static long featureFlags = 0;
	
	private static byte mode = MODE_HIDDEN;
	
	/** URL for user content */
	private static String contentUrl = null;
	
	/** URL to operate with users */
	private static String usersUrl = null;
	
	/** URL for session opening */
	private static String sessionUrl = null;
	
	/** URL for application profile */
	private static String profileUrl = null;
	
	/** URL for application discussion */
	private static String discussionUrl = null;
	
	/** URL for server scores */
	private static String scoresUrl = null;
	
	/** URL for login change */
	private static String changeLoginUrl = null;
	
	/**
	 * When non-null, this name is appended as &system= to every server request and to the scores
	 * URL.
	 */
	private static String systemName = null;

	/**
	 * Set only when loadProperties finds both a preset login and a preset password. authorize then
	 * skips the forced form and can copy the presets into the profile through restoreCredentials.
	 */
	private static boolean presetCredentials = false;

	/**
	 * Only the literals "GET" and "POST" are ever assigned here, which lets executeRequest compare
	 * this field by reference.
	 */
	private static String httpMethod = "GET";

	private static String presetLogin = null;

	private static String presetPassword = null;

	private static String moreGamesUrl = null;

	static String moreGamesDefUrl = null;
	
	static String[] cachedValues = null;
	
	/**
	 * debugFlag mirrors a configuration property; packIds sets debugActive and dispatches event 1
	 * when the flag is on.
	 */
	static boolean debugFlag = false;

	static boolean debugActive = false;
	
	/**
	 * Guards the session token, login and registration, and the server save and load sequences. It
	 * is held across network calls, so anything that waits on it waits for the whole exchange.
	 */
	private static final Object sessionLock = new Object();
	
	/**
	 * Guards the login/password pair so that readers never see a login from one write and a
	 * password from another.
	 */
	static final Object credentialsLock = new Object();
	
	static final Object dataLock = new Object();
	
	static Thread workerThread = null;

	/**
	 * Serializes the credential and recovery dialogs and the input blocking around them.
	 */
	private static final Object reserveLock = new Object();
	
	private static final byte[] RESERVED_BYTES = {};

	/**
	 * Static, so the welcome-back message appears at most once per process across all profiles.
	 */
	private static boolean welcomeShown = false;
	
	/**
	 * Global (not per-profile) keys: one caches the generated promo code, the other records that
	 * the promo check must not run again.
	 */
	static final String globalPropKey = new String(new byte[] {});

	static final String globalPropBlockKey = new String(new byte[] {});

	/**
	 * Set by onSessionEstablished and cleared by clearSession. ensureSession(1) logs in or
	 * registers again whenever it is false.
	 */
	boolean sessionStarted = false;
	
	/**
	 * Chooses between registration and login. It starts true; authorize then sends account details
	 * when it is true and logs in with the session when it is false.
	 */
	private boolean registering = true;
	
	/**
	 * Stays -1 until the first login_time_delta server property arrives. Later values are ignored
	 * until the profile is recreated.
	 */
	long loginTimeDelta = -1;
	
	private boolean authorizedNotified = false;
	
	private byte status = 0;
	
	/**
	 * While true and no preset credentials exist, promptCredentials shows the login-restrictions
	 * notice before the form. Failed attempts set it again.
	 */
	private boolean loginRestricted = true;
	
	/**
	 * Login typed in the recovery dialog; executeRequest sends it as login= for
	 * ACTION_PASSWORD_RECOVERY.
	 */
	private String recoveryLogin = null;

	/**
	 * Holds "session", "reg", "manual" or null. onSessionEstablished tracks an event only when it
	 * is non-null, and syncFromPendingProfile sets it to null to suppress that event.
	 */
	String sessionSource = "session";
	
	protected YourCraftProfile() {
	}
	
	/**
	 * Returns null when internet is off. Otherwise HCLib.isDefUp chooses between the default
	 * more-games URL and the provider URL, and both are expanded by expandUrl.
	 */
	private final String getMoreGamesUrl() {
		if (!HCLib.isInternetEnabled()) {
			return null;
		} else if (HCLib.isDefUp()) {
			return getMoreGamesBaseUrl();
		} else {
			return getProductProviders();
		}
	}
	
	/**
	 * loadProperties sets FEATURE_PROFILE_LINK only when profileUrl is non-null, so this feature
	 * check also covers a missing URL.
	 */
	private final String getProfileUrl() {
		if (!isFeatureSupported(FEATURE_PROFILE_LINK)) {
			return null;
		}
		return expandUrl(profileUrl);
	}

	private final String getDiscussionUrl() {
		if (!isFeatureSupported(FEATURE_DISCUSSION_LINK)) {
			return null;
		}
		return expandUrl(discussionUrl);
	}

	/**
	 * Reads the URLs first, whatever else is configured. It returns early unless usersUrl has at
	 * least two characters, which leaves the method, the enabled flag and the features as they
	 * were; packIds calls reset before this, so they stay cleared.
	 */
	private static final void loadProperties() {
		contentUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_PROFILE));
		usersUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_USER));
		sessionUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_SESSION));
		
		// By the keys it reads, profileUrl comes from KEY_URL_MORE_GAMES and scoresUrl from
		// KEY_URL_MORE_GAMES_DEF. Other methods use only the fields, so change the key and the
		// field together.
		profileUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_MORE_GAMES));
		discussionUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_DISCUSSION));
		scoresUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_MORE_GAMES_DEF));

		changeLoginUrl = nonBlankOrNull(Strings.getProperty(KEY_URL_CHANGE_LOGIN));

		moreGamesUrl = nonBlankOrNull(Strings.getProperty(new String(new byte[] {})));
		moreGamesDefUrl = nonBlankOrNull(Strings.getProperty(new String(new byte[] {})));
		
		// Without a usable users URL no server call can work. Returning here keeps enabled false
		// and no feature bits set.
		if (usersUrl == null || usersUrl.length() <= 1) {
			return;
		}
		
		// A missing KEY_GET_HTTP_METHOD property defaults to false, which selects POST.
		httpMethod = Strings.getProperty(KEY_GET_HTTP_METHOD, false) ? "GET" : "POST";

		enabled = Strings.getProperty(KEY_ENABLED, false);
		
		if (enabled) {
			mode = (byte) Strings.getProperty(KEY_MODE, MODE_HIDDEN);
			
			setFeature(FEATURE_SERVER_ACHIEVEMENTS, Strings.getProperty(KEY_ACHIEVEMENTS, false));
			
			setFeature(FEATURE_UGC_DOWNLOAD, Strings.getProperty(KEY_UGC_DOWNLOAD, false));
			setFeature(FEATURE_UGC_UPLOAD, Strings.getProperty(KEY_UGC_UPLOAD, false));
			// The SMS feature needs only a non-blank value for KEY_SMS; the value itself is not
			// kept.
			setFeature(FEATURE_ADD_CREDITS_SMS, nonBlankOrNull(Strings.getProperty(KEY_SMS)) != null);
			setFeature(FEATURE_ADD_CREDITS_ONLINE, Strings.getProperty(KEY_OLCARD, false));
			
			setFeature(FEATURE_PROFILE_LINK, profileUrl != null);
			setFeature(FEATURE_DISCUSSION_LINK, discussionUrl != null);
			setFeature(FEATURE_SHOW_INFO, Strings.getProperty(KEY_INFO, false));
			setFeature(FEATURE_EDIT_PASSWORD, Strings.getProperty(KEY_CHANGE_PASSWORD, false));

			// Bit 1024 gates enterPromoCode and bit 2048 pairs with promo code retrieval. Both are
			// forced off on any platform other than Android.
			setFeature(1024L, HCLib.getPlatform() == HCLib.PLATFORM_ANDROID && Strings.getProperty(KEY_PROMOCODE_ENTER, false));
			setFeature(2048L, HCLib.getPlatform() == HCLib.PLATFORM_ANDROID && Strings.getProperty(KEY_PROMOCODE_GET, false));
			
			presetLogin = nonBlankOrNull(Strings.getProperty(KEY_OWNER_1));
			presetPassword = nonBlankOrNull(Strings.getProperty(KEY_OWNER_2));
			if (presetLogin != null && presetPassword != null) {
				presetCredentials = true;
				setFeature(FEATURE_SHOW_INFO, false);
			}
			
			// MODE_STRANGE requires preset credentials. Without them reset clears enabled and
			// every feature bit, and the scores flag and system name below are skipped.
			if (mode == MODE_STRANGE && !presetCredentials) {
				reset();
				return;
			}
		}
		
		// This runs whether or not the profile is enabled, so scores can work for a disabled
		// profile: requestQuiet lets score actions through in that case.
		setFeature(FEATURE_SERVER_SCORES, Strings.getProperty(KEY_SCORES, false));
		systemName = nonBlankOrNull(Strings.getProperty(KEY_SYSTEM));
	}
	
	/**
	 * Marks the profile logged in, ends registration mode and saves before anything is notified,
	 * so listeners and trackers already see the logged-in state. The saved credentials are then
	 * copied to LibBridge, the first authorization is reported for the active profile, and a
	 * tracking event is sent.
	 */
	final void onSessionEstablished() {
		setPermanentProperty(KEY_LOGGED_IN, true, false);
		sessionStarted = true;
		registering = false;
		save();
		final String[] creds;
		synchronized (YourCraftProfile.credentialsLock) {
			creds = new String[]{getYourCraftLogin(), getSavedPassword()};
		}
		// The array is never null here. The copy to LibBridge happens only for enabled,
		// non-strange, non-preset accounts, and only when lib.use_lycp is not set to false (it
		// defaults to true).
		if (creds != null && isEnabled() && getMode() != YourCraftProfile.MODE_STRANGE && !isPresetAccount() && Strings.getProperty("lib.use_lycp", true)) {
			LibBridge.saveCredentials(creds);
		}
		// authorizedNotified stops a second notification, and only the active profile notifies at
		// all.
		if (!authorizedNotified && ProfileManager.getActiveProfile() == this) {
			Utils.notifyListener(new ResultHandler(2, false), this);
		}
		// For a registration the event detail is the login alone; for any other source it is the
		// login, a comma and the source, for example abc,manual.
		if (sessionSource != null) {
			final String event = new String(new byte[] {});
			final String event2 = new String(new byte[] {});
			final String desc = "reg".equals(sessionSource) ? event : event2;
			Utils.track(desc, "" + getYourCraftLogin() + ("reg".equals(sessionSource) ? "" : "," + sessionSource));
		}
	}
	
	/**
	 * Removing the cached "sess" value makes the next getSessionToken call fetch a fresh token.
	 * Clearing sessionStarted makes ensureSession(1) log in again.
	 */
	final void clearSession() {
		putProperty("sess", null);
		sessionStarted = false;
	}
	
	/**
	 * Copies the preset login and password into the profile under credentialsLock and leaves
	 * registration mode. It returns true only when both stored values are non-empty, but authorize
	 * does not use that result.
	 */
	private final boolean restoreCredentials() {
		synchronized (credentialsLock) {
			setPermanentProperty(KEY_LOGIN, presetLogin, false);
			setPermanentProperty(KEY_PASSWORD, presetPassword, false);
			registering = false;
			return getYourCraftLogin() != null && getYourCraftLogin().length() > 0 && getPermanentProperty(KEY_PASSWORD) != null && getPermanentProperty(KEY_PASSWORD).length() > 0;
		}
	}
	
	/**
	 * Blocks game input while the dialog is up and always unblocks it in finally, even when the
	 * dialog throws. It returns true only for a non-empty login; a null response counts as cancel.
	 */
	private boolean askRecoveryLogin() {
		synchronized (reserveLock) {
			try {
				Utils.setInputBlocked(true);
				TextInput[] response = buildRecoveryInputs();
				if (response == null) {
					return false;
				}
				recoveryLogin = response[0].text;
				return recoveryLogin != null && recoveryLogin.length() > 0;
			} finally {
				Utils.setInputBlocked(false);
			}
			
		}
	}
	
	/**
	 * One required name field, prefilled with the current login and limited to 24 characters. It
	 * returns the inputs array from Utils.waitForResult, or null, which askRecoveryLogin treats as
	 * cancel.
	 */
	private final TextInput[] buildRecoveryInputs() {
		final String title = Strings.getLocalizedProperty(Strings.TXT_PASSWORD_RECOVERY);
		final boolean isLocked = true;
		final TextInput[] list = new TextInput[] {
			new TextInput(Strings.getLocalizedProperty(Strings.TXT_NAME) + "*", getYourCraftLogin(), isLocked, false, null, TextValidator.getTextValidator(TextValidator.VALIDATOR_EMPTY, true), 24) 
		};
		final ResultHandler handler = new ResultHandler();
		HCLib.getGUI().showInputBox(new Label(title), null, list, new Button(Strings.getLocalizedProperty(Strings.TXT_OK), null, null, null), new Button(Strings.getLocalizedProperty(Strings.TXT_CANCEL), null, null, null), handler);
		return (TextInput[]) Utils.waitForResult(handler);
	}
	
	/**
	 * Sends only tables whose score is positive and not yet marked submitted. The first failing
	 * submission throws and skips the remaining tables.
	 */
	private void submitPendingScores() throws YourCraftException {
		final String[] tables = getScoreKeys();
		for (int i = 0; i < tables.length; i++) {
			if (!isScoreSubmitted(tables[i]) && getScore(tables[i]) > 0) {
				submitServerScores(tables[i]);
			}
		}
	}

	// the balance is stored XOR-masked
	private int getStoredBalance() {
		// The default -145044902 has the same bits as 0xf75aca5a, so a balance that was never
		// stored reads back as 0. Storing 5 writes 0xf75aca5a ^ 5, and reading XORs the mask away
		// again to give 5.
		return getPermanentProperty(KEY_BALANCE, -145044902) ^ 0xf75aca5a;
	}
	
	private final DataInputStream request(final String url, final byte[] action, final String params, final int mode, final int priority)
			throws YourCraftException {
		// Progress 0 lets requestQuiet show the progress window only when a configuration property
		// asks for it.
		return request(url, action, params, mode, priority, 0);
	}

	/**
	 * Reads an element count and checks that the remaining response can hold
	 * that many elements of at least <code>unit</code> bytes each.
	 */
	private static int readCount(final DataInputStream dis, final int unit) throws IOException {
		// The check bounds any allocation by the data actually received. For example, with 10
		// bytes left and unit 2 the limit is 5, so a count of 6 or any negative count throws
		// IOException, which callers turn into ERROR_SERVER_DATA.
		final int size = dis.readInt();
		if (size < 0 || size > dis.available() / unit) {
			throw new IOException("size " + size);
		}
		return size;
	}
	/**
	 * @return DataInputStream of response or <code>null</code> if it is not used
	 * @throws YourCraftException
	 */
	private final DataInputStream request(final String url, final byte[] action, final String params, final int mode, final int priority, final int progress)
			throws YourCraftException {
		// Same as requestQuiet, except that failures other than user cancel and not permitted are
		// shown in a message box before the same exception is rethrown.
		try {
			return requestQuiet(url, action, params, mode, priority, progress);
		} catch (final YourCraftException e) {
			final boolean opError = !e.isUserCanceled() && !e.isNotPermitted();
			if (opError) {
				Utils.showMessage(Strings.getLocalizedProperty(Strings.TXT_YOURCRAFT), e.getMessage(), Strings.getLocalizedProperty(Strings.TXT_OK));
			}
			throw e;
		}
	}

	/**
	 * Any failure in executeRequest becomes ERROR_CONNECTION. The first int of the body is the
	 * server's error code: if it cannot be read the result is ERROR_SERVER_DATA, and a nonzero
	 * code is thrown. On success the stream is left just after that int, ready for the payload.
	 */
	private final DataInputStream sendRequest(final String url, final byte[] action, final String params, final int mode, final String session)
			throws YourCraftException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(executeRequest(url, action, params, mode, session)));
		} catch (final Exception e) {
			checkError(ERROR_CONNECTION);
		}
		// This is reached only after a successful HTTP exchange, because checkError has already
		// thrown on a connection failure.
		Utils.afterRequest();
		int error = 0;
		try {
			error = dis.readInt();
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		checkError(error);
		return dis;
	}

	private final String getScoresUrl(final String table, final int topOffset, final int topCount,
			final int aboveCount, final int belowCount) {
		// Null unless scores are enabled, the mode is not hidden and a scores URL is configured.
		// isScoresURLAvailable depends only on that null check, which is why it can pass a null
		// table.
		if (!isFeatureSupported(FEATURE_SERVER_SCORES) || getMode() == MODE_HIDDEN) {
			return null;
		}
		final String url = expandUrl(scoresUrl);
		if (url == null) {
			return null;
		}
		final StringBuilder u = new StringBuilder(url);
		u.append(url.indexOf("?") != -1 ? "&" : "?");
		u.append("game_id=").append(HCLib.getAppID());
		u.append("&top_offset=").append(topOffset);
		u.append("&top_count=").append(topCount);
		u.append("&above_count=").append(aboveCount);
		u.append("&below_count=").append(belowCount);
		// The record id is the value submitServerScores stored under the table's key, or 0 before
		// any submission.
		u.append("&record_id=").append(getPermanentProperty("" + table, 0));
		u.append("&table=").append(table);
		u.append("&type=global");
		u.append(systemName == null ? "" : "&system=" + systemName);
		return u.toString();
	}

	
	private final void dispatchResult(final int type, final Object result, final Object arg,
			final YourCraftException e) {
		// The case numbers must match those in processRequest and the numbers passed by the *Async
		// methods. Numbers 4, 8, 15 and 18 have no case and are silently dropped. When an error
		// leaves result null, the price becomes 0 and the boolean results become false.
		switch (type) {
		case  1:
			onAuthorizationFormResult(arg, e);
			break;
		case  2:
			onDeleteServerSaveResult(arg, e);
			break;
		case  3:
			onDownloadContentResult((byte[]) result, arg, e);
			break;
		case  5:
			onGetAdDataResult((byte[]) result, arg, e);
			break;
		case  6:
			onRefreshResult(arg, e);
			break;
		case  7:
			onGetPriceResult(result == null ? 0 : ((Integer) result).intValue(), arg, e);
			break;
		case  9:
			onGetServerScoresResult((String[][]) result, arg, e);
			break;
		case  10:
			onIsServerSaveExistsResult(result != null && ((Boolean) result).booleanValue(), arg, e);
			break;
		case  11:
			onListContentResult((String[]) result, arg, e);
			break;
		case  12:
			onLoadFromServerResult(result != null && ((Boolean) result).booleanValue(), arg, e);
			break;
		case  13:
			onOpenContentResult(arg, e);
			break;
		case  14:
			onPasswordRecoveryResult(arg, e);
			break;
		case  16:
			onSaveToServerResult(arg, e);
			break;
		case  21:
			onSyncToServerResult(arg, e);
			break;
		case  17:
			onSubmitAdDataResult(arg, e);
			break;
		case  19:
			onSubmitServerScoresResult((int[]) result, arg, e);
			break;
		case  20:
			onSyncAchievementsResult((byte[]) result, arg, e);
			break;
		case  22:
			onUploadContentResult(arg, e);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets or clears the given bits in featureFlags; passing several bits at once changes all of
	 * them together.
	 */
	private static final void setFeature(final long flag, final boolean b) {
		if (b) {
			featureFlags |= flag;
		} else {
			featureFlags &= ~flag;
		}
	}

	/**
	 * Reads one UTF string of key:value pairs separated by ';' and closes the stream. Each pair
	 * goes through applyServerProperty, and the profile is saved once if any pair changed balance
	 * or account id. For example, account:120;user_id:7 yields two pairs. A value that contains
	 * ':' splits into more than two parts and is skipped. All exceptions are swallowed, so a
	 * missing trailer never fails the request.
	 */
	private void readServerProperties(final DataInputStream dis) {
		synchronized (sessionLock) {
			try {
				final String info = dis.readUTF();
				Utils.closeInputStream(dis);
				if (info != null) {
					final String[] groups = Utils.splitString(info, ';');
					boolean cached = false;
					for (int i = 0; i < groups.length; i++) {
						try {
							final String[] pair = Utils.splitString(groups[i], ':');
							if (pair != null && pair.length == 2) {
								if (applyServerProperty(pair[0].trim(), pair[1].trim())) {
									cached = true;
								}
							}
						} catch (final Exception e) {
						}
					}
					if (cached) {
						save();
					}
				}
			} catch (final Exception e) {
			}
		}
	}
	
	private void activatePromoCode(final String code, final boolean isCheck, final boolean quiet, final boolean direct) throws YourCraftException {
		String response = null;
		// The timestamp is the current time XORed with a random six-digit number. It is sent to
		// the server and also goes into both MD5 keys, so the same value must be used for encoding
		// the request and decoding the reply.
		final long timeStamp = System.currentTimeMillis() ^ Utils.getRandomInt(111111, 999999);
		final String deviceId = getEncodedDeviceId();
		final String md5 = Utils.MD5(timeStamp + deviceId + HCLib.getProductID() + HCLib.getPortID());
		// The code is XOR-encoded with the MD5 of timestamp, device id, product and port, then
		// Base64-encoded and URL-encoded so it can travel as a query value.
		final String encoded = Utils.urlEncode(new String(Utils.Base64Coder.encode(Utils.encodeXOR(code, md5))));

		String params = "&subaction=" + (isCheck ? "pair_check" : "activate");
		params += "&timestamp=" + timeStamp;
		params += "&data=" + encoded;
		params += "&device_id=" + deviceId;

		// The variable is passed as the progress argument: direct calls use 2, which shows no
		// progress window, and others use 1, which always shows it. Mode 2 omits the password and
		// priority 2 runs without a login session.
		final int priority = direct ? 2 : 1;
		DataInputStream dis = null;
		if (quiet) {
			dis = requestQuiet(usersUrl, ACTION_PROMOCODE, params, 2, 2, priority);
		} else {
			dis = request(usersUrl, ACTION_PROMOCODE, params, 2, 2, priority);
		}
		
		final Hashtable result = new Hashtable();
		try {
			// The reply is a length-prefixed block decoded with a key that also includes the code,
			// so only a reply for this exact code decodes. It is parsed as name=value pairs
			// separated by ';', and any pair without '=' is printed and skipped.
			final int size = readCount(dis, 1);
			final byte[] responseData = new byte[size];
			dis.readFully(responseData);
			response = Utils.decodeXOR(responseData, Utils.MD5(timeStamp + deviceId + HCLib.getProductID() + HCLib.getPortID() + code));
			if (response != null && response.length() > 0) {
				final String[] vars = Utils.splitString(response, ';');
				for (int i = 0; i < vars.length; i++) {
					try {
						final String[] nv = Utils.splitString(vars[i], '=');
						final String name = nv[0].trim();
						final String value = nv[1].trim();
						result.put(name, value);	
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Server properties follow the promo block in the stream, so they must be read after
			// it.
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		} finally {
			Utils.closeInputStream(dis);
		}
		// Bonuses reach the listener only when at least one pair was parsed; an empty reply
		// notifies nothing.
		if (result.size() > 0) {
			Utils.notifyListener(new BonusResultListener(this), result);
		}
		
	}
	/**
	 * Without preset credentials the form is always shown (auth is forced true); with presets
	 * loginRestricted is cleared. The form or choice step settles registering, and then, under
	 * sessionLock, a session token is fetched and used for either registration or login.
	 */
	private final void authorize(boolean auth, final boolean quiet, final boolean direct) throws Exception {
		if (!isEnabled()) {
			checkError(ERROR_NOT_PERMITTED);
		}
		if (!presetCredentials) {
			auth = true;
		} else {
			loginRestricted = false;
		}
		// Preset credentials are copied in only when the profile is logged out and has neither a
		// login nor a password, so values the user typed are kept.
		if (presetCredentials && !isLoggedIn() && getYourCraftLogin() == null && getPermanentProperty(KEY_PASSWORD) == null) {
			restoreCredentials();
		}
		if (auth) {
			if (direct) {
				// Logged-in, preset and quiet flows skip the register-or-login choice and go
				// straight to login.
				if (isLoggedIn() || presetCredentials || quiet) {
					registering = false;
				} else {
					final String force = isFeatureSupported(FEATURE_SHOW_INFO) ? Strings.getLocalizedProperty(Strings.TXT_YOURCRAFT_INFO) : Strings.getLocalizedProperty(Strings.TXT_YOURCRAFT);
					final String[] options = new String[] {};
					final int option = Utils.showChoice(Strings.getLocalizedProperty(Strings.TXT_YOURCRAFT), force, options, Strings.getLocalizedProperty(Strings.TXT_OK), Strings.getLocalizedProperty(Strings.TXT_CANCEL));
					// A negative choice means cancel. Option index 1 selects registration; any
					// other non-negative index selects login.
					if (option < 0) {			
						checkError(ERROR_USER_CANCELED);
					} else {
						registering = option == 1;
					}
				}
			}
			if (!promptCredentials(quiet)) {
				checkError(ERROR_USER_CANCELED);
			}
		}
		synchronized(sessionLock) {
			String session = null;
			try {
				session = getSessionToken(false);
			} catch (final Exception e) {
				// A failed token fetch is tracked with the login and -1 only in login mode. The
				// exception is rethrown either way.
				if (!registering) {
					Utils.track(new String(new byte[] {}), getYourCraftLogin() + ",-1");
				}
				throw e;
			}
			if (session == null) {
				// This plain Exception is not a YourCraftException, so it leaves requestQuiet's
				// retry loop and ends as ERROR_CONNECTION.
				throw new Exception("sess err 22");
			} else {
				if (registering) {
					sessionSource = "reg";
					sendAccountDetails(session);
				} else {
					sessionSource = "manual";
					loginWithSession(session);
				}
			}
		}
	}
	
	/**
	 * Null data is sent as an empty block. Index -1 addresses the server save (see saveToServer
	 * and deleteServerSave); non-negative indices address ad-data blocks.
	 */
	private void sendData(final byte[] data, final int index) throws YourCraftException {
		final byte[] data2 = (data == null ? new byte[0] : data);
		final String params = "&data=" + Utils.urlEncode(new String(Utils.Base64Coder.encode(data2))) + "&index=" + index;
		readServerProperties(request(usersUrl, ACTION_SUBMIT_DATA, params, 2, 1));
	}
	
	private final DataInputStream requestQuiet(final String url, final byte[] action, final String params, final int mode, final int priority)
			throws YourCraftException {
		// Progress 0: the progress window depends on a configuration property, as in request.
		return requestQuiet(url, action, params, mode, priority, 0);
	}

	/**
	 * @return DataInputStream of response or <code>null</code> if it is not used
	 * @throws YourCraftException
	 */
	private final DataInputStream requestQuiet(final String url, final byte[] action, final String params, final int mode, final int priority, final int progress)
			throws YourCraftException {
		// Score actions are exempt, compared by reference, so leaderboards work while the account
		// system is disabled.
		if (!isEnabled() && action != ACTION_GET_SCORES && action != ACTION_SUBMIT_SCORES) {
			checkError(ERROR_NOT_PERMITTED);
		}
		
		// Arrays inherit identity equals, so probe is true only for the ACTION_AUTHORIZE instance.
		// It forces authorize on the first pass.
		boolean probe = ACTION_AUTHORIZE.equals(action);
		boolean quiet = false;
		boolean direct = true;
		WindowController wc = null;
		// -999 means "no error yet, keep trying"
		int error = -999;
		try {
			// && binds tighter than ||: progress 1 always shows the window, 0 shows it only if the
			// property is true, and 2 never does.
			if (progress == 1 || progress == 0 && Strings.getProperty("", false)) {
				wc = Utils.showProgress();
			}
			int attempts = 0;
			// At most 50 passes. The loop ends as soon as a handled case leaves error on a real
			// code instead of the sentinel.
			while (error == -999 && attempts++ < 50) {
				try {
					sessionSource = "session";
					// Priority 1 calls need a logged-in profile and run authorize when logged out;
					// priority 2 calls go ahead anonymously.
					if (probe || priority == 1 && !isLoggedIn()) {
						authorize(probe, quiet, direct);
					}
					// Priority 1 also logs in or registers when no session has started; priority 2
					// fetches no token at all.
					final String session = ensureSession(priority);
					// A null URL means only authorization and session setup were wanted;
					// authorizationForm and expandUrl rely on this.
					if (url == null) {
						Utils.hideProgress(wc);
						return null;
					}
					final DataInputStream result = sendRequest(url, action, params, mode, session);
					Utils.hideProgress(wc);
					return result;
				} catch (final YourCraftException e) {
					// Retries are never direct or quiet, and they do not re-probe unless a case
					// below sets probe again.
					direct = false;
					quiet = false;
					probe = false;
					error = e.getError();
					if (error != -999) {
						switch (error) {
						// An expired or invalid session clears the token and retries while fewer
						// than 5 attempts have run. After that the error is kept and the loop
						// ends.
						case ERROR_SESSION_NOT_VALID:
						case ERROR_SESSION_OUTDATED:
							clearSession();
							if (attempts < 5) {
								error = -999;
							}
							break;
						// A wrong login or password for a logged-in profile switches to login
						// mode. It then shares the user-exists handling: clear the session,
						// re-probe so the form shows again, and show the error while fewer than 5
						// attempts have run.
						case ERROR_LOGIN:
						case ERROR_PASSWORD:
							if (isLoggedIn()) {
								registering = false;
							}
							// fall through
						case ERROR_USER_EXISTS:
							clearSession();
							probe = true;
							if (attempts >= 5) {
								break;
							}					
							final String title = Strings.getProperty(Strings.TXT_YOURCRAFT);
							final String message = getErrorMessage(error);
							final String button = Strings.getProperty(Strings.TXT_OK);
							Utils.showMessage(title, message, button);
							error = -999;
							break;
						// The server demands new login details, so the form is shown again quietly
						// after a restrictions notice. The change-login page is offered only when
						// a URL is configured.
						case ERROR_FORCE_CHANGE_LOGIN_INFO:
							clearSession();
							probe = true;
							quiet = true;			
							error = -999;
							if (changeLoginUrl != null) {
								if (Utils.showConfirm(Strings.getProperty(Strings.TXT_YOURCRAFT), Strings.getProperty(Strings.TXT_CHANGE_LOGIN_INFO_Q), Strings.getProperty(Strings.TXT_OK), Strings.getProperty(Strings.TXT_CANCEL))) {
									Utils.openBrowser(changeLoginUrl);
								}
							}
							loginRestricted = true;
							break;
						// The loop ends with ERROR_OPERATION after onOnlDefenceUp has run.
						case ERROR_ONLINE_ACTIVATION_CHECK_FAILED:
							onOnlDefenceUp();
							error = 1;
							break;
						// Any other code, including user cancel and not permitted, ends the loop
						// and makes the next form show the restrictions notice.
						default:
							loginRestricted = true;
							break;
						}
					}
					// Yields between attempts so other threads can run before the next retry.
					Thread.yield();
				}
			}
		} catch (final Exception e) {
		} catch (final Error e) {
			Utils.hideProgress(wc);
			throw e;
		}
		Utils.hideProgress(wc);
		// A sentinel left at exit, whether from 50 exhausted passes or a plain exception, becomes
		// ERROR_CONNECTION. Otherwise the last server code is thrown.
		checkError(error == -999 ? ERROR_CONNECTION : error);
		return null;
	}

	/**
	 * Works on a copy and fills four placeholders in turn: the encoded login, the encoded
	 * password, a session hash and a session token. Each becomes an empty string when logged out
	 * or when computing it fails.
	 */
	private final String expandUrl(final String something) {
		if (something == null) {
			return null;
		}
		String url = new String(something);
		url = Utils.stringReplace(url, "", isLoggedIn() ? Utils.urlEncode(getYourCraftLogin()) : "");
		url = Utils.stringReplace(url, "", isLoggedIn() ? Utils.urlEncode(getPermanentProperty(KEY_PASSWORD)) : "");
		if (url != null && url.indexOf("") > -1) {
			String hash = "";
			try {
				if (isLoggedIn()) {
					hash = computeSessionHash(false);
				}
			} catch (final Exception e) {
			}
			url = Utils.stringReplace(url, "", hash);
		}
		if (url != null && url.indexOf("") > -1) {
			String token = "";
			try {
				if (isLoggedIn()) {
					// Under sessionLock, a logged-in profile with no started session first runs
					// the null-URL requestQuiet to set one up, so the token inserted is for a
					// logged-in session.
					synchronized (sessionLock) {
						if (!sessionStarted) {
							requestQuiet(null, null, null, 2, 1);
						}
						token = ensureSession(1);
					}
				}
			} catch (final Exception e) {
				token = "";
			}
			url = Utils.stringReplace(url, "", token);
		}
		return url;
	}
	
	/**
	 * The request number must match a case in processRequest and dispatchResult. The caller's
	 * result object travels with the request so it can be handed back to the on*Result hook.
	 */
	private final void runAsync(final int request, final Object arg1, final Object forResults) {
		final Object[] desc = { this, new Integer(request), arg1, forResults };
		Dispatcher.dispatch((byte) 4, desc);
	}
	
	private byte[] executeRequest(String url, final byte[] action, final String params, final int mode, final String session)
			throws Exception {
		byte[] rawParams = null;
		String login = null;
		String hash = null;
		// On platforms other than Android, nothing is sent until HCLib reports ready; the
		// exception ends up as ERROR_CONNECTION.
		if (HCLib.getPlatform() != HCLib.PLATFORM_ANDROID && !HCLib.wasReady()) {
			throw new Exception("not_ready");
		}
		// A login is sent only for login, registration, recovery with a typed login, and promo
		// calls while logged in.
		if (action == ACTION_LOGIN || action == ACTION_REGISTER) {
			login = Utils.urlEncode(getYourCraftLogin());
		} else if (action == ACTION_PASSWORD_RECOVERY && recoveryLogin != null) {
			login = Utils.urlEncode(recoveryLogin);
		} else if (action == ACTION_PROMOCODE && isLoggedIn()) {
			login = Utils.urlEncode(getYourCraftLogin());
		}
		// Mode 0 sends the stored password itself, mode 1 a CRC hash of the session and password
		// (failing if there is no session), and mode 2 no password at all.
		if (mode == 0) {
			hash = Utils.urlEncode(getPermanentProperty(KEY_PASSWORD));
		} else if (mode == 1) {
			hash = computeSessionHash(false);
			if (hash == null) {
				throw new Exception("p_err");
			}
		}
		final String actionParam = action == null ? "" : "&action=" + new String(action);
		String onlDefParams = "";
		// A reference comparison: extra parameters are added only when the caller passed the
		// usersUrl field itself.
		if (url == usersUrl) {
			onlDefParams = getOnlDefParams();
			if (onlDefParams == null) {
				onlDefParams = "";
			}
		}
		// Session-URL requests leave out the app, language, uid, game id, password and balance
		// fields. The balance is included only for local (hidden-mode) accounts.
		final String characters = "" + ((login == null || login.length() == 0) ? "" : "login=" + login)
				+ (url == sessionUrl ? "" : ("&app=" + Utils.urlEncode(HCLib.getAppName()) + "&language=" 
						+ HCLib.getAppLangID() + "&uid=" + HCLib.stateLock.get()
						+ "&game_id=" + HCLib.getAppID()
						+ ((hash == null ? "" : "&password=" + hash)
								+ (isServerAccount() ? "" : "" + getBalance())
								))) + actionParam + onlDefParams + (systemName == null ? "" : "&system=" + systemName)
								+ (params == null ? "" : params) + "";
		String encodedParams = characters + "" + HCLib.getAppVersion() + "&b_port=" + HCLib.getPortID() + "&b_prod="
				+ HCLib.getProductID();
		if (session != null) {
			encodedParams = encodedParams + "&session=" + session;
		}
		// When no login is sent the string starts with '&'; that '&' is removed so the query does
		// not start with an empty pair.
		if (encodedParams.startsWith("&")) {
			encodedParams = encodedParams.substring(1);
		}
		// GET appends the parameters to the URL with '?' or '&'; POST sends them as the body in
		// the platform's default charset.
		if (httpMethod == "GET") {
			url += (url.indexOf("?") == -1 ? "?" : "&") + encodedParams;
		} else {
			rawParams = encodedParams.getBytes();
		}
		return Utils.httpRequest(url, httpMethod, rawParams);
	}
	
	/**
	 * Returns null when getSessionToken yields no session, and otherwise the CRC32 checksum of the
	 * session followed by the stored password. forceForgetCached is passed through to
	 * getSessionToken.
	 */
	private String computeSessionHash(final boolean force) throws Exception {
		final String session = getSessionToken(force);
		String hash = null;
		if (session != null) {
			hash = Utils.CRC32.checksum(Utils.string2UtfBytes(session + getPermanentProperty(KEY_PASSWORD), false));
		}
		return hash;
	}
	
	/**
	 * Sends local achievements and asks for the server's; the reply is a count-prefixed
	 * achievement array followed by server properties. Failures other than user cancel are tracked
	 * with the login and error code, then rethrown.
	 */
	private void loginWithSession(final String session) throws YourCraftException {
		try {
			String achParams = "&get_achievements";
			final byte[] achievements = getAchievements();
			if (achievements != null && achievements.length > 0) {
				achParams += "&achievements=" + Utils.urlEncode(new String(Utils.Base64Coder.encode(achievements)));
			}
			final DataInputStream dis = sendRequest(usersUrl, ACTION_LOGIN, achParams, 1, session);
			try {
				final int achSize = readCount(dis, 1);
				if (achSize > 0) {
					final byte[] ach = new byte[achSize];
					for (int i = 0; i < achSize; i++) {
						// readCount has already checked that the bytes exist, so read() never hits
						// end of stream inside this loop.
						ach[i] = (byte) (dis.read() & 0xff);
					}
					addAchievements(ach);
				}
				// The session is marked established only after the achievements parse. A parse
				// failure leaves the profile logged out of this session and reports
				// ERROR_SERVER_DATA.
				onSessionEstablished();
				readServerProperties(dis);
			} catch (final Exception e) {
				checkError(ERROR_SERVER_DATA);
			}
		} catch (final YourCraftException e) {
			if (!e.isUserCanceled()) {
				final String desc = new String(new byte[] {});
				final String details = getYourCraftLogin() + "," + e.getError();
				Utils.track(desc, details);
			}
			throw e;
		}
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 * @return true if value is changed
	 */
	private final boolean applyServerProperty(final String key, final String value) {
		// The value is always stored as extra data. For a logged-in profile, account updates the
		// masked balance, user_id updates the account id, and login_time_delta is taken only the
		// first time. It returns true only for a real balance or id change, which then triggers a
		// save.
		boolean changed = false;
		putProperty(key, value);
		if (key != null && value != null && isLoggedIn()) {
			if ("account".equals(key)) {
				// For example, account:120 with a stored balance of 100 writes 120 and returns
				// true. A value that does not parse becomes 0.
				final int balance = Utils.str2int(getExtraData("account"), 0);
				if (balance != getStoredBalance()) {
					storeAccountCode(balance);
					changed = true;
				}
			} else if ("user_id".equals(key)) {
				final int id = Utils.str2int(getExtraData("user_id"), 0);
				if (id != getAccountID()) {
					setPermanentProperty(KEY_ACCOUNT_ID, id, false);
					changed = true;
				}
			} else if ("login_time_delta".equals(key)) {
				if (loginTimeDelta == -1) {
					loginTimeDelta = Utils.str2long(getExtraData("login_time_delta"), -1);
				}
			}
		}
		return changed;
	}
	
	private byte[] loadDataBlock(final int blockIndex) throws YourCraftException {
		// Index -1 fetches the server save. The payload is a length-prefixed block followed by
		// server properties, and a malformed reply becomes ERROR_SERVER_DATA.
		final DataInputStream dis = request(usersUrl, ACTION_GET_DATA, "&index=" + blockIndex, 2, 1);
		byte[] data = new byte[0];
		try {
			final int size = readCount(dis, 1);
			data = new byte[size];
			dis.readFully(data);
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		return data;
	}

	/**
	 * Needs internet access and initialization. The option string is chosen by the active
	 * localization's short name, and the network index picks one character: for option 101,
	 * network 2 finds 1 and returns property SSURL2. Any exception, including an index past the
	 * end, gives null.
	 */
	private final String getExternalNetworkUrl(final int network) {
		if (HCLib.isInternetEnabled()) {
			boolean preciseCheck = HCLib.isInit();
			try {
				if (preciseCheck) {
					final String option = Strings.getProperty("".equals(Strings.getLocalizationsShort()[Strings
							.getActiveLocalizationIndex()]) ? "SSLSTRU" : "");
					if (option != null && "1".equals(""
							+ option.charAt(network))) {
						return Strings.getProperty("SSURL" + network);
					}
				}
			} catch (final Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Reuses the cached token unless a refresh is forced or none is cached. A new token is the
	 * whole body returned by the session URL, with no error int, and it is cached under "sess".
	 */
	private String getSessionToken(final boolean forceForgetCached) throws Exception {
		String session = getExtraData("sess");
		if (forceForgetCached || session == null) {
			clearSession();
			session = new String(executeRequest(sessionUrl, null, null, 2, null));
			putProperty("sess", session);
		}
		return session;
	}
	
	/**
	 * Registration request: trimmed email and phone are sent only when non-empty, local
	 * achievements go along, and mode 0 sends the plain password. The session is established
	 * before the trailing properties are read.
	 */
	void sendAccountDetails(final String session) throws YourCraftException {
		final String strEmail = getPermanentProperty(KEY_EMAIL);
		String email = strEmail == null ? null : strEmail.trim();
		final String strPhone = getPermanentProperty(KEY_PHONE);
		String phone = strPhone == null ? null : strPhone.trim();

		String params = (email == null || email.length() <= 0) ? "" : "&email=" + email;
		params += (phone == null || phone.length() <= 0) ? "" : "&phone=" + phone;
		final byte[] achievements = getAchievements();
		if (achievements != null && achievements.length > 0) {
			params += "&achievements=" + Utils.urlEncode(new String(Utils.Base64Coder.encode(achievements)));
		}
		final DataInputStream dis = sendRequest(usersUrl, ACTION_REGISTER, params, 0, session);
		onSessionEstablished();
		readServerProperties(dis);
	}

	
	private final String getShareUrlTemplate(final int network) {
		if (!HCLib.isInternetEnabled() || !HCLib.isInit()) {
			return null;
		}
		try {
			for (int i = 0; i < externalShareUrls.length; i++) {
				// An unparsable first column defaults to -999, which matches no network index.
				if (Utils.str2int(externalShareUrls[i][0], -999) == network) {
					return externalShareUrls[i][1];
				}
			}
		} catch (final Exception e) {
		}
		return null;
	}
	
	/**
	 * Loops until valid input is entered or the form is cancelled, which returns false. The typed
	 * login and password are stored before validation, so the next form opens with them prefilled.
	 * The indices 0 to 4 follow the field order in buildCredentialInputs.
	 */
	private boolean promptCredentials(final boolean skipPasswordValidation) {
		synchronized (reserveLock) {
			try {
				Utils.setInputBlocked(true);
				while (true) {
					if (loginRestricted && !presetCredentials) {
						final String title = Strings.getLocalizedProperty(Strings.TXT_YOURCRAFT);
						final String text = Strings.getLocalizedProperty(Strings.TXT_LOGIN_RESTRICTIONS);
						final String btnText = Strings.getLocalizedProperty(Strings.TXT_OK);
						Utils.showMessage(title, text, btnText);
					}
					loginRestricted = false;
					final TextInput[] response = buildCredentialInputs(registering, skipPasswordValidation);
					if (response == null) {
						return false;
					} else {
						synchronized (YourCraftProfile.credentialsLock) {
							setPermanentProperty(KEY_LOGIN, response[0].text, false);
							setPermanentProperty(KEY_PASSWORD, response[1].text, false);
						}
						// Login mode needs only a non-empty login and password; an empty field
						// sets loginRestricted and the form shows again.
						if (!registering) {
							final String login = getYourCraftLogin();
							final String pass1 = getPermanentProperty(KEY_PASSWORD);
							final boolean filled = login != null
									&& login.length() != 0 && pass1 != null
									&& pass1.length() != 0;
							if (filled) {
								return true;
							} else {
								loginRestricted = true;
							}
						} else {
							final String strEmail = response[3].text;
							final String email = strEmail == null ? null : strEmail.trim();
							final String strPhone = response[4].text;
							final String phone = strPhone == null ? null : strPhone.trim();
							setPermanentProperty(KEY_EMAIL, email, false);
							setPermanentProperty(KEY_PHONE, phone, false);
							// Registration also checks the login and password validators (null
							// means valid) and requires the confirmation to match. A mismatch
							// shows a notice and loops without setting loginRestricted.
							final boolean goodLogin = TextValidator.getTextValidator(TextValidator.VALIDATOR_YOURCRAFT_LOGIN, true).validate(getYourCraftLogin()) == null;
							final boolean goodPassword = TextValidator.getTextValidator(TextValidator.VALIDATOR_YOURCRAFT_PASSWORD, true)
									.validate(getPermanentProperty(KEY_PASSWORD)) == null;
							final boolean conditionsMet = goodLogin && goodPassword;
							if (!conditionsMet) {
								loginRestricted = true;
							} else {
								if (!response[1].text.equals(response[2].text)) {
									final String notice = Strings.getLocalizedProperty(Strings.TXT_PASSWORDS_DIFFER);
									final String button = Strings.getLocalizedProperty(Strings.TXT_OK);
									Utils.showMessage(null, notice, button);
								} else {
									return true;
								}
							}
						}
					}
				}
			} finally {
				Utils.setInputBlocked(false);
			}
		}
	}
	
	/**
	 * The parameter registering shadows the field. The name field cannot be edited when a
	 * logged-in user is not skipping limits, or in MODE_STRANGE. Registration adds the
	 * confirmation, email and phone fields, in that order.
	 */
	private final TextInput[] buildCredentialInputs(final boolean registering, final boolean skipPasswordLimit) {
		final String title = Strings.getLocalizedProperty(registering ? Strings.TXT_REGISTRATION : Strings.TXT_AUTHORIZATION);
		final boolean isLocked = isLoggedIn() && !skipPasswordLimit || mode == MODE_STRANGE;
		final Vector list = new Vector();
		final TextValidator typeLogin = TextValidator.getTextValidator(registering ? TextValidator.VALIDATOR_YOURCRAFT_LOGIN : TextValidator.VALIDATOR_EMPTY, true);
		list.addElement(new TextInput(Strings.getLocalizedProperty(Strings.TXT_NAME) + "*", getYourCraftLogin(), !isLocked, false, null, typeLogin, 24));
		final TextValidator typePassword = TextValidator.getTextValidator(registering ? TextValidator.VALIDATOR_YOURCRAFT_PASSWORD : TextValidator.VALIDATOR_EMPTY, true);
		list.addElement(new TextInput(Strings.getLocalizedProperty(Strings.TXT_PASS1) + "*", getPermanentProperty(KEY_PASSWORD), true, true, null, typePassword, 50));
		final boolean validationEmail = false;
		if (registering) {
			list.addElement(new TextInput(Strings.getLocalizedProperty(Strings.TXT_PASS2) + "*", "", true, true, null, TextValidator.getTextValidator(TextValidator.VALIDATOR_YOURCRAFT_PASSWORD, true), 50));
			list.addElement(new TextInput(Strings.getLocalizedProperty(Strings.TXT_EMAIL), getPermanentProperty(KEY_EMAIL), true, false, null, TextValidator.getTextValidator(TextValidator.VALIDATOR_EMAIL, validationEmail), 25));
			list.addElement(new TextInput(Strings.getLocalizedProperty(Strings.TXT_PHONE_NUMBER), getPermanentProperty(KEY_PHONE), true, false, null, TextValidator.getTextValidator(TextValidator.VALIDATOR_PHONE_NUMBER, false), 12));
		}
		final TextInput[] inputs = new TextInput[list.size()];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = (TextInput) list.elementAt(i);
		}
		final ResultHandler handler = new ResultHandler();
		HCLib.getGUI().showInputBox(new Label(title), null, inputs, new Button(Strings.getLocalizedProperty(Strings.TXT_OK), null, null, null), new Button(Strings.getLocalizedProperty(Strings.TXT_CANCEL), null, null, null), handler);
		return (TextInput[]) Utils.waitForResult(handler);
	}
	
	/**
	 * Error 7, for example, looks up the property named "7". If that is missing the message
	 * becomes the generic error text plus " 7".
	 */
	static final String getErrorMessage(final int error) {
		String message = null;
		if (error <= 0) {
			message = Strings.getProperty(Strings.TXT_SERVER_CONNECTION_FAILED);
		} else {
			message = Strings.getProperty("" + error);
		}
		if (message == null) {
			message = Strings.getProperty(Strings.TXT_ERROR) + " " + error;
		}
		return message;
	}
	
	/**
	 * @param desc
	 *            property value
	 * @return <code>null</code> if desc is blank, otherwise desc.
	 */
	private static final String nonBlankOrNull(final String desc) {
		// Null stays null and a whitespace-only string becomes null. Other strings are returned
		// untrimmed, so " a " stays " a ".
		return desc != null && desc.trim().length() == 0 ? null : desc;
	}

	/**
	 * Under sessionLock: reset, initialize the profile base, then load the configuration only when
	 * internet is enabled, so offline the profile stays disabled with no features.
	 */
	static final void packIds(final int extID, final int appID) {
		synchronized (sessionLock) {
			reset();
			ProfileBase.init(extID, appID);
			ProfileBase.getCommandListener().getCounters()[2].set(HCLib.fetchXInt(Utils.str2int(HCLib.getAppName(), 13), ((byte[][]) Strings.xInts)[3]));
			if (HCLib.isInternetEnabled()) {
				loadProperties();
			}
			MonetizationManager.resetProviders();
			
			debugFlag = Strings.getProperty("", false);
			
			if (debugFlag) {
				debugActive = true;
				Dispatcher.dispatch((byte) 1, null);
			}
		}
	}

	private String storeAccountCodeKey() {
		return KEY_BALANCE;
	}

	static final String getEncodedDeviceId() {
		final String str = Utils.getDeviceID();
		return Utils.urlEncode(str == null ? "" : str);
	}
	
	public static final byte getMode() {
		return mode;
	}
	
	private void checkError(int error) throws YourCraftException {
		if (error != 0) {
			throw new YourCraftException(error);
		}
	}

	private void storeAccountCode(final int balance) {
		// The mask makes the balance and the default value cancel out as described in
		// getStoredBalance.
		setPermanentProperty(storeAccountCodeKey(), 0xf75aca5a ^ balance, false);
	}
	
	public static final boolean isEnabled() {
		return enabled;
	}
	
	public static final boolean isFeatureSupported(final long featureId) {
		return (featureFlags & featureId) != 0;
	}
	
	public static final boolean isServerAccount() {
		return mode != MODE_HIDDEN;
	}
	
	static boolean isPresetAccount() {
		return presetCredentials;
	}

	static final void destroy() {
		reset();
		MonetizationManager.destroyAll();
	}
	
	protected void onAuthorizationFormResult(Object arg, final YourCraftException error) {
		// callback notification for authorizationFormAsync
	}

	protected void onAuthorized() {
		// callback notification
	}

	protected void onDeleteServerSaveResult(Object arg, final YourCraftException error) {
		// callback notification for deleteServerSaveAsync
	}


	protected void onDownloadContentResult(final byte[] data, Object arg, final YourCraftException error) {
		// callback notification for downloadContentAsync
	}
	
	protected void onGetAdDataResult(final byte[] data, Object arg, final YourCraftException error) {
		// callback notification for getAdDataAsync
	}

	protected void onGetPriceResult(final int price, Object arg, final YourCraftException error) {
		// callback notification for getPriceAsync
	}
	
	protected void onGetServerScoresResult(final String[][] table, Object arg, final YourCraftException error) {
		// callback notification for getServerScoresAsync
	}
	
	@Override
	protected void onGotProductsDetails(final ProductDetails[] details, final int result) {
	}


	protected void onIsServerSaveExistsResult(final boolean result, Object arg, final YourCraftException error) {
		// callback notification for isServerSaveExistsAsync
	}
	
	protected void onListContentResult(final String[] list, Object arg, final YourCraftException error) {
		// callback notification for listContentAsync
	}

	/**
	 * Reads subclass data after the properties and achievements; it must stay symmetric with
	 * onSaveToServer.
	 */
	protected void onLoadFromServer(final DataInputStreamEx dis, final int version) throws IOException {
		onLoad(dis, version);
	}
	
	protected void onLoadFromServerResult(final boolean result, Object arg, final YourCraftException error) {
		// callback notification for loadFromServerAsync
	}

	/**
	 * Does nothing before initialization or when the slot already holds a positive value.
	 * Otherwise it stores half of the delay, made non-negative: a delay of 10 stores 5. A missing
	 * or wrongly typed slot falls through to the write.
	 */
	protected void onOnlDefenceUp() {
		if (HCLib.isInit()) {
			try {
				if (((XInt) Strings.getRawProperty(new String(HCLib.slotKeys[4]))).get() > 0) {
					return;
				}
			} catch (final Exception e) {
			}
			Strings.setRawProperty(new String(HCLib.slotKeys[4]), XInt.of(Math.abs(HCLib.getDelay() >> 1))); 
		}
	}
	
	protected void onOpenContentResult(Object arg, final YourCraftException error) {
		// callback notification for openContentAsync
	}
	
	protected void onPasswordRecoveryResult(Object arg, final YourCraftException error) {
		// callback notification for passwordRecoveryAsync
	}
	
	/**
	 * Called by syncToServer with the profile loaded from the server
	 * @param profile 
	 */
	protected abstract void onProfileSynchronization(YourCraftProfile profile);
	
	protected abstract void onReceiveBonuses(Hashtable data);
	
	protected void onRefreshResult(Object arg, final YourCraftException error) {
		// callback notification for refreshAsync
	}


	/**
	 * Writes after the version, the properties and the achievements, so whatever is written here
	 * must be readable by onLoadFromServer in the same order.
	 */
	protected void onSaveToServer(final DataOutputStreamEx dos) throws IOException {
		onSave(dos);
	}
	
	protected void onSaveToServerResult(Object arg, final YourCraftException error) {
		// callback notification for saveToServerAsync
	}

	protected void onSubmitAdDataResult(Object arg, final YourCraftException error) {
		// callback notification for submitAdDataAsync
	}
	
	protected void onSubmitServerScoresResult(final int[] scores, Object arg, final YourCraftException error) {
		// callback notification for submitServerScoresAsync
	}
	
	protected void onSyncAchievementsResult(final byte[] achievements, Object arg, final YourCraftException error) {
		// callback notification for syncAchievementsAsync
	}

	protected void onSyncToServerResult(Object arg, final YourCraftException error) {
		// callback notification for syncToServerAsync
	}

	protected void onUploadContentResult(Object arg, final YourCraftException error) {
		// callback notification for uploadContentAsync
	}
	
	/**
	 * Clears only the enabled flag and the feature bits. URLs, mode and preset credentials keep
	 * their values until loadProperties runs again.
	 */
	public static final void reset() {
		featureFlags = 0;
		enabled = false;
	}

	/**
	 * Android only. It polls every 30 ms until the library has started, builds a profile with id
	 * -99 from the saved credentials and tries to open a session, dropping the logged-in flag on
	 * failure. It then waits for an active profile, giving up if the library is no longer
	 * initialized, before notifying. It shares the class lock with syncActiveProfile.
	 */
	static final synchronized void syncFromPendingProfile() {
		if (HCLib.getPlatform() != HCLib.PLATFORM_ANDROID) {
			return;
		}
		final String[] savedCredentials = LibBridge.loadCredentials();
		if (savedCredentials == null) {
			return;
		}
		while (!HCLib.wasStarted()) {
			Utils.sleep(30);
		}
		final YourCraftProfile profile = ProfileManager.createProfile();
		synchronized (credentialsLock) {
			profile.setProfileId(new String[] { "-99", "" });
			profile.setPermanentProperty(KEY_LOGIN, savedCredentials[0], false);
			profile.setPermanentProperty(KEY_PASSWORD, savedCredentials[1], false);
		}
		try {
			// A null source keeps onSessionEstablished from tracking this background login.
			profile.sessionSource = null;
			profile.setPermanentProperty(KEY_LOGGED_IN, true, false);
			profile.ensureSession(1);
		} catch (final Exception e) {
			profile.setPermanentProperty(KEY_LOGGED_IN, false, false);
		}
		while (ProfileManager.getActiveProfile() == null) {
			if (!HCLib.isInit()) {
				return;
			}
			Utils.sleep(30);
		}
		Utils.notifyListener(new ProfileLoginResultListener(savedCredentials), profile);
	}
	
	static final synchronized void syncActiveProfile() {
		if (HCLib.getPlatform() != HCLib.PLATFORM_ANDROID) {
			return;
		}
		final YourCraftProfile profile = ProfileManager.getActiveProfile();
		synchronized (sessionLock) {
			// Only an enabled, logged-in active profile without a started session is touched.
			// Failures are printed and never shown.
			if (profile != null && isEnabled() && profile.isLoggedIn() && !profile.sessionStarted) {
				try {
					profile.sessionSource = "session";
					profile.ensureSession(1);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	final String getSavedPassword() {
		return getPermanentProperty(KEY_PASSWORD);
	}

	/**
	 * Mode 2 returns null without any network call. Mode 1 also logs in, or registers when logged
	 * out, if no session has started, and throws if that still leaves none. Any other mode returns
	 * only the token.
	 */
	private final String ensureSession(final int sessionMode) throws Exception {
		String session;
		synchronized (sessionLock) {
			session = null;
			if (sessionMode != 2) {
				session = getSessionToken(false);
				if (session == null) {
					throw new Exception("nosses");
				}
			}
			if (sessionMode == 1 && !sessionStarted) {
				if (isLoggedIn()) {
					loginWithSession(session);
				} else {
					sendAccountDetails(session);
				}
				if (!sessionStarted) {
					throw new Exception("noausses");
				}
			}
		}
		return session;
	}

	/**
	 * Null unless online, initialized, ready, enabled by a property, an active profile exists and
	 * isDefUp is false. The query carries a CRC over app fields and the current time, then is
	 * Base64-encoded and appended to the base.
	 */
	private final String getSupportUrl() {
		if (!HCLib.isInternetEnabled() || !HCLib.isInit()
				|| !HCLib.wasReady() || !Strings.getProperty("", false)
				|| ProfileManager.getActiveProfile() == null || HCLib.isDefUp()) {
			return null;
		}
		String url = null;
		try {
			String base = Strings.getProperty("SPRTURL");
			if (base == null) {
				base = new String(SUPPORT_URL_BYTES);
			}
			String key = new String(HCLib.getAppName());
			final long time = System.currentTimeMillis();
			final long crc = Utils.CRC32.calculate(key + HCLib.getAppID() + HCLib.getAppLangID() + HCLib.getProviderID() + time + HCLib.getAppVersion());
			String query = "" + HCLib.getAppID() + "&lng=" + HCLib.getAppLangID()
			+ "" + HCLib.getProviderID() + "&port=" + crc + "" + time + ""
			+ HCLib.getAppVersion();
			query = Utils.Base64Coder.encodeString(query);
			url = base + query;
		} catch (final Exception e) {
		}
		return url;
	}

	final Object processRequest(final int key, final Object args, final Object arg2) {
		// The cast fails for Integer or String arguments, leaving params null; the cases that use
		// params receive arrays.
		Object[] params = null;
		try {
			params = (Object[]) args;
		} catch (final Exception e) {
		}
		Object returns = null;
		YourCraftException error = null;
		// A YourCraftException becomes a null result passed to dispatchResult. Any other exception
		// escapes before dispatchResult, so no hook is called for it.
		try {
			switch(key) {
			case  1:
				authorizationForm();
				break;
			case  2:
				deleteServerSave();
				break;
			case  3:
				final Integer arg3 = (Integer) args;
				returns = downloadContent(arg3.intValue());
				break;
			case  5:
				final int index = ((Integer) args).intValue();
				returns = loadDataBlock(index);
				break;
			case  6:
				refresh();
				break;
			case  7:
				final int contentId = ((Integer) args).intValue();
				returns = new Integer(getPrice(contentId));
				break;
			case  9:
				returns = getServerScores((String) params[0],
						(Integer) params[1], (Integer) params[2],
						(Integer) params[3], (Integer) params[4]);
				break;
			case  10:
				returns = new Boolean(isServerSaveExists());
				break;
			case  11:
				returns = listContent((String) params[0], (String) params[1],
						(Integer) params[2], (Integer) params[3]);
				break;
			case  12:
				returns = new Boolean(loadFromServer());
				break;
			case  13:
				openContent(((Integer) params[0]).intValue(),
						((Integer) params[1]).intValue());
				break;
			case  14:
				passwordRecovery();
				break;
			case  16:
				saveToServer();
				break;
			case  21:
				syncToServer();
				break;
			case  17:
				sendData((byte[]) params[0], ((Integer) params[1]).intValue());
				break;
			case  19:
				returns = submitServerScores((String) args);
				break;
			case  20:
				returns = syncAchievements();
				break;
			case  22:
				uploadContent((String) params[0], (String) params[1],
						(byte[]) params[2]);
				break;
			default:
				throw new IllegalArgumentException(new String(new byte[] {}) + key);
			}
		} catch (final YourCraftException e) {
			error = e;
			returns = null;
		}
		dispatchResult(key, returns, arg2, error);
		return returns;
	}

	/**
	 * Android and bit 1024 are required. A blank code opens an input (max 14 characters) that
	 * loops until at least 12 are typed; cancel throws ERROR_USER_CANCELED. Activation then shows
	 * dialogs and progress.
	 */
	final void enterPromoCode(final String code) throws YourCraftException {
		if (HCLib.getPlatform() != HCLib.PLATFORM_ANDROID || !isFeatureSupported(1024L)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		String text = code != null ? code.trim() : code;
		if (text == null || text.length() == 0) {
			final String title = Strings.getProperty(Strings.TXT_PROMOCODE);
			while (true) {
				final String str = Utils.showTextInput(title, null, null, text == null ? "" : text, 14, Strings.getProperty(Strings.TXT_OK), Strings.getProperty(Strings.TXT_CANCEL));
				if (str == null) {
					checkError(ERROR_USER_CANCELED);
				}
				text = str.trim();
				if (text.length() >= 12) {
					break;
				}
				String message = Strings.getProperty(Strings.TXT_PROMOCODE_LENGTH);
				message = Utils.stringReplace(message, "[min]", "12");
				message = Utils.stringReplace(message, "[max]", "14");
				Utils.showMessage(title, message, Strings.getProperty(Strings.TXT_OK));
			}
		}
		activatePromoCode(text, false, false, false);
	}
	
	/**
	 * Returns true when the block flag is already set, or when the check reports
	 * ERROR_PROMOCODE_ACTIVATED_OR_EXPIRED, which also persists the block. A check that succeeds
	 * leaves the result false, and its bonuses reach the listener inside activatePromoCode.
	 */
	final boolean checkPromoCode(final boolean quiet, final boolean direct) {
		boolean result = false;
		if (HCLib.getGlobalProperty(globalPropBlockKey, false)) {
			result = true;
		} else {
			String response = null;
			try {
				response = getPromoCode(quiet, direct);
			} catch (final Exception e) {
			}
			if (response != null) {
				try {
					activatePromoCode(response, true, quiet, direct);
				} catch (final YourCraftException e) {
					if (e.getError() == ERROR_PROMOCODE_ACTIVATED_OR_EXPIRED) {
						result = true;
						HCLib.setGlobalProperty(globalPropBlockKey, true);
						HCLib.saveGlobalProperties();
					} else {
						result = false;
					}
				} catch (final Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean addAchievement(final int id) {
		synchronized (profileLock) {
			final boolean result = super.addAchievement(id);
			if (result) {
				setPermanentProperty("", false, false);
			}
			return result;
		}
	}
	
	@Override
	public byte[] addAchievements(final byte[] achievements) {
		synchronized (profileLock) {
			boolean changed = true;
			if (achievements != null) {
				try {
					final byte[] current = getAchievements();
					for (int i = 0; i < current.length && i < achievements.length; i++) {
						if (current[i] != achievements[i]) {
							throw new Exception();
						}
					}
					changed = false;
				} catch (final Exception e) {
				}
			}
			if (changed) {
				setPermanentProperty("", false, false);
			}
			final byte[] res = super.addAchievements(achievements);
			return res;
		}
	}
	
	/**
	 * Increases balance in local scope; does nothing for server accounts.
	 * 
	 * @param credits
	 * @return account balance after increment
	 */
	public int addLocalCredits(final int credits) {
		// Server accounts are left untouched. For local ones the new balance is clamped at 0: a
		// balance of 3 plus -5 credits stores 0, and the profile is saved.
		if (!isServerAccount()) {
			int newBalance = getBalance() + credits;
			if (newBalance < 0) {
				newBalance = 0;
			}
			putProperty("account", "" + newBalance);
			save();
		}
		return getBalance();
	}

    /**
     * A logged-in user may reopen the form only with FEATURE_EDIT_PASSWORD. The null URL with
     * ACTION_AUTHORIZE makes requestQuiet run authorize and set up the session without any data
     * request.
     */
    public void authorizationForm() throws YourCraftException {
    	if (isLoggedIn() && !isFeatureSupported(FEATURE_EDIT_PASSWORD)) {
    		checkError(ERROR_NOT_PERMITTED);
     	}
    	request(null, ACTION_AUTHORIZE, null, 2, 1);
    }
	
	public void authorizationFormAsync(final Object result) {
		runAsync(1, null, result);
	}

	/**
	 * Returns the cached global code when present. Otherwise it requests a pair_generate; a reply
	 * of one character or less means no code and is not cached, while a longer reply is stored
	 * globally and saved.
	 */
	final String getPromoCode(final boolean quiet, final boolean direct) throws YourCraftException {
		String code = HCLib.getGlobalProperty(globalPropKey);
		if (code == null) {
			String data = null;
			final long timeStamp = System.currentTimeMillis() ^ Utils.getRandomInt(111111, 999999);
			final String deviceId = getEncodedDeviceId();
			final String md5 = Utils.MD5(timeStamp + deviceId + HCLib.getAppID() * 2 + HCLib.getProductID() * 3 + HCLib.getPortID() * 5);
			String params = "&subaction=pair_generate";
			params += "&timestamp=" + timeStamp;
			params += new String(new byte[] {}) + md5;
			params += "&device_id=" + deviceId;
			
			final int priority = direct ? 2 : 1;
			DataInputStream dis = null;
			if (quiet) {
				dis = requestQuiet(usersUrl, ACTION_PROMOCODE, params, 2, 2, priority);
			} else {
				dis = request(usersUrl, ACTION_PROMOCODE, params, 2, 2, priority);
			}
		
			try {
				data = dis.readUTF();
				readServerProperties(dis);
			} catch (final Exception e) {
				checkError(ERROR_SERVER_DATA);
			} finally {
				Utils.closeInputStream(dis);
			}
			if (data == null || data.length() <= 1) {
				code = null;
			} else {
				code = data;
				HCLib.setGlobalProperty(globalPropKey, code);
				HCLib.saveGlobalProperties();
			}
		}
		return code;
	}

	/**
	 * Under sessionLock so it cannot interleave with a load or save. An empty block is sent at
	 * index -1, and the cached flag is cleared before the call and set afterwards.
	 */
	public final void deleteServerSave() throws YourCraftException {
		synchronized (sessionLock) {
			putProperty("", null);
			sendData((byte[]) null, -1);
			putProperty("", "0");
		}
	}
	
	public final void deleteServerSaveAsync(final Object result) {
		runAsync(2, null, result);
	}

	/**
	 * The payload is a length-prefixed block followed by server properties; a malformed reply
	 * becomes ERROR_SERVER_DATA.
	 */
	public byte[] downloadContent(final int contentId) throws YourCraftException {
		if (!isFeatureSupported(FEATURE_UGC_DOWNLOAD)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		final DataInputStream dis = request(contentUrl, ACTION_DOWNLOAD_CONTENT, "" + contentId, 2, 1);
		byte[] contentData = null;
		try {
			final int size = readCount(dis, 1);
			contentData = new byte[size];
			dis.readFully(contentData);
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		return contentData;
	}

	public void downloadContentAsync(final int contentId, final Object result) {
		runAsync(3, new Integer(contentId), result);
	}

	public int getAccountID() {
		// A logged-out profile reports -1 whatever id is stored.
		return isLoggedIn() ? getPermanentProperty(KEY_ACCOUNT_ID, -1) : -1;
	}

	public byte[] getAdData(final int index) throws YourCraftException {
		// Negative indices are refused because index -1 belongs to the server save.
		if (index < 0) {
			throw new IllegalArgumentException("index " + index);
		}
		return loadDataBlock(index);
	}
	
	public void getAdDataAsync(final int blockIndex, final Object result) {
		if (blockIndex < 0) {
			throw new IllegalArgumentException("index " + blockIndex);
		}
		runAsync(5, new Integer(blockIndex), result);
	}

	public int getBalance() {
		return isLoggedIn() ? getStoredBalance() : 0;
	}
	
	public final String getEmail() {
		return getPermanentProperty(KEY_EMAIL);
	}

	public long getLoginTimeDelta() {
		return loginTimeDelta;
	}
	
	/**
	 * Hook for subclasses. Its text is appended only to usersUrl requests, and null is treated as
	 * empty.
	 */
	protected String getOnlDefParams() {
		return "";
	}

	public final String getPhone() {
		return getPermanentProperty(KEY_PHONE);
	}

	public int getPrice(final int contentId) throws YourCraftException {
		// Failures of the request itself still throw; only a missing or unparsable price becomes
		// 0.
		final DataInputStream dis = request(usersUrl, ACTION_GET_PRICE, "" + contentId, 2, 1);
		readServerProperties(dis);
		int price = 0;
		// the price comes back as a server property
		try {
			price = Integer.parseInt(getExtraData("price"));
		} catch (final Exception e) {
		}
		return price;
	}

	public void getPriceAsync(final int contentId, final Object result) {
		runAsync(7, new Integer(contentId), result);
	}
    
	/**
	 * Each row is a UTF string. Escaped pipes are turned into plain ones, then the row is split on
	 * '|', and the first four parts are kept. A row with fewer parts becomes ERROR_SERVER_DATA.
	 * The count uses unit 2 because each UTF string needs a 2-byte length.
	 */
	public String[][] getServerScores(final String table, final int topOffset,
			final int topCount, final int aboveCount, final int belowCount) throws YourCraftException {
		if (!isFeatureSupported(FEATURE_SERVER_SCORES)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		final int recordId = getPermanentProperty("" + table, 0);
		final String subParams = "&table_id=" + table + "&top_offset=" + topOffset + "&top_count="
				+ topCount
				+ (recordId > 0 ? "&record_id=" + recordId : "") + "&above_count="
				+ aboveCount + "&below_count=" + belowCount;
		// With the account system enabled this needs a login (priority 1); otherwise it runs
		// anonymously (priority 2).
		final DataInputStream dis = request(usersUrl, ACTION_GET_SCORES, subParams, 2, isEnabled() ? 1 : 2);
		String[][] array = null;
		try {
			final int size = readCount(dis, 2);
			array = new String[size][];
			for (int i = 0; i < size; i++) {
				final String score = dis.readUTF();
				final String[] components = Utils.splitString(Utils.stringReplace(score, "\\|", "|"), '|');
				if (components.length >= 4) {
					array[i] = new String[4];
					for (int j = 0; j < 4; j++) {
						array[i][j] = components[j];
					}
				} else {
					checkError(ERROR_SERVER_DATA);
				}
			}
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		return array;
	}
	
	public void getServerScoresAsync(final String tableId, final int topOffset, final int topCount, final int aboveCount, final int belowCount, final Object result) {
		runAsync(9, new Object[] { tableId, new Integer(topOffset), new Integer(topCount), new Integer(aboveCount), new Integer(belowCount) }, result);
	}
	
	public final String getYourCraftLogin() {
		synchronized (credentialsLock) {
			return getPermanentProperty(KEY_LOGIN);
		}
	}

	public boolean isAchievementsSynchronized() {
		return getPermanentProperty("", false);
	}
	
	public final boolean isDiscussionURLAvailable() {
		return getDiscussionUrl() != null;
	}
	
	public final boolean isExternalNetworkShareURLAvailable(final int network) {
		return isExternalNetworkURLAvailable(network) && getShareUrlTemplate(network) != null;
	}
	
	public final boolean isExternalNetworkURLAvailable(final int network) {
		return getExternalNetworkUrl(network) != null;
	}
	
	public final boolean isLoggedIn() {
		return getPermanentProperty(KEY_LOGGED_IN, false);
	}
	
	public final boolean isMoreGamesURLAvailable() {
		return getMoreGamesUrl() != null;
	}
	
	public final boolean isProfileURLAvailable() {
		return getProfileUrl() != null;
	}
	
	public boolean isScoreSubmitted(final String tableId) {
		return getPermanentProperty("" + tableId, false);
	}
	
	public final boolean isScoresURLAvailable() {
		return getScoresUrl(null, 0, 0, 0, 0) != null;
	}
	
	/**
	 * The cached flag -1 means unknown: block -1 is fetched, and at least 4 bytes (room for the
	 * version int) counts as a save. The answer is then cached, so later calls skip the network.
	 */
	public final boolean isServerSaveExists() throws YourCraftException {
		synchronized (sessionLock) {
			boolean saveExists = false;
			int flag = Utils.str2int(getExtraData(""), -1);
			if (flag == -1) {
				final byte[] data = loadDataBlock(-1);
				saveExists = data != null && data.length >= 4;
				putProperty("", saveExists ? "1" : "0");
			} else {
				saveExists = flag == 1;
			}
			return saveExists;
		}
	}
	
	public final void isServerSaveExistsAsync(final Object result) {
		runAsync(10, null, result);
	}
	
	public final boolean isSupportURLAvailable() {
		return getSupportUrl() != null;
	}

	public String[] listContent(final String fields, final String order, final int offset, final int pageSize)
			throws YourCraftException {
		if (!isFeatureSupported(FEATURE_UGC_DOWNLOAD) && !isFeatureSupported(FEATURE_UGC_UPLOAD)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		// A page size of 0 omits the offset and count, so the whole list is requested.
		final String params = "&fields=" + Utils.urlEncode(fields) + "&sort=" + order
				+ (pageSize == 0 ? "" : "&offset=" + offset + "&count=" + pageSize);
		final DataInputStream dis = request(contentUrl, ACTION_LIST_CONTENT, params, 2, 1);
		String[] result = null;
		try {
			result = new String[readCount(dis, 2)];
			for (int i = 0; i < result.length; i++) {
				result[i] = dis.readUTF();
			}
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		return result;
	}

	public void listContentAsync(final String fields, final String order, final int offset, final int pageSize, final Object result) {
		runAsync(11, new Object[] { fields, order, new Integer(offset), new Integer(pageSize) }, result);
	}

	/**
	 * Expects the layout saveToServer writes: a version int, the properties, a length-prefixed
	 * achievement array, then subclass data. A version newer than ProfileBase.version or any parse
	 * failure returns false without an error; network failures in loadDataBlock still throw.
	 */
	public final boolean loadFromServer() throws YourCraftException {
		boolean result = false;
		synchronized (sessionLock) {
			final byte[] data = loadDataBlock(-1);
			if (data != null && data.length >= 4) {
				synchronized (profileLock) {
					try {
						final ByteArrayInputStream bais = new ByteArrayInputStream(data);
						final DataInputStreamEx dis = new DataInputStreamEx(bais);
						final int version = dis.readInt();
						if (version <= ProfileBase.version) {
							readProperties(dis);
							final int achLength = dis.readInt();
							// The length is checked against the whole block before allocating, so
							// a corrupt length cannot allocate more than the data received.
							if (achLength < 0 || achLength > data.length) {
								throw new IOException("size " + achLength);
							}
							final byte[] ach = new byte[achLength];
							dis.readFully(ach);
							addAchievements(ach);
							onLoadFromServer(dis, version);
							Utils.closeInputStream(dis);
							result = true;
						}
					} catch (final Exception e) {
					}
				}
			}
		}
		return result;
	}

	public final void loadFromServerAsync(final Object result) {
		runAsync(12, null, result);
	}
	
	void showWelcomeBack() {
		// Locks on a shared string constant and uses the static flag, so only one thread ever
		// shows the greeting.
		synchronized (Strings.TXT_WELCOME_BACK) {
			if (!welcomeShown && Strings.isLocalizationReady() && isLoggedIn() && getYourCraftLogin() != null && Strings.getProperty("lib.say_hello", true)) {
				welcomeShown = true;
				final String message = Strings.getProperty(Strings.TXT_WELCOME_BACK);
				Utils.showShortMessage(Utils.stringReplace(message, "", getYourCraftLogin()), true);
			}
		}
	}

	public void openContent(final int type, final int profileId) throws YourCraftException {
		final byte[] operation = type == CONT_TYPE_LEVEL ? ACTION_OPEN_LEVEL : ACTION_OPEN_LIFE;
		// Only level content adds level_id; for a life the profileId argument is not sent.
		final String params = "" + type + (type == CONT_TYPE_LEVEL ? "&level_id=" + profileId : "");
		readServerProperties(request(usersUrl, operation, params, 2, 1));
	}

	public void openContentAsync(final int type, final int profileId, final Object result) {
		runAsync(13, new Object[] { new Integer(type), new Integer(profileId) }, result);
	}

	public final void openDiscussionURL() {
		final String url = getDiscussionUrl();
		if (url != null) {
			Utils.track("discussion");
			Utils.openBrowser(url);
		}
	}
	
	public final void openExternalNetworkURL(final int network) {
		final String url = getExternalNetworkUrl(network);
		if (url != null) {
			Utils.track("", "" + network);
			Utils.openBrowser(url);
		}
	}
	
	public final void openMoreGamesURL() {
		final String url = getMoreGamesUrl();
		if (url != null) {
			Utils.track("more_games");
			Utils.openBrowser(url);
		}
	}
	
	public final void openProfileURL() {
		final String url = getProfileUrl();
		if (url != null) {
			Utils.openBrowser(url);
		}
	}
	
	public final void openScoresURL(final String table, final int topOffset, final int topCount, final int aboveCount, final int belowCount) {
		final String url = getScoresUrl(table, topOffset, topCount, aboveCount, belowCount);
		if (url != null) {
			Utils.openBrowser(url);
		}
	}
	
	public final void openSupportURL() {
		final String url = getSupportUrl();
		if (url != null) {
			Utils.openBrowser(url);
		}
	}

	/**
	 * Runs as priority 2, so it works while logged out. The typed login reaches the server through
	 * recoveryLogin in executeRequest.
	 */
	public void passwordRecovery() throws YourCraftException {
		if (askRecoveryLogin()) {
			readServerProperties(request(usersUrl, ACTION_PASSWORD_RECOVERY, null, 2, 2));
		} else {
			checkError(ERROR_USER_CANCELED);
		}
	}

	public void passwordRecoveryAsync(final Object result) {
		runAsync(14, null, result);
	}
	
	/**
	 * Synchronized on the instance, so onAuthorized runs at most once per profile even with
	 * concurrent callers.
	 */
	final synchronized void notifyAuthorized() {
		if (!authorizedNotified) {
			authorizedNotified = true;
			onAuthorized();
		}
	}

	public void refresh() throws YourCraftException {
		final DataInputStream dis = request(usersUrl, REFRESH_ACTION, null, 2, 1);
		try {
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
	}
	
	public void refreshAsync(final Object result) {
		runAsync(6, null, result);
	}
	
	final String getProductProviders() {
		if (moreGamesUrl == null || moreGamesUrl.length() == 0) {
			return null;
		}
		return expandUrl(moreGamesUrl);
	}

	/**
	 * Serializes under profileLock, then uploads under sessionLock alone, so the upload does not
	 * hold profileLock. Any serialization failure leaves data null and throws ERROR_CLIENT_DATA
	 * before anything is sent.
	 */
	public final void saveToServer() throws YourCraftException {
		synchronized (sessionLock) {
			byte[] data = null;
			synchronized (profileLock) {
				try {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					final DataOutputStreamEx dos = new DataOutputStreamEx(baos);
					dos.writeInt(ProfileBase.version);
					writeProperties(dos, true);
					final byte[] achievements = getAchievements();
					dos.writeInt(achievements.length);
					dos.write(achievements);
					onSaveToServer(dos);
					Utils.closeOutputStream(dos);
					data = baos.toByteArray();
				} catch (Exception e) {
				}
			}
			if (data != null) {
				sendData(data, -1);
				putProperty("", "1");
			} else {
				checkError(ERROR_CLIENT_DATA);
			}
		}
	}

	public final void saveToServerAsync(final Object result) {
		runAsync(16, null, result);
	}
	
	@Override
	public void setScore(final String tableId, final int score) {
		synchronized (profileLock) {
			// A changed score clears the table's submitted flag, so submitPendingScores sends it
			// again on the next sync.
			if (getScore(tableId) != score) {
				setPermanentProperty("" + tableId, false, false);
			}
			super.setScore(tableId, score);
		}
	}
	
	public final void shareURLToExternalNetwork(final int network, final String message) {
		shareURLToExternalNetwork(network, message, null);
	}

	public final void shareURLToExternalNetwork(final int network, final String message, final String withEvent) {
		// Needs both a network URL and a share template; if either is missing, nothing happens.
		if (isExternalNetworkURLAvailable(network)) {
			final String template = getShareUrlTemplate(network);
			if (template != null) {
				String url = Utils.stringReplace(template,
						"[URL]", Utils.urlEncode("" + message));
				Utils.track("share", "" + network + "," + (withEvent == null ? "unknown" : withEvent));
				Utils.openBrowser(url);
			}
		}
	}

	public void submitAdData(final byte[] data, final int blockIndex) throws YourCraftException {
		if (blockIndex < 0) {
			throw new IllegalArgumentException("index " + blockIndex);
		}
		sendData(data, blockIndex);
	}
	
	public void submitAdDataAsync(final byte[] data, final int blockIndex, final Object result) {
		if (blockIndex < 0) {
			throw new IllegalArgumentException("index " + blockIndex);
		}
		runAsync(17, new Object[] { data, new Integer(blockIndex) }, result);
	}
    
	public int[] submitServerScores(final String tableId) throws YourCraftException {
		if (!isFeatureSupported(FEATURE_SERVER_SCORES)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		// When enabled, the form repeats until login succeeds; cancelling throws out of the loop.
		if (isEnabled()) {
			while (!isLoggedIn()) {
				authorizationForm();
			}
		}
		byte[] data = null;
		try {
			final String name = isLoggedIn() ? getYourCraftLogin() : getProfileName();
			final int recordId = getPermanentProperty("" + tableId, 0);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			// The payload is a format int 4, the app id, table, name, score, stored record id and
			// a CRC checksum over those values, Base64-encoded into the query.
			dos.writeInt(4);
			dos.writeInt(HCLib.getAppID());
			dos.writeUTF(tableId);
			dos.writeUTF(name);
			dos.writeInt(getScore(tableId));
			dos.writeInt(recordId);
			dos.writeUTF(Utils.CRC32.checksum(Utils.string2UtfBytes(tableId + HCLib.getAppID() + name + getScore(tableId) + recordId, false)));
			dos.close();
			data = baos.toByteArray();
		} catch (final Exception e) {
			checkError(1980);
		}
		final DataInputStream dis = request(usersUrl, ACTION_SUBMIT_SCORES, "" 
				+ Utils.urlEncode(new String(Utils.Base64Coder.encode(data))), 2, isEnabled() ? 1 : 2);
		int[] result = null;
		try {
			// The reply is four '|'-separated ints, and a positive first value is kept as the
			// record id. A reply of 15|3|120|1, for example, stores 15 for the table.
			final String str = dis.readUTF();
			final String[] components = Utils.splitString(str, '|');
			if (components.length >= 4) {
				result = new int[4];
				for (int i = 0; i < 4; i++) {
					result[i] = Integer.parseInt(components[i]);
				}
				if (result[0] > 0) {
					setPermanentProperty("" + tableId, result[0], false);
					save();
				}
			} else {
				checkError(ERROR_SERVER_DATA);
			}
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		if (result != null) {
			setPermanentProperty("" + tableId, true, false);
		}
		Utils.track(new String(new byte[] {}));
		return result;
	}

	public void submitServerScoresAsync(final String tableId, final Object result) {
		runAsync(19, tableId, result);
	}
	
	/**
	 * Sends local achievements, merges the server's reply through addAchievements, marks the
	 * achievements synchronized and returns the merged array.
	 */
	public byte[] syncAchievements() throws YourCraftException {
		if (!isFeatureSupported(FEATURE_SERVER_ACHIEVEMENTS)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		final byte[] achievements = getAchievements();
		final DataInputStream dis = request(usersUrl, ACTION_SYNC_ACHIEVEMENTS, "&achievements=" + Utils.urlEncode(new String(Utils.Base64Coder.encode(achievements))),
				2, 1);
		try {
			final byte[] ach = new byte[readCount(dis, 1)];
			for (int i = 0; i < ach.length; i++) {
				ach[i] = (byte) (dis.read() & 0xff);
			}
			addAchievements(ach);
			readServerProperties(dis);
		} catch (final Exception e) {
			checkError(ERROR_SERVER_DATA);
		}
		setPermanentProperty("", true, false);
		Utils.track(new String(new byte[] {}));
		return getAchievements();
	}
	
	public void syncAchievementsAsync(final Object result) {
		runAsync(20, null, result);
	}

	/**
	 * Loops the form until logged in. A copy of this profile loads the server save, and if it
	 * loads, achievements are merged and onProfileSynchronization runs. The local state is then
	 * uploaded, and achievement and score sync run last as best-effort steps whose failures are
	 * ignored.
	 */
	public final void syncToServer() throws YourCraftException {
		while (!isLoggedIn()) {
			authorizationForm();
		}
		synchronized (sessionLock) {
			YourCraftProfile profile = null;
			synchronized (YourCraftProfile.profileLock) {
				save();
				profile = ProfileManager.createProfile();
				profile.setProfileId(getProfileId());
				profile.copyPropertiesFrom(this);
				// The copy shares the started-session state, so it reuses this profile's session
				// instead of logging in again.
				if (sessionStarted) {
					profile.sessionStarted = true;
				}
			}
			final boolean loaded = profile.loadFromServer();
			if (loaded) {
				addAchievements(profile.getAchievements());
				synchronized (YourCraftProfile.profileLock) {
					onProfileSynchronization(profile);
					save();
				}
			}
			Utils.sleep(100);
			saveToServer();
			try {
				if (isFeatureSupported(FEATURE_SERVER_ACHIEVEMENTS) && !isAchievementsSynchronized()) {
					syncAchievements();
					save();
				}
				if (isFeatureSupported(FEATURE_SERVER_SCORES)) {
					submitPendingScores();
				}
			} catch (final Exception e) {
			}
			Utils.track(new String(new byte[] {}));
		}
	}
	
	public final void syncToServerAsync(final Object result) {
		runAsync(21, null, result);		
	}

	final String getMoreGamesBaseUrl() {
		if (moreGamesDefUrl == null || moreGamesDefUrl.length() == 0) {
			return null;
		}
		return expandUrl(moreGamesDefUrl);
	}

	public void uploadContent(final String name, final String description, final byte[] data) throws YourCraftException {
		if (!isFeatureSupported(FEATURE_UGC_UPLOAD)) {
			checkError(ERROR_NOT_PERMITTED);
		}
		// Name and description are URL-encoded and the data is Base64-encoded before URL encoding;
		// a disabled upload feature throws before any request.
		final String params = "&name=" + Utils.urlEncode(name) + "&description=" + Utils.urlEncode(description)
				+ "&data=" + Utils.urlEncode(new String(Utils.Base64Coder.encode(data)));
		readServerProperties(request(usersUrl, ACTION_UPLOAD_CONTENT, params, 2, 1));
	}
	
	public void uploadContentAsync(final String name, final String description, final byte[] data, final Object result) {
		runAsync(22, new Object[] { name, description, data }, result);
	}

	/**
	 * A simple holder whose package-private fields are read through the two getters; both are null
	 * until set.
	 */
	public static class PromotionInfo {

		String text = null;
		Image image = null;

		PromotionInfo() {
		}

		public Image getImage() {
			return image;
		}

		public String getText() {
			return text;
		}
	}
}
