/*
 * Implements the GUI interface with native LCDUI forms for message, select and input dialogs, and
 * with canvas-drawn overlays for animations, background dimming and a wait spinner. Each dialog
 * method builds a Form and hands it to an inner Window thread. That thread puts the form on the
 * Display, polls until close() is called, reports its result through onResult, and then restores
 * the screen that was showing before. Animation windows live in a list that onDraw paints and that
 * pointer and key events walk from top to bottom. Static fields hold the screen owner, the wait
 * counter and the modal click state, and all instances share them.
 */
package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class DefaultGUI implements GUI {
	
	/**
	 * Guards swaps of the displayed screen together with currentWindow, so a window restores its
	 * predecessor only while it is still on top.
	 */
	private static final Object lock = new Object();
	/**
	 * The Window whose Displayable is on screen. Each running dialog records this as its
	 * predecessor and puts it back when it finishes.
	 */
	private static Window currentWindow = null;
	/**
	 * Lazily built 10x10 semi-transparent black tile, reused for every dim overlay.
	 */
	private static Image dimImage = null;
	/**
	 * Number of wait screens created but not yet closed. The spinner is drawn while this is above
	 * zero.
	 */
	private static int waitCount = 0;
	/**
	 * Accepted tap rectangle while a modal is set, stored as minX, maxX, minY, maxY.
	 */
	private static final int[] clickBounds = new int[]{ 0, 0, 0, 0 };
	/**
	 * A value of -1 means no modal. Any higher value routes pointer events to clickBounds and
	 * modalCallback instead of to the windows.
	 */
	private static int modalState = -1;
	private static OnResultListener modalCallback = null;
	private static OnResultListener pendingCallback = null;
	
	private MIDlet midlet = null;
	/**
	 * Animation windows in drawing order, with the last one on top. Access is guarded by
	 * synchronizing on the vector itself.
	 */
	private final Vector windows = new Vector();
	private int displayWidth = 0;
	private int displayHeight = 0;
	private boolean inBackground = false;
	/**
	 * Spinner rotation in degrees, advanced on every frame in which the spinner is drawn.
	 */
	private int arcAngle = 0;
	
	private void drawDimOverlay(Graphics g) {
		try {
			if (dimImage == null) {
				// Each of the 100 pixels is ARGB 0x70000000: black with alpha 0x70, about 44%
				// opacity once the image is built with alpha processing.
				int[] pixels = new int[100];
				for (int i = 0; i < pixels.length; ++i) {
					pixels[i] = 0x70000000;
				}
				dimImage = Image.createRGBImage(pixels, 10, 10, true);
			}
			// Tiles run past the display edge so sizes that are not multiples of 10 are still
			// covered. For example, width 245 draws tiles at x = 0, 10, … 240.
			for (int y = 0; y <= this.displayHeight + 1; y += dimImage.getHeight()) {
				for (int x = 0; x <= this.displayWidth + 1; x += dimImage.getWidth()) {
					g.drawImage(dimImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public DefaultGUI(MIDlet midlet) {
		this.midlet = midlet;
	}
	
	private void addWindow(Window wnd) {
		synchronized (this.windows) {
			this.windows.addElement(wnd);
		}
	}
	
	private void drawSpinner(Graphics g) {
		try {
			// The radius is one twentieth of the shorter side, for example 12 on a 240x320
			// display.
			int r = Math.min(this.displayWidth, this.displayHeight) / 20;
			int x = this.displayWidth / 2;
			int y = this.displayHeight / 2;
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, this.displayWidth, this.displayHeight);
			// Two 42-degree wedges half a turn apart. Negating arcAngle makes them turn clockwise
			// as the angle grows.
			g.fillArc(x, y, r * 2, r * 2, 0 - this.arcAngle, 42);
			g.fillArc(x, y, r * 2, r * 2, 0 - this.arcAngle + 180, 42);
			// At 18 degrees per frame, a full turn takes 20 frames. The modulo keeps the angle
			// within 0..359.
			this.arcAngle += 18;
			if (this.arcAngle >= 360) {
				this.arcAngle %= 360;
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private void removeWindow(Window wnd) {
		synchronized (this.windows) {
			this.windows.removeElement(wnd);
		}
	}
	
	public boolean isActive() {
		// True while a dialog is on screen, a modal is set, the app is dimmed in the background,
		// or any animation window exists.
		return (currentWindow != null) || (modalState > -1) || this.inBackground || (this.windows.size() > 0);
	}
	
	public boolean isAppOnBackground() {
		return this.inBackground;
	}
	
	public boolean isFullScreen() {
		return false;
	}
	
	public boolean isUseGraphics() {
		return true;
	}
	
	public void onDisplayResize(int width, int height) {
		this.displayWidth = width;
		this.displayHeight = height;
	}
	
	public void onDraw(RenderContext g) {
		if (g != null) {
			// Windows paint in list order, so later animations cover earlier ones. Dimming and
			// then the spinner are drawn above all of them.
			if (this.windows.size() > 0) {
				synchronized (this.windows) {
					for (int i = 0; i < this.windows.size(); ++i) {
						((Window)this.windows.elementAt(i)).paint(g.graphics);
					}
				}
			}
			if (this.inBackground) {
				drawDimOverlay(g.graphics);
			}
			if (waitCount > 0) {
				drawSpinner(g.graphics);
			}
		}
	}
	
	public boolean onKeyEvent(int action, int key) {
		// a released back key cancels the current window
		if ((currentWindow != null) && (action == HCLib.KEY_EVENT_RELEASED) && (key == HCLib.KEY_ACTION_BACK)) {
			try {
				// This only sets a flag. The window's own thread sees it in its polling loop and
				// runs triggerCancel there.
				currentWindow.cancelRequested = true;
				return true;
			} catch (Exception e) {}
		} else if (this.windows.size() > 0) {
			synchronized (this.windows) {
				// Windows are asked from the top down. handleKey returns false for every window,
				// so this loop never consumes a key.
				for (int i = this.windows.size() - 1; i >= 0; --i) {
					Window wnd = (Window)this.windows.elementAt(i);
					if (wnd.handleKey(action, key)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean onPointerEvent(int action, int x, int y) {
		boolean result;
		try {
			result = true;
			// While a modal is set, only taps inside clickBounds are consumed and they notify
			// modalCallback. Taps outside return false so they pass through.
			if (modalState > -1) {
				if ((x < clickBounds[0]) || (x > clickBounds[1]) ||
						(y < clickBounds[2]) || (y > clickBounds[3])) {
					result = false;
				} else if (modalCallback != null) {
					modalCallback.onResult(null);
				}
			} else {
				if (this.windows.size() > 0) {
					synchronized (this.windows) {
						for (int i = this.windows.size() - 1; i >= 0; --i) {
							Window wnd = (Window)this.windows.elementAt(i);
							// handlePointer always returns false, so every animation window
							// receives the tap and the loop falls through to the check below.
							if (wnd.handlePointer(action, x, y)) {
								return result;
							}
						}
					}
				}
				// The tap is consumed when the GUI is active and the current window is not type 5.
				// If the GUI is active without a currentWindow, the dereference throws, and the
				// catch below returns false.
				result = this.isActive() && (currentWindow.type != 5);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public void onUpdate() {
	}
	
	public void setAppOnBackground(boolean value) {
		this.inBackground = value;
	}
	
	public WindowController showAnimation(AsyncImage anim, int x, int y, int anchor, boolean modal, OnResultListener onClick, OnResultListener onResult) {
		// Type 8 window with the image as payload. It is never started as a thread and exists only
		// in the windows list until close(). It draws at 0,0 with anchor 0 until setPosition is
		// followed by refresh.
		Window result = new Window(
				8, null, null, anim, onResult, onClick);
		this.addWindow(result);
		return result;
	}
	
	public WindowController showArticles(int numNewArticles, Article[] articles, OnResultListener onResult) {
		return null;
	}
	
	public WindowController showArticlesButton(int x, int y, int width, int height, int numNewArticles, OnResultListener onResult, OnResultListener onButton) {
		return null;
	}
	
	public WindowController showInputBox(Label text, Label msg, TextInput[] inputs, Button affirmative, Button cancel, OnResultListener onResult) {
		String tmpText = (text == null) ? null : text.text;
		String tmpMessage = (msg == null) ? null : msg.text;
		Form form = new Form(tmpText);
		if (tmpMessage != null) {
			form.append(new StringItem(null, tmpMessage));
		}
		if ((inputs != null) && (inputs.length > 0)) {
			for (int i = 0; i < inputs.length; ++i) {
				// SENSITIVE asks the platform not to keep the typed text in its input
				// dictionaries. UNEDITABLE and PASSWORD are added per input.
				int tmpFlags = TextField.SENSITIVE | TextField.NON_PREDICTIVE;
				tmpFlags |= (inputs[i].editable ? 0 : TextField.UNEDITABLE);
				tmpFlags |= (inputs[i].hidden ? TextField.PASSWORD : 0);
				TextField tmpField = new TextField(inputs[i].label, inputs[i].text, inputs[i].maxSize, tmpFlags);
				tmpField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND);
				form.append(tmpField);
			}
		}
		int tmpNumCommands = 0;
		if (affirmative != null) {
			tmpNumCommands++;
		}
		if (cancel != null) {
			tmpNumCommands++;
		}
		// With both buttons, OK takes slot 0 and Cancel the last slot. With one button, index 0
		// and length-1 coincide, so it fills the single slot.
		Command[] cmds = (tmpNumCommands > 0) ? new Command[tmpNumCommands] : null;
		if (cmds != null) {
			if (affirmative != null) {
				cmds[0] = new Command(affirmative.text, Command.OK, 1);
			}
			if (cancel != null) {
				cmds[cmds.length - 1] = new Command(cancel.text, Command.CANCEL, 2);
			}
			for (int i = 0; i < cmds.length; ++i) {
				form.addCommand(cmds[i]);
			}
		}
		Window wnd = new Window(
				3, form, cmds, inputs, onResult);
		// Returns once the window thread has put the form on screen, not when the user answers.
		// The answer arrives through onResult.
		wnd.startAndWait();
		return wnd;
	}
	
	public WindowController showMessageBox(Label text, Label msg, Button[] buttons, int cancelButton, OnResultListener onResult) {
		String tmpText = (text == null) ? null : text.text;
		String tmpMessage = (msg == null) ? null : msg.text;
		Form form = new Form(tmpText);
		if (tmpMessage != null) {
			form.append(new StringItem(null, tmpMessage));
		}
		Command[] cmds = null;
		if ((buttons != null) && (buttons.length > 0)) {
			cmds = new Command[buttons.length];
			for (int i = 0; i < buttons.length; ++i) {
				// The priority is the index plus one, which commandAction turns back into the
				// button index. For example, the third button gets priority 3 and reports 2.
				cmds[i] = new Command(buttons[i].text, ((i == cancelButton) ? Command.CANCEL : Command.OK), i + 1);
				form.addCommand(cmds[i]);
			}
		}
		Window wnd = new Window(
				1, form, cmds, null, onResult);
		wnd.startAndWait();
		return wnd;
	}
	
	public WindowController showMessageBox(Label text, Label msg, Button[] buttons, OnResultListener onResult) {
		// A single button also acts as the cancel button, so the back key can dismiss it. With
		// more buttons, index -1 matches none, so no command is CANCEL.
		return this.showMessageBox(text, msg, buttons, (buttons != null) && (buttons.length == 1) ? 0 : -1, onResult);
	}
	
	public WindowController showProfileManager(OnResultListener onResult) {
		return null;
	}
	
	public WindowController showPromocodeDialog(Label title, Label promoCode, Label promoDesc, Button freeBtn, Button paidBtn, Button promoBtn, Button scanBtn, Button[] dealItems, OnResultListener onResult) {
		return null;
	}
	
	public WindowController showSelectBox(Label text, Label msg, Button[] items, boolean exclusive, Button affirmative, Button cancel, OnResultListener onResult) {
		String tmpText = (text == null) ? null : text.text;
		String tmpMessage = (msg == null) ? null : msg.text;
		Form form = new Form(tmpText);
		if (tmpMessage != null) {
			form.append(new StringItem(null, tmpMessage));
		}
		ChoiceGroup grp = null;
		if ((items != null) && (items.length > 0)) {
			grp = new ChoiceGroup(null, exclusive ? ChoiceGroup.EXCLUSIVE : ChoiceGroup.MULTIPLE);
			form.append(grp);
			for (int i = 0; i < items.length; ++i) {
				grp.append(items[i].text, null);
			}
			if (exclusive) {
				// Exclusive groups start with the first item chosen, so a selection always exists.
				grp.setSelectedIndex(0, true);
			}
		}
		int tmpNumCommands = 0;
		if (affirmative != null) {
			tmpNumCommands++;
		}
		if (cancel != null) {
			tmpNumCommands++;
		}
		Command[] cmds = (tmpNumCommands > 0) ? new Command[tmpNumCommands] : null;
		if (cmds != null) {
			if (affirmative != null) {
				cmds[0] = new Command(affirmative.text, Command.OK, 1);
			}
			if (cancel != null) {
				cmds[cmds.length - 1] = new Command(cancel.text, Command.CANCEL, 2);
			}
			for (int i = 0; i < cmds.length; ++i) {
				form.addCommand(cmds[i]);
			}
		}
		// The ChoiceGroup, or null when there are no items, becomes the payload that commandAction
		// reads back.
		Window wnd = new Window(
				2, form, cmds, grp, onResult);
		wnd.startAndWait();
		return wnd;
	}
	
	public WindowController showWaitScreen(Label text, OnResultListener onResult) {
		// Creating a type 7 window raises waitCount so the spinner appears. The window is neither
		// started nor listed, and close() lowers the count and calls onResult.
		Window result = new Window(
				7, null, null, null, onResult);
		return result;
	}
	
	/**
	 * Each dialog runs on its own thread, which owns the screen swap. Windows without a
	 * Displayable, the overlay types, return from run at once.
	 */
	private final class Window extends Thread implements WindowController, CommandListener {
		
		/**
		 * Set by run when the screen swap begins. startAndWait spins until it is true.
		 */
		private volatile boolean started = false;
		private volatile boolean closed = false;
		/**
		 * Set from the key handler's thread and consumed by the polling loop in run.
		 */
		private volatile boolean cancelRequested = false;
		private Object result = null;
		// 1 message box, 2 select box, 3 input box, 5 modal, 6 returns its payload, 7 wait screen, 8 animation
		private int type = 0;
		private Displayable displayable = null;
		private Command[] commands = null;
		private Object payload = null;
		private OnResultListener onResult = null;
		private OnResultListener onClick = null;
		/**
		 * position holds x, y and anchor as the caller sets them. renderedPosition is the copy
		 * that paint and hit testing use, updated only by refresh. Both are guarded by
		 * renderedPosition's monitor.
		 */
		private final int[] renderedPosition = new int[3];
		private final int[] position = new int[3];
		
		public Window(int type, Displayable displayable, Command[] commands, Object payload, OnResultListener onResult) {
			this(type, displayable, commands, payload, onResult, null);
		}
		
		public Window(int type, Displayable displayable, Command[] commands, Object payload, OnResultListener onResult, OnResultListener onClick) {
			// Without a MIDlet, or for a dialog type that has no Displayable, every field keeps
			// its default (type 0). Such a window is inert: close() only sets closed and run does
			// nothing.
			if (midlet != null) {
				if ((type == 5) ||
						(type == 7) ||
						(type == 8) ||
						(displayable != null)) {
					this.type = type;
					this.displayable = displayable;
					if (this.displayable != null) {
						this.displayable.setCommandListener(this);
					}
					this.commands = commands;
					this.payload = payload;
					this.onResult = onResult;
					this.onClick = onClick;
				}
			}
			// The count is raised even when the fields above were skipped, so every wait screen
			// increments it.
			if (type == 7) {
				waitCount++;
			}
		}
		
		private void startAndWait() {
			this.start();
			// Blocks the caller in 5 ms steps until run sets started. This relies on displayable
			// being non-null, which is the only case in which run sets the flag.
			Thread.yield();
			while (!this.started) {
				Utils.sleep(5);
			}
		}
		
		private void triggerCancel() {
			switch (this.type) {
			case 1:
			case 2:
			case 3:
			case 6:
				// Closes through a command of type CANCEL. A message box reports that command's
				// index; other dialogs report null. Without a CANCEL command, a back key request
				// has no effect.
				if (this.commands != null) {
					for (int i = 0; i < this.commands.length; ++i) {
						if ((this.commands[i] != null) &&
								(this.commands[i].getCommandType() == Command.CANCEL)) {
							if (this.type == 1) {
								this.result = new Integer(i);
							} else {
								this.result = null;
							}
							this.close();
						}
					}
				}
				break;
			}
		}
		
		public void paint(Graphics g) {
			switch (this.type) {
			case 8:
				try {
					AsyncImage anim = (AsyncImage)this.payload;
					if ((anim != null) && anim.isReady() && (anim.getImage() != null)) {
						// Draws at renderedPosition rather than position, so a setPosition call
						// shows only after refresh.
						synchronized (this.renderedPosition) {
							g.drawImage(anim.getImage(),
									this.renderedPosition[0],
									this.renderedPosition[1], this.renderedPosition[2]);
						}
					}
				} catch (Exception e) {e.printStackTrace();}
				break;
			}
		}
		
		public boolean handleKey(int action, int key) {
			return false;
		}
		
		public boolean handlePointer(int action, int x, int y) {
			switch (this.type) {
			case 8:
				AsyncImage anim = (AsyncImage)this.payload;
				if ((this.onClick != null) && (anim != null) && anim.isReady() && (anim.getImage() != null)) {
					synchronized (this.renderedPosition) {
						// The hit box is inclusive on every side, from the rendered corner out to
						// the image width and height. The listener gets the tap relative to that
						// corner; for example, a tap at 110,60 on an image at 100,50 reports
						// {10,10}.
						if ((x >= this.renderedPosition[0]) &&
								(y >= this.renderedPosition[1]) &&
								(x <= this.renderedPosition[0] + anim.getWidth()) &&
								(y <= this.renderedPosition[1] + anim.getHeight())) {
							this.onClick.onResult(new int[]{
									x - this.renderedPosition[0],
									y - this.renderedPosition[1]
							});
						}
					}
				}
				break;
			}
			// Always reports the tap as not consumed, so windows below this one also see it.
			return false;
		}
		
		public void close() {
			// Setting closed ends run's polling loop for dialog windows. The overlay types, which
			// have no thread, undo their bookkeeping in the branches below instead.
			this.closed = true;
			if (this.type == 5) {
				// Clears the modal state and fires pendingCallback once before both callbacks are
				// dropped.
				modalState = -1;
				if (pendingCallback != null) {
					pendingCallback.onResult(null);
				}
				pendingCallback = null;
				modalCallback = null;
			} else if (this.type == 7) {
				waitCount--;
				if (this.onResult != null) {
					this.onResult.onResult(null);
				}
			} else if (this.type == 8) {
				removeWindow(this);
				if (this.onResult != null) {
					this.onResult.onResult(null);
				}
			}
		}
		
		public void commandAction(Command cmd, Displayable displayable) {
			try {
				dispatch:
				switch (this.type) {
				case 3:
					// Cancel skips validation and closes with the result left null.
					if (cmd.getCommandType() != Command.CANCEL) {
						TextInput[] textInputs = (TextInput[])this.payload;
						Form form = (Form)this.displayable;
						if ((textInputs != null) && (textInputs.length > 0) &&
								(form != null)) {
							int numItems = form.size();
							int numInputs = textInputs.length;
							// Form items and inputs are matched in order: the k-th TextField
							// belongs to inputs[k]. Non-text items, such as the leading message,
							// are skipped.
							for (int i = 0, k = 0; (i < numItems) && (k < numInputs); ++i) {
								Item field = form.get(i);
								if (field instanceof TextField) {
									String str = ((TextField)field).getString();
									TextInput ti = textInputs[k++];
									if (ti.restrictions != null) {
										for (int j = 0; j < str.length(); ++j) {
											// Each character is looked up in the restrictions
											// string. For example, restrictions "0123456789"
											// rejects "12a" at 'a'.
											if (ti.restrictions.indexOf("" + str.charAt(j)) < 0) {
												// invalid input keeps the dialog open
												showMessageBox(
														new Label(Strings.getProperty(Strings.TXT_ERROR)),
														new Label(Strings.getProperty(Strings.TXT_ERROR) + ": " + (ti.label == null ? "" : ti.label)),
														new Button[]{
															new Button(Strings.getProperty(Strings.TXT_OK), null, null, null)
														}, null);
												break dispatch;
											}
										}
									}
									if (ti.validator != null) {
										String response = ti.validator.validate(str);
										// Any non-null response rejects the input and keeps the
										// dialog open. An empty response rejects silently, while a
										// non-empty one is appended to the error text.
										if (response != null) {
											if (response.length() > 0) {
												showMessageBox(
														new Label(Strings.getProperty(Strings.TXT_ERROR)),
														new Label(Strings.getProperty(Strings.TXT_ERROR) + ": " + (ti.label == null ? "" : ti.label) + " (" + response + ")"),
														new Button[]{
															new Button(Strings.getProperty(Strings.TXT_OK), null, null, null)
														}, null);
											}
											break dispatch;
										}
									}
								}
							}
							// Texts are copied back only after every field has passed, so a
							// rejected submit leaves the TextInput objects untouched.
							for (int i = 0, k = 0; (i < numItems) && (k < numInputs); ++i) {
								Item field = form.get(i);
								if (field instanceof TextField) {
									textInputs[k++].text = ((TextField)field).getString();
								}
							}
							this.result = textInputs;
						}
					}
					this.close();
					break;
					
				case 1:
					// Recovers the button index from the priority set in showMessageBox.
					this.result = new Integer(cmd.getPriority() - 1);
					this.close();
					break;
					
				case 6:
					this.result = this.payload;
					this.close();
					break;
					
				case 2:
					if (cmd.getCommandType() != Command.CANCEL) {
						ChoiceGroup grp = (ChoiceGroup)this.payload;
						if (grp != null) {
							// getSelectedIndex returns -1 for a MULTIPLE group, so such groups
							// report an array of selection flags instead of an index.
							int selected = grp.getSelectedIndex();
							if (selected > -1) {
								this.result = new Integer(selected);
							} else {
								boolean[] flags = new boolean[grp.size()];
								grp.getSelectedFlags(flags);
								this.result = flags;
							}
						}
					}
					this.close();
					break;
				}
			} catch (Exception e) {e.printStackTrace();}
		}
		
		public int getAnchor() {
			return this.position[2];
		}
		
		public int getHeight() {
			int result = 0;
			switch (this.type) {
			case 8:
				// Only animation windows have a size; every other type reports 0.
				if (this.payload != null) {
					result = ((AsyncImage)this.payload).getHeight();
				}
				break;
			}
			return result;
		}
		
		public int getWidth() {
			int result = 0;
			switch (this.type) {
			case 8:
				if (this.payload != null) {
					result = ((AsyncImage)this.payload).getWidth();
				}
				break;
			}
			return result;
		}
		
		public int getX() {
			return this.position[0];
		}
		
		public int getY() {
			return this.position[1];
		}
		
		public void refresh() {
			synchronized (this.renderedPosition) {
				for (int i = 0; i < this.renderedPosition.length; ++i) {
					this.renderedPosition[i] = this.position[i];
				}
			}
		}
		
		public synchronized void run() {
			if (!this.started && (this.displayable != null)) {
				this.started = true;
				Displayable prevDisplayable = null;
				Window prevWindow = null;
				Display display = Display.getDisplay(midlet);
				// The swap and the currentWindow update happen together under lock, so nested
				// dialogs see a consistent chain of predecessors.
				synchronized (lock) {
					prevDisplayable = display.getCurrent();
					prevWindow = currentWindow;
					display.setCurrent(this.displayable);
					currentWindow = this;
					Thread.yield();
				}
				// Polls every 20 ms. Cancel requests from the key handler are carried out on this
				// thread.
				while (!this.closed) {
					if (this.cancelRequested) {
						this.triggerCancel();
						this.cancelRequested = false;
					}
					Utils.sleep(20);
				}
				// onResult runs on this window thread before the previous screen is restored.
				if (this.onResult != null) {
					this.onResult.onResult(this.result);
				}
				// Waits until this window is back on top, so any dialog opened over it, such as a
				// validation error, is unwound first and screens return in order.
				while (true) {
					synchronized (lock) {
						if (currentWindow == this) {
							display.setCurrent(prevDisplayable);
							currentWindow = prevWindow;
							break;
						}
					}
					Utils.sleep(15);
				}
			}
		}
		
		/**
		 * Updates only position. paint and hit testing keep the old values until refresh copies
		 * them over.
		 */
		public void setPosition(int x, int y, int anchor) {
			synchronized (this.renderedPosition) {
				this.position[0] = x;
				this.position[1] = y;
				this.position[2] = anchor;
			}
		}
	}
}
