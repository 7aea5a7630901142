package javax.microedition.lcdui;

/**
 * A MIDP alert; only its dismiss command is used here.
 */
public class Alert extends Screen {
	/** The command that closes an alert. */
	public static final Command DISMISS_COMMAND = new Command("", Command.OK, 0);
}
