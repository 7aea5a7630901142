package javax.microedition.lcdui;

/**
 * A command of a displayable; a Screen shows it as a button.
 */
public class Command {
	public static final int CANCEL = 3;
	public static final int OK = 4;

	final String label;
	final String longLabel;
	final int commandType;
	final int priority;

	public Command(String label, int commandType, int priority) {
		this.label = label;
		// This is the only constructor, so longLabel is always null.
		this.longLabel = null;
		this.commandType = commandType;
		this.priority = priority;
	}

	public int getCommandType() {
		return commandType;
	}

	public int getPriority() {
		return priority;
	}
}
