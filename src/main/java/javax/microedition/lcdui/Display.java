package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The one display: it keeps the current displayable in AndroidUtils (and the current canvas,
 * which the view sends its keys and touches to).
 */
public class Display {
	private static final Display display = new Display();

	private Display() {
	}

	public static Display getDisplay(MIDlet m) {
		// m is not used: every caller gets the same Display.
		return display;
	}

	public Displayable getCurrent() {
		return AndroidUtils.currentDisplayable;
	}

	/** Hides the current displayable and shows d; null shows nothing. */
	public void setCurrent(Displayable d) {
		final Displayable prev = AndroidUtils.currentDisplayable;
		// Showing the current displayable again does nothing, so its onSetCurrent (and a Form's
		// rebuild) does not run twice.
		if (prev == d) {
			return;
		}

		// The old displayable is hidden and told while AndroidUtils still names it as current.
		if (prev != null) {
			LinkLcdui.hideDisplayable(prev);
			prev.onUnsetCurrent();
		}

		AndroidUtils.currentDisplayable = d;
		// Cleared for anything that is not a Canvas, so keys and touches stop reaching a hidden
		// canvas.
		AndroidUtils.currentCanvas = d instanceof Canvas ? (Canvas) d : null;
		if (d != null) {
			LinkLcdui.showDisplayable(d);
			d.onSetCurrent();
		}
	}
}
