package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.OnResultListener;

/**
 * The SDK's user interface: draws its windows over the application and takes input before it.
 * HCLib holds one instance (HCLib.init's last argument, else a DefaultGUI) and hands it the
 * application's frames, keys and pointer events.
 */
public interface GUI {
	
	/**
	 * True while the GUI shows anything (a window, a dialog, the background screen), so the
	 * application should leave input to it.
	 */
	public boolean isActive();
	
	/**
	 * True while the application is covered by the GUI's default (background) screen.
	 */
	public boolean isAppOnBackground();
	
	/**
	 * True while a window covers the whole screen (a modal one).
	 */
	public boolean isFullScreen();
	
	/**
	 * True when the GUI draws itself through onDraw rather than through native screens.
	 */
	public boolean isUseGraphics();
	
	/**
	 * The display size changed (also called once at start).
	 */
	public void onDisplayResize(int width, int height);
	
	/**
	 * Draws the GUI over the application's frame; call after the application has drawn.
	 */
	public void onDraw(RenderContext rc);
	
	/**
	 * A key event in the toolkit's codes.
	 *
	 * @param action 0 pressed, 1 released, 2 repeated (HCLib.KEY_EVENT_*)
	 * @param key 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key, 7 back
	 *            (HCLib.KEY_ACTION_*)
	 * @return true when the GUI consumed the key and the application must not act on it
	 */
	public boolean onKeyEvent(int action, int key);
	
	/**
	 * A pointer event in screen pixels.
	 *
	 * @param action 0 pressed, 1 released, 2 dragged
	 * @return true when the GUI consumed the event and the application must not act on it
	 */
	public boolean onPointerEvent(int action, int x, int y);
	
	/**
	 * Runs the GUI's logic once per frame: queued input, animations, window updates.
	 */
	public void onUpdate();
	
	/**
	 * Shows or hides the default (background) screen behind the GUI's windows.
	 */
	public void setAppOnBackground(boolean value);
	
	/**
	 * Shows an image (banner or animation) at x, y.
	 *
	 * @param anchor Graphics anchor flags for x, y
	 * @param modal true puts it over the other windows, false under them
	 * @param onClick told when the image is tapped
	 * @param onResult told when the window closes
	 */
	public WindowController showAnimation(AsyncImage image, int x, int y, int anchor, boolean modal, OnResultListener onClick, OnResultListener onResult);
	
	/**
	 * Shows the list of articles; null when there are none.
	 */
	public WindowController showArticles(int numNewArticles, Article[] articles, OnResultListener onResult);
	
	/**
	 * Shows the button that opens the articles, with the count of new articles on it.
	 */
	public WindowController showArticlesButton(int x, int y, int width, int height, int numNewArticles, OnResultListener onResult, OnResultListener onButton);
	
	/**
	 * Shows a form of text inputs; the result is the inputs (edited in place) or null on cancel.
	 */
	public WindowController showInputBox(Label title, Label message, TextInput[] inputs, Button affirmative, Button cancel, OnResultListener onResult);
	
	/**
	 * Shows a message with buttons; the result is the index of the chosen button.
	 *
	 * @param cancelButton the index of the button back acts as, or -1
	 */
	public WindowController showMessageBox(Label title, Label message, Button[] buttons, int cancelButton, OnResultListener onResult);
	
	/**
	 * Shows a message with buttons; a single button is also the cancel button.
	 */
	public WindowController showMessageBox(Label title, Label message, Button[] buttons, OnResultListener onResult);
	
	/**
	 * Shows the profile manager, where the GUI has one (else null).
	 */
	public WindowController showProfileManager(OnResultListener onResult);
	
	/**
	 * Shows the promo code dialog with its three labels, a button for each entry of promocodes,
	 * and the create, import, add and cancel buttons; onResult is told the outcome.
	 */
	public WindowController showPromocodeDialog(Label title, Label description, Label promocodeDescription, Button btnCreate, Button btnImport, Button btnAddPromocode, Button btnCancel, Button[] promocodes, OnResultListener onResult);
	
	/**
	 * Shows a list of items to choose from, one (exclusive) or several.
	 */
	public WindowController showSelectBox(Label title, Label message, Button[] items, boolean exclusive, Button affirmative, Button cancel, OnResultListener onResult);
	
	/**
	 * Shows a wait screen until the returned window is closed.
	 */
	public WindowController showWaitScreen(Label text, OnResultListener onResult);
}
