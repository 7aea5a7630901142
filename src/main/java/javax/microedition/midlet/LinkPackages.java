package javax.microedition.midlet;

import javax.microedition.lcdui.AndroidUtils;

/**
 * Gives AppCtrl, in another package, the MIDlet life-cycle calls: it moves the current MIDlet
 * (AndroidUtils.midlet) between states, calling its startApp, pauseApp and destroyApp.
 */
public final class LinkPackages {

	public static final int STATE_ACTIVE = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_DESTROYED = 3;

	private LinkPackages() {
	}

	/**
	 * Moves the current MIDlet to STATE_ACTIVE or STATE_PAUSED. A call for the state it is in
	 * already, or on a destroyed MIDlet, does nothing.
	 */
	public static void setState(final int newState) {
		final MIDlet midlet = AndroidUtils.midlet;

		// Destroyed is final: no call brings the MIDlet back.
		if (midlet == null || midlet.state == newState || midlet.state == STATE_DESTROYED) {
			return;
		}

		if (newState == STATE_ACTIVE) {
			// The state is set before the callback, so a setState for the same state made from
			// inside startApp does nothing.
			midlet.state = STATE_ACTIVE;
			midlet.startApp();
		} else if (newState == STATE_PAUSED && midlet.state == STATE_ACTIVE) {
			midlet.state = STATE_PAUSED;
			midlet.pauseApp();
		}
	}

	/** Destroys the current MIDlet, unless it is destroyed already. */
	public static void destroyApp(final boolean unconditional) {
		final MIDlet midlet = AndroidUtils.midlet;

		if (midlet != null && midlet.state != STATE_DESTROYED) {
			// Marked before destroyApp, so a nested call does not destroy it twice.
			midlet.state = STATE_DESTROYED;
			midlet.destroyApp(unconditional);
		}
	}
}
