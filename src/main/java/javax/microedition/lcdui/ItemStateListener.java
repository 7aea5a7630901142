package javax.microedition.lcdui;

/**
 * Listens to the items of a Screen (Screen.itemStateListener).
 */
public interface ItemStateListener {
}
