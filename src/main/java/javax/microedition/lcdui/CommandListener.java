package javax.microedition.lcdui;

/**
 * Set per displayable with Displayable.setCommandListener; a later call replaces the earlier
 * listener.
 */
public interface CommandListener {
	/** Called when the user chooses command c of displayable d. */
	public void commandAction(Command c, Displayable d);
}
