/*
 * Static helpers that set a Displayable's current state through setStateCurrent: false to hide it,
 * true to show it.
 */
package javax.microedition.lcdui;

public class LinkLcdui {

    public static final void hideDisplayable(Displayable mDisplayable) {
        // hide the displayable
        mDisplayable.setStateCurrent(false);
    }

    public static final void showDisplayable(Displayable mDisplayable) {
        // show the displayable
        mDisplayable.setStateCurrent(true);
    }
}
