package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Something Display can show: a Canvas or a Screen. It holds the title, the commands and their
 * listener, and whether it is the shown one.
 */
public abstract class Displayable {
	protected String strTitle = null;
	protected CommandListener commandListener = null;
	protected final Vector<Command> commands = new Vector<Command>();
	/** Set while this is the current displayable (see LinkLcdui). */
	protected volatile boolean bStateCurrent = false;

	public void addCommand(Command cmd) {
		// Command does not override equals, so this check is by identity: the same object is never
		// held twice.
		if (!commands.contains(cmd)) {
			commands.addElement(cmd);
		}
	}

	public void removeCommand(Command cmd) {
		// Removing a command that is not held does nothing.
		commands.removeElement(cmd);
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public void setTitle(String s) {
		strTitle = s;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public boolean isShown() {
		// bStateCurrent is volatile, so a read on another thread sees the latest set.
		return bStateCurrent;
	}

	void setStateCurrent(boolean current) {
		bStateCurrent = current;
	}

	/** Called by Display when this becomes the current displayable. */
	protected void onSetCurrent() {
	}

	/** Called by Display when another displayable replaces this one. */
	protected void onUnsetCurrent() {
	}
}
