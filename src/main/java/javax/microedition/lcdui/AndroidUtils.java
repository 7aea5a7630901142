package javax.microedition.lcdui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.provider.Settings;
import android.widget.Toast;

import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.android.HCAppBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The glue between the Android activity (AppCtrl) and the MIDP/HCAppBase layers: the running
 * application objects, the activity event listeners, and access to assets, preferences and
 * system services.
 */
public final class AndroidUtils {

	/** The running MIDlet; in HCAppBase mode a _DMIDlet_ that stands for the SDK. */
	public static MIDlet midlet = null;

	/** The start class instance in HCAppBase mode. */
	public static HCAppBase hcApp = null;

	/** The class named by the config key MCN (with the screen-size class prefix). */
	public static Class<?> startClass = null;

	/** True when the start class is a MIDlet, false when it is an HCAppBase. */
	public static boolean bMIDPLayerMode = false;

	public static MidletView midletview = null;

	public static Displayable currentDisplayable = null;

	public static Canvas currentCanvas = null;

	/** The MIDlet state saved in the activity's bundle, applied to the next MIDlet created. */
	public static byte[] bbMIDletSavedInstanceState = null;

	/** The orientation the screen-size table forces, or -1 when none is forced. */
	public static int iForcedOrientation = -1;

	/** Put in front of asset names by getResourceAsStream; chosen by the screen-size table. */
	public static String strGetResourceAsStreamPrefix = null;

	/**
	 * The demo module of a demo build. HCLib asks it through DCall: in a demo build its equals
	 * answers the SDK's demo calls. Nothing here sets it; without one the build is not a demo.
	 */
	public static Object androidDemoModule = null;

	/** The install referrer: both the preferences file name and the key it is stored under. */
	public static final String REFERRER_PARAM = "referrer";

	/**
	 * A value that makes sharedProperties remove its key. It is compared by identity, so no
	 * stored text can be taken for it.
	 */
	public static final String sharedPropertiesDeleteKey = new String("");

	/**
	 * The set id is appended: set 3 lives in the preferences file shared_properties_3.
	 */
	private static final String SHARED_PROPERTIES_NAME = "shared_properties_";

	/** Activity status codes: 0 create, 1 destroy, 2 pause, 3 resume, 4 start, 5 stop, 6 restart. */
	public static interface ActivityEventListener {
		public void onActivityEvent(int type);
	}

	public static interface ActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Vector for its synchronized add and remove; the call methods walk a copy.
	 */
	private static final Vector<ActivityEventListener> statusListeners = new Vector<ActivityEventListener>();
	private static final Vector<ActivityResultListener> resultListeners = new Vector<ActivityResultListener>();

	private AndroidUtils() {
	}

	public static void addActivityStatusListener(final ActivityEventListener listener) {
		statusListeners.addElement(listener);
	}

	public static void removeActivityStatusListener(final ActivityEventListener listener) {
		statusListeners.removeElement(listener);
	}

	public static void addActivityResultListener(final ActivityResultListener listener) {
		resultListeners.addElement(listener);
	}

	public static void removeActivityResultListener(final ActivityResultListener listener) {
		resultListeners.removeElement(listener);
	}

	/**
	 * Calls the listeners in the order they were added. The list is copied first, so a listener
	 * may add or remove listeners; the change counts from the next event.
	 */
	public static void callActivityStatusListeners(final int type) {
		final Object[] listeners = statusListeners.toArray();

		for (int i = 0; i < listeners.length; i++) {
			((ActivityEventListener) listeners[i]).onActivityEvent(type);
		}
	}

	/**
	 * Same copy-then-call rule as the status listeners; every listener gets every result, whatever
	 * the request code.
	 */
	public static void callActivityResultListeners(final int requestCode, final int resultCode, final Intent data) {
		final Object[] listeners = resultListeners.toArray();

		for (int i = 0; i < listeners.length; i++) {
			((ActivityResultListener) listeners[i]).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called by AppCtrl.onStart in a demo build (config DMVER2) in place of AppCtrl.start: the
	 * library gets leave to start only while a demo module is in place.
	 */
	public static void processDemo_onStart() {
		// Does nothing unless both a demo module and the app control exist; there is no retry
		// here.
		if (androidDemoModule != null && AppCtrl.appcontrol != null) {
			AppCtrl.appcontrol.start();
		}
	}

	public static Canvas getCurrentCanvas() {
		return currentCanvas;
	}

	/** The current canvas when it is an AndroidCanvas, else null. */
	public static AndroidCanvas getCurrentAndroidCanvas() {
		// Read once into a local so the check and the cast see the same canvas if another thread
		// swaps it.
		final Canvas c = currentCanvas;

		return c instanceof AndroidCanvas ? (AndroidCanvas) c : null;
	}

	/**
	 * Sets matrix to a MIDP sprite transform (Sprite.TRANS_*) about the origin, followed by a move
	 * to x, y. Mirroring is about the vertical axis and comes before the clockwise turn.
	 */
	public static void fillTransformMatrix(final Matrix matrix, final int transform, final int x, final int y) {
		matrix.reset();

		// Post-operations apply in order: the mirror (x scaled by -1), then the turn, then the
		// move.
		switch (transform) {
			case Sprite.TRANS_MIRROR_ROT180:
				matrix.postScale(-1f, 1f);
				matrix.postRotate(180f);
				break;
			case Sprite.TRANS_MIRROR:
				matrix.postScale(-1f, 1f);
				break;
			case Sprite.TRANS_ROT180:
				matrix.postRotate(180f);
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				matrix.postScale(-1f, 1f);
				matrix.postRotate(270f);
				break;
			case Sprite.TRANS_ROT90:
				matrix.postRotate(90f);
				break;
			case Sprite.TRANS_ROT270:
				matrix.postRotate(270f);
				break;
			// Example: (1, 0) is mirrored to (-1, 0) and turned 90 degrees to (0, -1).
			case Sprite.TRANS_MIRROR_ROT90:
				matrix.postScale(-1f, 1f);
				matrix.postRotate(90f);
				break;
			// Unknown transform values also land here and give only the move.
			default: // TRANS_NONE
				break;
		}

		// Added last so the move is neither mirrored nor turned: the origin lands on x, y.
		matrix.postTranslate(x, y);
	}

	/** Shows a toast on the UI thread. */
	public static void showToast(final String text, final boolean durationLong) {
		// A toast must be made on the UI thread; this returns before it shows.
		AppCtrl.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppCtrl.context, text, durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** True when the app holds the given permission. */
	public static boolean checkPermission(final String permission) {
		// Outside a binder call the calling process is the app itself, so this checks the app's
		// own grant.
		return AppCtrl.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The device's Android id, or "" when it has none. */
	public static String getDeviceUniqueString() {
		final String id = Settings.Secure.getString(AppCtrl.context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Empty string rather than null, so callers need no null check.
		return id != null ? id : "";
	}

	/**
	 * Opens an asset. A leading '/' (the MIDP resource form) is dropped. With a screen-size prefix
	 * set, the prefixed asset is tried first, then the plain one.
	 *
	 * @return the stream, or null when there is no such asset
	 */
	public static InputStream getResourceAsStream(final String name) {
		// "/img/a.png" becomes "img/a.png"; with prefix "hd/", "hd/img/a.png" is tried first.
		final String path = assetPath(name);

		if (strGetResourceAsStreamPrefix != null) {
			try {
				// A missing prefixed asset falls through to the plain name.
				return AppCtrl.context.getAssets().open(strGetResourceAsStreamPrefix + path);
			} catch (final IOException e) {
			}
		}

		try {
			return AppCtrl.context.getAssets().open(path);
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * Opens an uncompressed asset as a file descriptor (for the media player).
	 *
	 * @return the descriptor, or null when there is no such asset
	 */
	public static AssetFileDescriptor getResourceAsAssetFileDescriptor(final String name) {
		try {
			// Unlike getResourceAsStream, no screen-size prefix is tried; openFd also fails on
			// compressed assets, giving null.
			return AppCtrl.context.getAssets().openFd(assetPath(name));
		} catch (final IOException e) {
			return null;
		}
	}

	private static String assetPath(final String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void deleteDirectory(final File file) {
		// listFiles is null for a plain file or an unreadable directory; then only the file itself
		// is deleted. Failures are not reported.
		final File[] children = file.listFiles();

		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteDirectory(children[i]);
			}
		}

		// Children go first, since only an empty directory can be deleted.
		file.delete();
	}

	/**
	 * Reads and writes the string properties of the preferences set {@code id}. Each entry of
	 * {@code values} is stored, or removed when its value is sharedPropertiesDeleteKey; a null
	 * table only reads.
	 *
	 * @return all properties of the set after the write
	 */
	public static Hashtable sharedProperties(final int id, final Hashtable values) {
		// Mode 0 is MODE_PRIVATE.
		final SharedPreferences prefs = AppCtrl.context.getSharedPreferences(SHARED_PROPERTIES_NAME + id, 0);

		if (values != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			for (final Enumeration keys = values.keys(); keys.hasMoreElements();) {
				final String key = keys.nextElement().toString();
				final Object value = values.get(key);

				// Identity, not equals: an empty string from a caller is stored as empty, and only
				// this exact object removes a key.
				if (value == sharedPropertiesDeleteKey) {
					editor.remove(key);
				} else {
					// Non-string values are stored as their text and come back as strings.
					editor.putString(key, value.toString());
				}
			}

			// commit writes synchronously, before the values are read back below.
			editor.commit();
		}

		final Hashtable result = new Hashtable();

		for (final Iterator<? extends Map.Entry<String, ?>> it = prefs.getAll().entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, ?> entry = it.next();

			// Values of other types in the same file, such as ints or booleans, are left out of
			// the result.
			if (entry.getValue() instanceof String) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * The Google Play licensing/billing public key: not in this source, so it stays blank and the
	 * signature checks refuse.
	 */
	public static String getAM_BASE64_PUBLIC_KEY() {
		return null;
	}

	/** The Cafe Bazaar billing public key: not in this source, so it stays blank. */
	public static String getBAZAAR_BASE64_PUBLIC_KEY() {
		return null;
	}
}
