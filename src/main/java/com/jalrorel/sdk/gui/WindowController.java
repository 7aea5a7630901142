package com.jalrorel.sdk.gui;

/**
 * A window shown by a {@link GUI}: a dialog, wait screen, banner or article panel.
 */
public interface WindowController {
	
	/**
	 * Removes the window; its result listener is told as the implementation decides.
	 */
	public void close();
	
	/**
	 * The anchor given to the last setPosition (Graphics anchor flags).
	 */
	public int getAnchor();
	
	/**
	 * Size and position reflect the last refresh; setPosition alone does not change them.
	 */
	public int getWidth();
	
	public int getHeight();
	
	public int getX();
	
	public int getY();
	
	/**
	 * Applies the position staged by setPosition and relayouts the window.
	 */
	public void refresh();
	
	/**
	 * Stages a new position; it takes effect at the next refresh.
	 *
	 * @param anchor Graphics anchor flags, for example TOP | LEFT (20)
	 */
	public void setPosition(int x, int y, int anchor);
}
