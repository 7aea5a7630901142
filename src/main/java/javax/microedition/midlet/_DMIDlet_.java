package javax.microedition.midlet;

import com.jalrorel.sdk.HCMIDlet;

/**
 * The MIDlet of HCAppBase mode: it only registers itself with the SDK (HCMIDlet's constructor
 * calls HCLib.setMidlet). The application's life cycle goes to the HCAppBase, and its frames are
 * drawn by the GL renderer, so the MIDlet hooks do nothing.
 */
public final class _DMIDlet_ extends HCMIDlet {

	/**
	 * Its only work is in HCMIDlet's constructor, which this one calls implicitly.
	 */
	public _DMIDlet_() {
	}

	/**
	 * Empty because the GL renderer draws the frames.
	 */
	@Override
	protected void forceRedraw() {
	}

	@Override
	protected void startApp() {
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp(final boolean unconditional) {
	}
}
