package com.jalrorel.sdk;

import android.util.Base64;
import android.util.Log;

import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.GUI;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.RenderContext;
import com.jalrorel.sdk.gui.TextInput;
import com.jalrorel.sdk.gui.WindowController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The SDK's platform helpers: string and data codecs, storage, network, the GUI loop and the
 * blocking dialogs over {@link HCLib#getGUI()}.
 */
public final class Utils {

	/** The key under which HCLib keeps the name of its slot-key table (blanked). */
	static final String slotsKey = new String(new byte[] {});

	/** The seed of {@link #getRandomInt(int, int)}; 0 means a time-based seed. */
	static long randomSeed = 0;

	/** The SDK's byte-string store (blanked: it holds no strings). */
	static final EmptyHolder stringStore = new EmptyHolder();

	/** The shared checksum calculator. */
	static final CRC32 crc32 = new CRC32();

	private static final Object lock = new Object();
	private static Random random = null;
	private static long usedSeed = 0;

	/** Counts the callers that block input, and the wait screens shown. */
	private static int inputBlocks = 0;
	private static int waitScreens = 0;

	private static UtilsThread backgroundThread = null;
	private static RenderContext renderContext = null;

	private Utils() {
	}

	/* --- strings --- */

	/**
	 * Reads a string in the DataInput form: with the 2-byte length in front when withLength is true,
	 * the bare modified UTF-8 bytes when false.
	 * 
	 * @return the string, "" for no bytes, null when the bytes are not valid
	 */
	public static String utfBytes2String(byte[] bytes, boolean withLength) {
		if (bytes == null) {
			return null;
		}
		if (bytes.length == 0) {
			return "";
		}
		try {
			byte[] data = bytes;
			if (!withLength) {
				// Builds the 2-byte big-endian length that readUTF expects. For example, 5 bytes
				// give 0x00 0x05. Lengths over 65535 keep only their low 16 bits.
				data = new byte[bytes.length + 2];
				data[0] = (byte) (bytes.length >> 8);
				data[1] = (byte) bytes.length;
				System.arraycopy(bytes, 0, data, 2, bytes.length);
			}
			// Malformed or truncated bytes make readUTF throw an IOException, which returns null.
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes a string in the DataOutput form (see {@link #utfBytes2String(byte[], boolean)}).
	 */
	public static byte[] string2UtfBytes(String str, boolean withLength) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeUTF throws when the encoded string is over 65535 bytes. That becomes an
			// IllegalArgumentException.
			new DataOutputStream(bytes).writeUTF(str);
			final byte[] data = bytes.toByteArray();
			if (withLength) {
				return data;
			}
			// Drops the 2-byte length that writeUTF puts in front.
			final byte[] bare = new byte[data.length - 2];
			System.arraycopy(data, 2, bare, 0, bare.length);
			return bare;
		} catch (IOException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Splits at every separator; empty parts are kept, so n separators give n + 1 parts.
	 * 
	 * @return null for a null string
	 */
	public static String[] splitString(String str, char separator) {
		if (str == null) {
			return null;
		}
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = str.indexOf(separator, start)) >= 0) {
			parts.addElement(str.substring(start, end));
			start = end + 1;
		}
		// The part after the last separator is always added. For example, "a,,b," gives "a", "",
		// "b", "".
		parts.addElement(str.substring(start));
		return vector2strArray(parts);
	}

	/**
	 * Replaces every occurrence of what; an empty what (a blanked macro) changes nothing.
	 */
	public static String stringReplace(String str, String what, String with) {
		if (str == null || what == null || what.length() == 0) {
			return str;
		}
		final StringBuffer res = new StringBuffer();
		int start = 0;
		int end;
		while ((end = str.indexOf(what, start)) >= 0) {
			res.append(str.substring(start, end)).append(with);
			// The search resumes after the replaced text, so a with that contains what is not
			// replaced again.
			start = end + what.length();
		}
		return res.append(str.substring(start)).toString();
	}

	/**
	 * Replaces each of whats[i] by withs[i], in order.
	 */
	public static String stringReplace(String str, String[] whats, String[] withs) {
		// Each pair works on the result of the earlier ones, so the order of the pairs matters.
		for (int i = 0; i < whats.length; i++) {
			str = stringReplace(str, whats[i], withs[i]);
		}
		return str;
	}

	public static String[] vector2strArray(Vector v) {
		final String[] res = new String[v.size()];
		v.copyInto(res);
		return res;
	}

	/**
	 * @return the decimal value of the trimmed string, or def when it is null or not a number
	 */
	public static int str2int(String str, int def) {
		try {
			// A null string fails in trim and gives def, like text that is not a number. " 42 "
			// gives 42.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * @return the decimal value of the trimmed string, or def when it is null or not a number
	 */
	public static long str2long(String str, long def) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** URL query encoding of the UTF-8 bytes. */
	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isLatinCapital(char c) {
		return c >= 'A' && c <= 'Z';
	}

	public static boolean isLatinSmall(char c) {
		return c >= 'a' && c <= 'z';
	}

	/** The default value of a profile string: none. */
	static String getDefaultString() {
		return "";
	}

	/** The separator of the fields of a product configuration. */
	static String getSeparator() {
		return ";";
	}

	/**
	 * Splits a product configuration into its fields.
	 * 
	 * @return the fields, or null when the configuration has fewer than six
	 */
	static String[] parseProductConfig(String config, String separator) {
		final Vector fields = new Vector();
		int start = 0;
		int end;
		while ((end = config.indexOf(separator, start)) >= 0) {
			fields.addElement(config.substring(start, end));
			start = end + separator.length();
		}
		fields.addElement(config.substring(start));
		// Fewer than six fields gives null. For example, "a;b;c;d;e" has five fields.
		return fields.size() < 6 ? null : vector2strArray(fields);
	}

	/** The promo code is shared as it is: the network's share template puts it into its URL. */
	static String getShareURL(String code) {
		return code;
	}

	/** The system language code, such as "en". */
	static String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** @return the MD5 digest of the UTF-8 bytes as lower-case hex */
	public static String MD5(String str) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			final StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// ORing with 0x100 and dropping the first digit keeps the leading zero. Byte 0x0a
				// gives "10a", then "0a".
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/* --- codecs --- */

	/**
	 * Encodes bytes as text: each byte is XORed with a byte of the key (lowest first, in turn),
	 * then the result is Base64.
	 */
	static String encodeBytes(byte[] data, int key) {
		return new String(Base64Coder.encode(xorKey(data, key)));
	}

	/**
	 * Decodes what {@link #encodeBytes(byte[], int)} gives with the same key.
	 * 
	 * @param withLength
	 *            true to put the 2-byte length in front, as utfBytes2String(bytes, true) reads
	 */
	static byte[] decodeBytes(String text, int key, boolean withLength) {
		final byte[] data = xorKey(Base64.decode(text, Base64.NO_WRAP), key);
		if (!withLength) {
			return data;
		}
		// Adds the same length prefix that utfBytes2String builds for bare bytes.
		final byte[] res = new byte[data.length + 2];
		res[0] = (byte) (data.length >> 8);
		res[1] = (byte) data.length;
		System.arraycopy(data, 0, res, 2, data.length);
		return res;
	}

	/** Decodes a text encoded with the key 0, which is plain Base64. */
	static byte[] decodeBytes(String text) {
		return decodeBytes(text, 0, false);
	}

	static byte[] decode(String text, int key, boolean withLength) {
		return decodeBytes(text, key, withLength);
	}

	private static byte[] xorKey(byte[] data, int key) {
		final byte[] res = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// (i & 3) << 3 shifts by 0, 8, 16 and 24, so byte i uses key byte i mod 4. With key
			// 0x11223344, bytes 0 to 3 are XORed with 0x44, 0x33, 0x22 and 0x11.
			res[i] = (byte) (data[i] ^ (key >> ((i & 3) << 3)));
		}
		return res;
	}

	/** XORs the UTF-8 bytes of the text with the UTF-8 bytes of the key, repeated. */
	static byte[] encodeXOR(String text, String key) {
		try {
			return xorBytes(text.getBytes("UTF-8"), key);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Undoes {@link #encodeXOR(String, String)}. */
	static String decodeXOR(byte[] data, String key) {
		try {
			return new String(xorBytes(data, key), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static byte[] xorBytes(byte[] data, String key) throws IOException {
		final byte[] k = key.getBytes("UTF-8");
		final byte[] res = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			res[i] = (byte) (data[i] ^ k[i % k.length]);
		}
		return res;
	}

	static XInt[] getDefaultXInts() {
		return XInt.createArray(6, 0);
	}

	/** The SDK's state marks (blanked: there are none). */
	static String getStateMarks() {
		return "";
	}

	/**
	 * @return a random value from min to max, both included
	 */
	public static int getRandomInt(int min, int max) {
		synchronized (lock) {
			// A new generator is made whenever randomSeed changed since the last call, so setting
			// a seed restarts its sequence.
			if (random == null || usedSeed != randomSeed) {
				usedSeed = randomSeed;
				random = randomSeed == 0 ? new Random() : new Random(randomSeed);
			}
			// max must be at least min, or nextInt throws. With min 1 and max 6, nextInt(6) gives
			// 0 to 5, so the result is 1 to 6.
			return min + random.nextInt(max - min + 1);
		}
	}

	/** Base64 text of bytes (android.util.Base64). */
	public static final class Base64Coder {
		private Base64Coder() {
		}

		public static char[] encode(byte[] data) {
			return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
		}

		public static String encodeString(String str) {
			try {
				return new String(encode(str.getBytes("UTF-8")));
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/** CRC-32 checksums (java.util.zip.CRC32). */
	public static final class CRC32 {
		/** @return the checksum of the UTF-8 bytes of the string */
		public static long calculate(String str) {
			try {
				return value(str.getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e.toString());
			}
		}

		/** @return the checksum in decimal */
		public static String checksum(byte[] data) {
			return Long.toString(value(data));
		}

		private static long value(byte[] data) {
			final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(data);
			return crc.getValue();
		}
	}

	/* --- i/o --- */

	/**
	 * @return the stream of a downloaded content file or, failing that, of a resource; null when
	 *         there is neither
	 */
	public static InputStream getResourceAsStream(String name) {
		final InputStream cached = LibBridge.openStream(name);
		return cached != null ? cached : LibBridge.openResource(name);
	}

	/** @return the application property, or null without a midlet */
	public static String getAppProperty(String key) {
		final HCMIDlet midlet = HCLib.getMidlet();
		return midlet == null ? null : midlet.getAppProperty(key);
	}

	/**
	 * @return the data saved under the name, or null when there is none
	 */
	public static DataInputStreamEx loadData(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			// Only record 1 is read. saveData puts exactly one record into a fresh store.
			return new DataInputStreamEx(new ByteArrayInputStream(rs.getRecord(1)));
		} catch (IOException e) {
			return null;
		} finally {
			closeRecordStore(rs);
		}
	}

	/**
	 * Replaces the data saved under the name.
	 */
	public static void saveData(String name, byte[] data) throws IOException {
		RecordStore rs = null;
		try {
			// The old store is deleted first, so the new data is record 1 again.
			deleteData(name);
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
		} finally {
			closeRecordStore(rs);
		}
	}

	/** Deletes the data saved under the name, if any. */
	public static void deleteData(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (IOException e) {
		}
	}

	public static void closeInputStream(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	public static void closeOutputStream(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	public static void closeRecordStore(RecordStore rs) {
		if (rs != null) {
			rs.closeRecordStore();
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Unpacks the first entry of zip data.
	 * 
	 * @return the entry's bytes, or null when the data holds no zip entry
	 */
	static byte[] decompress(byte[] data) {
		final ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		try {
			// Only the first entry is read. Any further entries are ignored.
			return in.getNextEntry() == null ? null : readAll(in);
		} catch (IOException e) {
			return null;
		} finally {
			closeInputStream(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/* --- network --- */

	public static byte[] httpRequest(String url, String method, byte[] body) throws IOException {
		return httpRequest(url, method, body, null);
	}

	/**
	 * Runs the request on a {@link RequestTask} thread (the network may not be used on the UI
	 * thread) and waits for it.
	 * 
	 * @param headers
	 *            {name, value} pairs, or null
	 * @return the response body
	 * @throws IOException
	 *             when the request fails or the answer is not HTTP_OK
	 */
	public static byte[] httpRequest(String url, String method, byte[] body, String[][] headers) throws IOException {
		final ResultHandler waiter = new ResultHandler();
		new Thread(new RequestTask(url, method, body, headers, waiter)).start();
		// Blocks until the RequestTask hands back {body, exception}.
		final Object[] result = (Object[]) waiter.await();
		if (result[1] != null) {
			final Exception e = (Exception) result[1];
			// Other exceptions are wrapped, so callers handle only IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
		}
		return (byte[]) result[0];
	}

	/**
	 * Opens the connection and sends the request; the caller reads the answer and closes it.
	 */
	static HttpConnection httpConnection(String url, String method, byte[] body) throws IOException {
		return httpConnection(url, method, body, null);
	}

	private static HttpConnection httpConnection(String url, String method, byte[] body, String[][] headers) throws IOException {
		final HttpConnection conn = (HttpConnection) ConnectionOpener.open(url, Connector.READ_WRITE);
		try {
			conn.setRequestMethod(method);
			for (int i = 0; headers != null && i < headers.length; i++) {
				conn.setRequestProperty(headers[i][0], headers[i][1]);
			}
			if (body != null) {
				final DataOutputStream out = conn.openDataOutputStream();
				out.write(body);
				// The body is fully written before returning. The caller then reads the answer.
				out.close();
			}
			return conn;
		} catch (IOException e) {
			// The connection is closed here on failure, because the caller never gets it.
			closeConnection(conn);
			throw e;
		}
	}

	/**
	 * The request itself, on the calling thread (see {@link #httpRequest(String, String, byte[],
	 * String[][])}).
	 */
	static byte[] requestBytes(String url, String method, byte[] body, String[][] headers) throws IOException {
		final HttpConnection conn = httpConnection(url, method, body, headers);
		try {
			final int code = conn.getResponseCode();
			// Every code but 200, other 2xx codes included, is treated as a failure.
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			final InputStream in = conn.openInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} finally {
			closeConnection(conn);
		}
	}

	public static void openBrowser(String url) {
		LibBridge.openBrowser(url);
	}

	/** @return true when every part of the message was sent */
	public static boolean sendSMS(String number, String text) {
		return LibBridge.sendSmsChecked(number, text);
	}

	public static void track(String event) {
		track(event, null);
	}

	/**
	 * Hands the event to the analytics back ends; the details are comma-separated values.
	 */
	public static void track(String event, String details) {
		LibBridge.logEvent(event);
		String[][] values = null;
		if (details != null) {
			final String[] parts = splitString(details, ',');
			values = new String[parts.length][];
			for (int i = 0; i < parts.length; i++) {
				// Each value is keyed by its position. "a,b" gives {"0", "a"} and {"1", "b"}.
				values[i] = new String[] { "" + i, parts[i] };
			}
		}
		Analytics.trackAll(event, values);
	}

	public static String getDeviceID() {
		return AndroidUtils.getDeviceUniqueString();
	}

	static String getDeviceName() {
		return LibBridge.getDeviceModel();
	}

	/* --- loop and input --- */

	/** Starts the background thread that runs the posted {@link Dispatcher} work. */
	static void init() {
		synchronized (lock) {
			// Only one background thread runs at a time.
			if (backgroundThread == null) {
				backgroundThread = new UtilsThread();
				backgroundThread.start();
			}
		}
	}

	/** The body of the background thread: runs the posted work while the SDK is up. */
	static void backgroundTask() {
		// Runs before the SDK was started and while it is initialised. It ends once the SDK has
		// started and is no longer initialised.
		while (HCLib.isInit() || !HCLib.wasStarted()) {
			if (!Dispatcher.runPosted()) {
				// Sleeps only when the queue was empty, so queued jobs run back to back.
				sleep(50);
			}
		}
		synchronized (lock) {
			// Cleared so that a later init starts a new thread.
			backgroundThread = null;
		}
	}

	/**
	 * One GUI step per frame.
	 * 
	 * @return true while the SDK's GUI is active
	 */
	static boolean update() {
		final GUI gui = HCLib.getGUI();
		if (gui == null) {
			return false;
		}
		gui.onUpdate();
		return gui.isActive();
	}

	/** Draws the SDK's GUI over the frame, through one context set to each frame's Graphics. */
	static void paint(Graphics g) {
		final GUI gui = HCLib.getGUI();
		if (gui != null) {
			if (g != null) {
				// One RenderContext is reused across frames. Only its Graphics changes.
				if (renderContext == null) {
					renderContext = new RenderContext(g);
				}
				renderContext.setGraphics(g);
			}
			// A null Graphics still calls onDraw, with a null context.
			gui.onDraw(g == null ? null : renderContext);
		}
	}

	static void paintFrame(Graphics g) {
		paint(g);
	}

	/**
	 * Hands a key event to the GUI, the key code turned into its key action by the midlet.
	 * 
	 * @return true when the SDK takes the key: when its GUI uses it, or while input is blocked
	 */
	static boolean handleKey(int event, int keyCode) {
		final GUI gui = HCLib.getGUI();
		final HCMIDlet midlet = HCLib.getMidlet();
		final int action = midlet == null ? HCLib.KEY_ACTION_NONE : midlet.getKeyAction(keyCode);
		// While input is blocked every event is taken, even one the GUI ignores.
		return (gui != null && gui.onKeyEvent(event, action)) || isInputBlocked();
	}

	/**
	 * @return true when the SDK takes the pointer event (see {@link #handleKey(int, int)})
	 */
	static boolean handlePointer(int event, int x, int y) {
		final GUI gui = HCLib.getGUI();
		return (gui != null && gui.onPointerEvent(event, x, y)) || isInputBlocked();
	}

	/** @return true while the SDK blocks the game's screen and input */
	static synchronized boolean isScreenBlocked() {
		return inputBlocks > 0;
	}

	private static synchronized boolean isInputBlocked() {
		// Wait screens block input but not the screen, since isScreenBlocked counts only
		// inputBlocks.
		return inputBlocks > 0 || waitScreens > 0;
	}

	/** Blocks (true) or frees (false) the input; the calls nest. */
	static synchronized void setInputBlocked(boolean blocked) {
		// Clamped at 0, so an unmatched free cannot go negative and absorb a later block.
		inputBlocks = Math.max(0, inputBlocks + (blocked ? 1 : -1));
	}

	/** Counts a wait screen shown (true) or closed (false). */
	static synchronized void setWaitMode(boolean waiting) {
		waitScreens = Math.max(0, waitScreens + (waiting ? 1 : -1));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static void gc() {
		System.gc();
	}

	/** Logs a message: always when forced, else only in a debug build. */
	public static void debug_print(String message, boolean force) {
		if (force || HCLib.DEBUG) {
			Log.d("HCLib", message);
		}
	}

	/** After a server request: sends the queued analytics while the network is up. */
	static void afterRequest() {
		Analytics.dispatchAll();
	}

	/** Before a profile is saved: saves the global properties with it. */
	static void onDataSave() {
		HCLib.saveGlobalProperties();
	}

	/** Activates the profile with the given index. */
	static void applyResult(int profileIndex) {
		ProfileManager.activateProfile(profileIndex);
	}

	/** Hands the data to the listener on its own thread. */
	static void notifyListener(final OnResultListener listener, final Object data) {
		new Thread() {
			// Runs off the calling thread, so the listener cannot assume the UI thread.
			public void run() {
				listener.onResult(data);
			}
		}.start();
	}

	/* --- blocking dialogs over HCLib.getGUI() --- */

	private static Button[] buttons(String ok, String cancel) {
		// Without a cancel text, only the OK button is shown.
		return cancel == null ? new Button[] { new Button(ok, null, null, null) }
				: new Button[] { new Button(ok, null, null, null), new Button(cancel, null, null, null) };
	}

	private static Label label(String text) {
		return text == null ? null : new Label(text);
	}

	/**
	 * Shows a message box and waits until it is closed.
	 * 
	 * @return the index of the button pressed, -1 when closed without one
	 */
	private static int showBox(String title, String message, Button[] buttons) {
		final ResultHandler waiter = new ResultHandler();
		HCLib.getGUI().showMessageBox(label(title), label(message), buttons, waiter);
		final Object res = waitForResult(waiter);
		// Any result that is not an Integer, such as null on close, maps to -1.
		return res instanceof Integer ? ((Integer) res).intValue() : -1;
	}

	/** Shows a message with one button and waits until it is closed. */
	static void showMessage(String title, String message, String button) {
		showBox(title, message, buttons(button, null));
	}

	static void showMessageDialog(String title, String message, String button) {
		showMessage(title, message, button);
	}

	/** Shows a short message that does not wait (a toast). */
	static void showShortMessage(String message, boolean longTime) {
		LibBridge.showToast(message, longTime);
	}

	/** @return true when the first (OK) button was pressed */
	static boolean showConfirm(String title, String message, String ok, String cancel) {
		// Cancel (index 1) and closing without a button both give false.
		return showBox(title, message, buttons(ok, cancel)) == 0;
	}

	static boolean showConfirmDialog(String title, String message, String ok, String cancel) {
		return showConfirm(title, message, ok, cancel);
	}

	static boolean showConfirmation(String title, String message, String ok, String cancel) {
		return showConfirm(title, message, ok, cancel);
	}

	static boolean showQuestion(String title, String message, String ok, String cancel) {
		return showConfirm(title, message, ok, cancel);
	}

	/**
	 * Shows a choice of items and waits.
	 * 
	 * @return the index of the item chosen, -1 when cancelled
	 */
	static int showChoice(String title, String message, String[] items, String ok, String cancel) {
		final Button[] choices = new Button[items.length];
		for (int i = 0; i < items.length; i++) {
			choices[i] = new Button(items[i], null, null, null);
		}
		final ResultHandler waiter = new ResultHandler();
		HCLib.getGUI().showSelectBox(label(title), label(message), choices, true,
				new Button(ok, null, null, null), cancel == null ? null : new Button(cancel, null, null, null), waiter);
		final Object res = waitForResult(waiter);
		return res instanceof Integer ? ((Integer) res).intValue() : -1;
	}

	static int showChoiceDialog(String title, String message, String[] items, String ok, String cancel) {
		return showChoice(title, message, items, ok, cancel);
	}

	/**
	 * Asks for one line of text and waits.
	 * 
	 * @return the text entered, null when cancelled
	 */
	static String showTextInput(String title, String message, String label, String text, int maxSize, String ok,
			String cancel) {
		final TextInput[] inputs = new TextInput[] { new TextInput(label, text, true, false, null, null, maxSize) };
		final ResultHandler waiter = new ResultHandler();
		HCLib.getGUI().showInputBox(label(title), label(message), inputs, new Button(ok, null, null, null),
				cancel == null ? null : new Button(cancel, null, null, null), waiter);
		final TextInput[] res = (TextInput[]) waitForResult(waiter);
		// A null result gives null. Otherwise the text of the single input is returned.
		return res == null ? null : res[0].text;
	}

	/**
	 * Shows the wait screen until {@link #hideProgress(WindowController)}.
	 */
	static WindowController showProgress() {
		final WindowController wc = HCLib.getGUI().showWaitScreen(null, null);
		// Counted only after the wait screen exists, so a failed show leaves the count unchanged.
		setWaitMode(true);
		return wc;
	}

	static void hideProgress(WindowController wc) {
		// A null controller leaves the count alone. Passing back exactly what showProgress
		// returned keeps the counts balanced.
		if (wc != null) {
			wc.close();
			setWaitMode(false);
		}
	}

	static WindowController showWaitWindow() {
		return showProgress();
	}

	static void closeWaitWindow(WindowController wc) {
		hideProgress(wc);
	}

	static WindowController showWaitForm() {
		return showProgress();
	}

	static void closeForm(WindowController wc) {
		hideProgress(wc);
	}

	static WindowController openOverlayWindow() {
		return showProgress();
	}

	static void closeOverlayWindow(WindowController wc) {
		hideProgress(wc);
	}

	/** Waits until the handler has its result. */
	static Object waitForResult(ResultHandler handler) {
		return handler.await();
	}

	static Object awaitResult(ProgressResultListener listener) {
		return waitForResult(listener);
	}
}
