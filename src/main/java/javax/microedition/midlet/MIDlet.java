package javax.microedition.midlet;

import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;
import com.jalrorel.sdk.android.AppCtrl;

import java.io.IOException;
import java.util.Map;

/**
 * The MIDP application model over the Android activity. AppCtrl creates the MIDlet and drives its
 * life cycle through LinkPackages; the application properties are the entries of the app config
 * file that AppCtrl reads.
 */
public abstract class MIDlet {

	/** The life-cycle state, one of the LinkPackages states; a new MIDlet is paused. */
	int state = LinkPackages.STATE_PAUSED;

	protected MIDlet() {
	}

	/** Called when the MIDlet becomes active. */
	protected abstract void startApp();

	/** Called when the MIDlet leaves the active state. */
	protected abstract void pauseApp();

	/** Called before the MIDlet is destroyed. */
	protected abstract void destroyApp(boolean unconditional);

	/**
	 * @return the value of the given key in the app config, or null when it has none
	 */
	public String getAppProperty(final String key) {
		final AppCtrl ctrl = AppCtrl.appcontrol;
		// With no controller or no config, the result is null, as for an absent key.
		final Map config = ctrl != null ? ctrl.getStrings() : null;
		final Object value = config != null ? config.get(key) : null;

		// Values that are not strings are returned through toString.
		return value != null ? value.toString() : null;
	}

	/**
	 * Tells the platform that the MIDlet has ended: it is destroyed without a destroyApp call and
	 * the activity is finished.
	 */
	public final void notifyDestroyed() {
		// Marked first, so any later LinkPackages.destroyApp skips destroyApp and setState does
		// nothing.
		state = LinkPackages.STATE_DESTROYED;

		final AppCtrl ctrl = AppCtrl.appcontrol;

		if (ctrl != null) {
			ctrl.destroy();
		}
	}

	/** Writes the state kept across activity restarts; nothing by default. */
	public void onSaveState(final DataOutputStreamEx out) throws IOException {
	}

	/** Reads what onSaveState wrote, before the MIDlet is started; nothing by default. */
	public void onRestoreState(final DataInputStreamEx in) throws IOException {
	}
}
