/*
 * Static store for app properties and localized strings, all kept in one shared Hashtable. init
 * fills it in a fixed order: a bundled encrypted resource, an optional props file, decoded
 * application-property pairs, saved server strings, and finally product settings, which build the
 * localization table and pick a language. activateLocalization loads the strings for one
 * localization and reads localizations[0], so it needs init to have run first. Loading runs under
 * the properties lock, and cycling through localizations takes the localizations lock before it.
 */
package com.jalrorel.sdk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Strings {
	/**
	 * Passing this value to activateLocalization keeps the currently active index.
	 */
	public static final int DEFAULT_LOCALIZATION = -1;

	private static final byte[] EMPTY_BYTES = {};

	private static final String EMPTY = new String(EMPTY_BYTES);

	/**
	 * Each key is EMPTY followed by a number and is looked up in properties with getProperty.
	 */
	static final String TXT_KEY_0 = EMPTY + "0";
	static final String TXT_KEY_1 = EMPTY + "1";
	public static final String TXT_OK = EMPTY + "2";
	public static final String TXT_CANCEL = EMPTY + "3";
	public static final String TXT_NAME = EMPTY + "4";
	public static final String TXT_PASS1 = EMPTY + "5";
	public static final String TXT_PASS2 = EMPTY + "6";
	public static final String TXT_EMAIL = EMPTY + "7";
	public static final String TXT_NEW_USER = EMPTY + "8";
	public static final String TXT_PASSWORD_RECOVERY = EMPTY + "9";
	public static final String TXT_PHONE_NUMBER = EMPTY + "10";
	public static final String TXT_LOGIN_RESTRICTIONS = EMPTY + "11";
	public static final String TXT_CHANGE_LOGIN_INFO_Q = EMPTY + "12";
	public static final String TXT_YOURCRAFT = EMPTY + "13";
	static final String TXT_KEY_14 = EMPTY + "14";
	public static final String TXT_SERVER_CONNECTION_FAILED = EMPTY + "15";
	public static final String TXT_REQUEST_SENT = EMPTY + "16";
	public static final String TXT_ERROR = EMPTY + "17";
	static final String TXT_KEY_18 = EMPTY + "18";
	public static final String TXT_SMS_ERROR = EMPTY + "19";
	public static final String TXT_SMS_SUCCESS = EMPTY + "20";
	static final String TXT_KEY_21 = EMPTY + "21";
	static final String TXT_KEY_22 = EMPTY + "22";
	static final String TXT_KEY_23 = EMPTY + "23";
	static final String TXT_KEY_24 = EMPTY + "24";
	static final String TXT_KEY_25 = EMPTY + "25";
	static final String TXT_KEY_26 = EMPTY + "26";
	static final String TXT_KEY_27 = EMPTY + "27";
	public static final String TXT_BACK = EMPTY + "28";
	public static final String TXT_REQ_FIELD = EMPTY + "29";
	public static final String TXT_ONLY_NUM = EMPTY + "30";
	public static final String TXT_ONLY_NUM_N_PLUS = EMPTY + "31";
	public static final String TXT_INCORRECT_FORMAT = EMPTY + "32";
	public static final String TXT_MIN_CHARS = EMPTY + "33";
	public static final String TXT_MAX_CHARS = EMPTY + "34";
	public static final String TXT_LOGIN_NO_DOT_EDGES = EMPTY + "35";
	public static final String TXT_INVALID_CHAR = EMPTY + "36";
	static final String TXT_KEY_37 = EMPTY + "37";
	static final String TXT_KEY_38 = EMPTY + "38";
	public static final String TXT_PURCHASE_SUCCESS = EMPTY + "39";
	static final String TXT_KEY_40 = EMPTY + "40";
	public static final String TXT_WELCOME_BACK = EMPTY + "41";
	static final String TXT_KEY_42 = EMPTY + "42";
	static final String TXT_KEY_43 = EMPTY + "43";
	static final String TXT_KEY_44 = EMPTY + "44";
	public static final String TXT_TRY_AGAIN_Q = EMPTY + "45";
	public static final String TXT_REGISTRATION_ERROR = EMPTY + "46";
	public static final String TXT_PROCESS_LOGIN = EMPTY + "47";
	public static final String TXT_RATE_ME_HEADER = EMPTY + "48";
	public static final String TXT_RATE_ME_TEXT = EMPTY + "49";
	public static final String TXT_LATER = EMPTY + "50";
	public static final String TXT_YES = EMPTY + "51";
	public static final String TXT_NO = EMPTY + "52";
	static final String TXT_ALERT_MESSAGE = EMPTY + "53";
	static final String TXT_YOURCRAFT_INFO = EMPTY + "54";
	static final String TXT_AUTHORIZATION = EMPTY + "55";
	static final String TXT_REGISTRATION = EMPTY + "56";
	static final String TXT_PASSWORDS_DIFFER = EMPTY + "57";
	static final String TXT_PROMOCODE = EMPTY + "58";
	static final String TXT_PROMOCODE_LENGTH = EMPTY + "59";

	static final String TXT_KEY_70 = EMPTY + "70";
	static final String TXT_KEY_71 = EMPTY + "71";
	static final String TXT_KEY_72 = EMPTY + "72";
	static final String TXT_KEY_73 = EMPTY + "73";
	static final String TXT_KEY_74 = EMPTY + "74";
	static final String TXT_KEY_75 = EMPTY + "75";
	static final String TXT_KEY_76 = EMPTY + "76";
	static final String TXT_KEY_77 = EMPTY + "77";
	static final String TXT_KEY_78 = EMPTY + "78";
	static final String TXT_KEY_79 = EMPTY + "79";
	static final String TXT_KEY_80 = EMPTY + "80";
	static final String TXT_KEY_81 = EMPTY + "81";
	static final String TXT_KEY_82 = EMPTY + "82";
	static final String TXT_KEY_83 = EMPTY + "83";

	static final byte[] EMPTY_BYTES_DATA = {};

	/**
	 * Holds both parsed string pairs and arbitrary objects stored through setRawProperty; its
	 * monitor also serializes loading and localization changes.
	 */
	private static final Hashtable properties = new Hashtable();
	/**
	 * Values in reading order from the last load that collected them; null before that or after
	 * reset.
	 */
	private static String[] stringsByIndex = null;
	/**
	 * Row 0 holds localization codes, row 1 display names and row 2 "1"/"0" system-font flags, all
	 * sharing the same column index and filled by loadProductProperties.
	 */
	private static final String[][] localizations = new String[3][];
	private static int activeLocalization = 0;
	private static String resourceName = null;
	private static boolean resourceFromFullNames = false;
	private static boolean utfReadMode = true;
	/**
	 * Zero means getLocalizedProperty makes no replacement.
	 */
	private static char newlineChar = 0;
	private static boolean localizationReady = false;

	private static String[] byteStringsCache = null;

	/**
	 * Steps the active index with wraparound and activates the result. For example, with three
	 * localizations, going forward from 2 gives 3 % 3 = 0, and going back from 0 gives 3 - 1 = 2.
	 * Returns -1 without activating anything when there is only one localization. localizations[0]
	 * must already be filled.
	 */
	private static final int cycleLocalization(boolean forward) {
		int targetInd = -1;
		synchronized (localizations) {
			if (localizations[0].length > 1) {
				targetInd = activeLocalization + (forward ? 1 : -1);
				if (targetInd >= localizations[0].length) {
					targetInd = targetInd % localizations[0].length;
				} else if (targetInd < 0) {
					targetInd = localizations[0].length - Math.abs(targetInd);
				}
				activateLocalization(targetInd);
			}
		}
		return targetInd;
	}

	static final String getLocalizedProperty(String key) {
		String res = getProperty(key);
		// The configured character is replaced with '\n' only when one is set and the key exists.
		return newlineChar != 0 && res != null ? res.replace(newlineChar, '\n') : res;
	}

	/**
	 * Restores a saved index, falling back to 0 when it is out of range, for example 5 when only
	 * three localizations exist.
	 */
	static final void readLocalizationIndex(DataInputStreamEx dis) throws IOException {
		activeLocalization = dis.readInt();
		if (activeLocalization >= localizations[0].length) {
			activeLocalization = 0;
		}
	}

	static final void writeLocalizationIndex(DataOutputStreamEx dos) throws IOException {
		dos.writeInt(activeLocalization);
	}

	private Strings() {
	}

	/**
	 * Read strings data from stream.
	 * 
	 * @param dis
	 *            source stream
	 * @param suffix
	 *            only keys ending with this suffix are taken (suffix is cut off), or null for all keys
	 * @param fromKey
	 *            key to start taking strings from, or null to start at once
	 * @param toKey
	 *            key to stop reading after, or null to read to the end
	 * @param decrypt
	 *            true if lines are encrypted
	 * @param collect
	 *            true to also keep the values in reading order for {@link #getStringByIndex(int)}
	 */
	private static final void loadStrings(DataInputStream dis, String suffix, String fromKey, String toKey,
			boolean decrypt, boolean collect) {
		synchronized (properties) {
			final Vector stringsForIndices = collect ? new Vector() : null;
			try {
				final DataInputStreamEx dis2 = new DataInputStreamEx(dis);
				// fromKey is matched before the put below, so the start key itself is stored.
				// toKey is checked after the put, so the stop key is stored too. Keys that lack
				// the suffix are not stored but still count as start or stop markers, compared
				// unstripped.
				boolean skipping = fromKey != null;// true if 'fromKey' param
				// not null
				boolean noSuffix = false;// true if string key without param
				// suffix
				while (true) {
					noSuffix = false;
					// In line mode a null line marks the end; in UTF mode the end arrives as an
					// EOFException and is caught below.
					final String line = (utfReadMode ? dis2.readUTF() : dis2.readLineToEnd());
					if (!utfReadMode && line == null) {
						break;
					}
					// Encrypted lines are decoded with Utils.decodeBytes, using HCLib.counter's
					// current value, before the colon is searched for.
					final String line2 = (!decrypt ? line : Utils.utfBytes2String(Utils.decodeBytes(line, HCLib.counter.get(),
							false), false));

					// Lines without a colon are skipped.
					final int cInd = line2.indexOf(':');
					if (cInd != -1) {
						String key = line2.substring(0, cInd);
						// The value starts two characters after the colon, so "name: Bob" gives
						// the key "name" and the value "Bob". A colon at the very end makes
						// substring throw, which ends the read through the catch below.
						final String value = line2.substring(cInd + 2, line2.length());
						if (suffix != null) {
							if (!key.endsWith(suffix)) {
								noSuffix = true;
							} else {
								// The suffix is cut off, so with suffix "_en" the key "title_en"
								// is stored as "title".
								key = key.substring(0, key.length() - suffix.length());
							}
						}
						if (skipping && fromKey != null && fromKey.equals(key)) {
							skipping = false;
						}
						if (!skipping && !noSuffix) {
							properties.put(key, value);
							if (collect) {
								stringsForIndices.addElement(value);
							}
						}
						if (toKey != null && toKey.equals(key)) {
							break;
						}
					}
				}
			} catch (EOFException x) {
			} catch (Exception e) {
			}
			// The collected array is rebuilt even when reading stopped on an exception, so it
			// holds whatever was read up to that point.
			if (collect) {
				stringsByIndex = Utils.vector2strArray(stringsForIndices);
			}
		}// eof synchronized
	}

	/**
	 * Read strings from the named resource (see {@link #loadStrings}).
	 * 
	 * @param name
	 *            resource name
	 */
	static final void loadResource(String name, String suffix, String fromKey, String toKey, boolean decrypt,
			boolean collect) {
		InputStream is = Utils.getResourceAsStream(name);
		if (is == null) {
			// A missing resource fails loudly instead of leaving the table unchanged.
			throw new RuntimeException("no file " + name);
		}
		DataInputStream dis = new DataInputStream(is);
		loadStrings(dis, suffix, fromKey, toKey, decrypt, collect);
	}

	static final void init(String resourceName, boolean fromFullNames) {
		synchronized (properties) {
			Strings.resourceName = resourceName;
			Strings.resourceFromFullNames = fromFullNames;
			// The bundled resource is read encrypted and only up to its stop key, without
			// collecting an index.
			loadResource(Utils.utfBytes2String(EMPTY_BYTES_DATA, true), null, null, "", true, false);
			String filename = getProperty("lib.props_f");
			if (filename != null) {
				readFile(filename, null, null, "");
			}
			loadAppProperties(new String(new byte[] {  }));
			loadSavedStrings();
			// hashRounds is an integer property divided by 3, with the screen width as the
			// default; for example, 240 gives 80.
			HCLib.hashRounds.set(getProperty(new String(new byte[] {  }),
					HCLib.screenWidth) / 3);
			// Product properties come last because they read values loaded by the steps above.
			loadProductProperties();
		}
	}

	static final boolean isLocalizationReady() {
		synchronized (properties) {
			return localizationReady;
		}
	}

	/**
	 * Activate localization specified by index. May throw runtime exception if index is wrong.
	 * 
	 * @param localizationInd
	 *            - index of localization activated, or default localization, if -1
	 */
	public static final void activateLocalization(int localizationInd) {
		synchronized (properties) {
			boolean wasReady = localizationReady;
			if (localizationInd == DEFAULT_LOCALIZATION) {
				localizationInd = activeLocalization;
			}
			if (localizationInd < 0 || localizationInd >= localizations[0].length) {
				throw new IllegalArgumentException("wrong ind " + localizationInd);
			}
			// Loading happens only on the first activation or when the index actually changes;
			// activating the same index again does nothing.
			if (!localizationReady || localizationInd != activeLocalization) {
				String localizName = isMultilang() ? "_" + localizations[0][localizationInd] : null;
				// With several localizations, only keys ending in "_" plus the code are taken from
				// the bundled resource, starting at its start key.
				loadResource(Utils.utfBytes2String(EMPTY_BYTES_DATA, true), localizName, "", null, true, false);
				if (!localizationReady) {
					// first localization load
					HCLib.gui.onDisplayResize(HCLib.savedScreenWidth, HCLib.savedScreenHeight);
				}
				localizationReady = true;
				// The new index is stored before the app resource loads, so a failure there still
				// leaves it active.
				activeLocalization = localizationInd;
				HCLib.saveState();
				if (isMultilang()) {
					HCLib.isCall((Object) (new String(HCLib.dataKey) + localizations[0][localizationInd]));
				}
				if (!wasReady) {
					// The welcome-back message is shown only on the transition into the ready
					// state.
					YourCraftProfile p = ProfileManager.getActiveProfile();
					if (p != null) {
						p.showWelcomeBack();
					}
				}
				try {
					if (resourceName != null) {
						// In full-names mode the code is appended to the resource name, for
						// example "strings" plus "en"; otherwise the same resource is filtered
						// with an "_en" suffix. The index is collected only when lib.loc_index is
						// true.
						localizName = isMultilang() && resourceFromFullNames ? localizations[0][localizationInd] : "";
						String suffix = isMultilang() && !resourceFromFullNames ? "_"
								+ localizations[0][localizationInd] : null;
						loadResource(resourceName + localizName, suffix, null, null, false,
								getProperty("lib.loc_index", false));
					}
				} finally {
					// Runs even if loading the resource throws, for example when the named file is
					// missing.
					ServerArticles.refreshLocalized();
				}

			}
		}// eof synchronized
	}

	/**
	 * Codes are compared ignoring case. A null or unknown code falls back to index 0, not to the
	 * current index.
	 */
	public static final void activateLocalization(String locCode) {
		synchronized (properties) {
			int ind = 0;
			if (locCode != null) {
				for (int i = 0, count = localizations[0].length; i < count; ++i) {
					if (locCode.equalsIgnoreCase(localizations[0][i])) {
						ind = i;
						activateLocalization(ind);
						return;
					}
				}
			}
			activateLocalization(ind);
		}
	}

	/**
	 * Activate next localization.
	 * 
	 * @return index of the activated localization, or -1 if there is only one
	 */
	public static final int activateNextLocalization() {
		// Locks localizations here, again inside cycleLocalization, and then properties inside
		// activateLocalization, so the lock order is localizations before properties.
		synchronized (localizations) {
			return cycleLocalization(true);
		}
	}

	public static final int activatePrevLocalization() {
		synchronized (localizations) {
			return cycleLocalization(false);
		}
	}

	/**
	 * Load properties stored in the given application property
	 */
	private static final void loadAppProperties(String propName) {
		// The property text is decoded into bytes that hold readUTF key/value pairs. Reading stops
		// at the first exception, normally at the end of the data, and the pairs read before that
		// point are kept. Each pair overwrites an existing key; a missing property changes
		// nothing.
		try {
			final String props = Utils.getAppProperty(propName);
			if (props != null) {
				final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(Utils.decodeBytes(props)));
				try {
					while (true) {
						final String key = inputStream.readUTF();
						final String value = inputStream.readUTF();
						setProperty(key, value);
					}
				} catch (Exception x) {
				}
				Utils.closeInputStream(inputStream);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Falls back to Utils.getDefaultXInts when xInts is not an XInt array, as with its initial
	 * byte[][] value.
	 */
	static final XInt[] getXInts() {
		XInt[] res = Utils.getDefaultXInts();
		try {
			res = (XInt[]) xInts;
		} catch (Throwable t) {
		}
		return res;
	}

	/**
	 * The conversion is done once; later calls return the same cached array.
	 */
	static final String[] getByteStrings() {
		if (byteStringsCache == null) {
			final byte[][] strings = Utils.stringStore.source.getByteArrays();
			byteStringsCache = new String[strings.length];
			for (int i = 0; i < byteStringsCache.length; ++i) {
				byteStringsCache[i] = new String(strings[i]);
			}
		}
		return byteStringsCache;
	}

	static Object xInts = new byte[][] {};

	/**
	 * Load some properties, used widely in app.
	 */
	private static final void loadProductProperties() {
		HCLib.appName = getProperty("PNAME");
		// Numeric settings default to 0 when they are missing or not numeric.
		HCLib.appID = getProperty("GAME_ID", 0);
		HCLib.portID = getProperty("PORT_ID", 0);
		HCLib.productID = getProperty("PROD_ID", 0);
		HCLib.providerID = getProperty("PROV_ID", 0);
		HCLib.platformID = getProperty("PLATF_ID", 0);
		HCLib.appLangID = getProperty("LANG_ID");
		HCLib.smsEnabled = getProperty("Sms_Java", 0) > 0;
		HCLib.internetEnabled = getProperty("", false);
		HCLib.pendingKey = getProperty("", HCLib.pendingKey);
		HCLib.lastKey = getProperty("", HCLib.lastKey);
		final String nc = getProperty("");
		if (nc != null && nc.length() > 0) {
			newlineChar = nc.charAt(0);
		}
		// The seed stays 0 when its property is missing or cannot be parsed as a long.
		Utils.randomSeed = 0;
		try {
			Utils.randomSeed = Long.parseLong(getProperty(Utils.utfBytes2String(
					new byte[] {  }, true)));
		} catch (Exception e) {
		}

		String langs = getProperty("lang_list");
		if (langs != null) {
			// The names and font flags are comma lists parallel to lang_list.
			localizations[0] = Utils.splitString(langs, ',');
			localizations[1] = Utils.splitString(getProperty("lang_names"), ',');
			localizations[2] = Utils.splitString(getProperty("df_usage"), ',');
		} else {
			// Without lang_list there is a single localization taken from LANG_ID (empty when
			// null), and rows 0 and 1 share one array.
			localizations[1] = new String[] { HCLib.appLangID == null ? "" : HCLib.appLangID };
			localizations[0] = localizations[1];
			localizations[2] = new String[] { getProperty("", false) ? "1" : "0" };
		}

		if (isMultilang()) {
			String sysLang = Utils.getSystemLanguage();
			if (sysLang != null) {
				// The system language is matched ignoring case; with no match, activeLocalization
				// keeps its earlier value.
				for (int i = 0; i < localizations[0].length; ++i) {
					if (localizations[0][i].equalsIgnoreCase(sysLang)) {
						activeLocalization = i;
						break;
					}
				}
			}
		}

	}

	private static final void loadSavedStrings() {
		// Reads the saved server-strings file under that file object's lock. A missing or
		// unreadable file is ignored. Because put replaces entries, saved values override earlier
		// keys.
		synchronized (HCLib.serverPropsFile) {
			try {
				final DataInputStreamEx stringsDis = Utils.loadData(new String(HCLib.serverPropsFile));
				if (stringsDis != null) {
					loadStrings(stringsDis, null, null, null, false, false);
				}
			} catch (Exception e) {
			}
		}
	}

	public static final int getActiveLocalizationIndex() {
		synchronized (properties) {
			return activeLocalization;
		}
	}

	/**
	 *
	 * @return copy of internal array
	 */
	public static final String[] getLocalizationsFull() {
		String[] copy = new String[localizations[1].length];
		System.arraycopy(localizations[1], 0, copy, 0, copy.length);
		return copy;
	}

	public static final String[] getLocalizationsShort() {
		String[] copy = new String[localizations[0].length];
		System.arraycopy(localizations[0], 0, copy, 0, copy.length);
		return copy;
	}

	public static final boolean[] getLocalizationsUseSystemFont() {
		boolean[] flags = new boolean[localizations[2].length];
		for (int i = 0; i < flags.length; ++i) {
			// Only "1" means the localization uses the system font.
			flags[i] = "1".equals(localizations[2][i]);
		}
		return flags;
	}

	/**
	 * Uses def when the property is missing or Utils.str2int cannot parse it.
	 */
	public static int getProperty(String name, int def) {
		return Utils.str2int(getProperty(name), def);
	}

	public static final String getProperty(String name) {
		return (String) properties.get(name);
	}

	public static final String getProperty(String name, String def) {
		final String value = getProperty(name);
		return value != null ? value : def;
	}

	public static boolean getProperty(String name, boolean def) {
		final String res = getProperty(name);
		if (res != null) {
			// Only "1" or "true" count as true, so a present value such as "yes" returns false;
			// def is used only when the key is absent.
			def = "1".equals(res) || "true".equals(res);
		}
		return def;
	}

	public static final Object getRawProperty(Object key) {
		return properties.get(key);
	}

	/**
	 * Get string by index - order is the same as the strings were read.
	 * 
	 * @param index
	 *            index of the string
	 */
	public static final String getStringByIndex(int index) {
		// An out-of-range index throws ArrayIndexOutOfBoundsException once strings have been
		// collected.
		return stringsByIndex == null ? null : stringsByIndex[index];
	}

	/**
	 * Returns table with properties&strings
	 */
	public static final Hashtable getStrings() {
		// Returns the live table, so changes made by callers affect every lookup.
		return properties;
	}

	/**
	 * Gets decrypted value of specified key, or null if unknown or not decodable
	 *
	 * @param key
	 *            property key
	 * @return property value
	 */
	public static String getXProperty(String key) {
		// Returns null when the key is missing or decoding fails, since the exception is caught.
		String result = null;
		try {
			final String value = getProperty(key);
			result = Utils.utfBytes2String(Utils.decodeBytes(value, HCLib.counter.get(), false), false);
		} catch (Exception x) {
		}
		return result;
	}

	public static final boolean isMultilang() {
		// True only with more than one localization code.
		return localizations[0] != null && localizations[0].length > 1;
	}

	public static final boolean isUseSystemFont() {
		return "1".equals(localizations[2][activeLocalization]);
	}

	/**
	 * Read resource file with name.
	 * 
	 * @param filename
	 *            resource name
	 * @param fromKey
	 *            key to start from, or null
	 * @param toKey
	 *            key to stop after, or null
	 */
	public static final void readFile(String filename, String localization, String fromKey, String toKey) {
		loadResource(filename, localization, fromKey, toKey, false, false);
	}

	/**
	 * Reset strings manager to default state
	 */
	public static final void reset() {
		// The localization table and the ready flag are left untouched.
		properties.clear();
		stringsByIndex = null;
	}

	public static final void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public static final void setRawProperty(Object key, Object value) {
		properties.put(key, value);
	}

	/**
	 * 
	 * @param utfRM
	 *            - true to read strings with readUTF, false to read them line by line
	 */
	public static final void setUTFReadMode(boolean utfRM) {
		utfReadMode = utfRM;
	}

}
