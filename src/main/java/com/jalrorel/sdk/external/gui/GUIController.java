/*
 * Implements the GUI interface by keeping a list of open windows whose last element is the topmost
 * one. On a display resize it loads fonts, sprite sheets and layout files. Pointer and key events
 * from the host are stamped with the time and queued, and onUpdate drains them, updates the screen
 * manager and then updates the windows from the top down, stopping at the first modal one. Adding
 * or removing a window clears both queues, which drops input meant for the previous layout. Each
 * show method builds a panel, places it through addWindow and returns it as its controller.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.gui.Article;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.GUI;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.RenderContext;
import com.jalrorel.sdk.gui.TextInput;
import com.jalrorel.sdk.gui.WindowController;

import java.util.Vector;

public class GUIController implements GUI
{
	/**
	 * Ordered from back to front: hit tests, the update loop and topWindow treat the last element
	 * as the topmost.
	 */
	private final Vector windows;
	/**
	 * Incremented before each dialog is built and passed to its constructor, so the first dialog
	 * gets 1.
	 */
	private int windowCount;
	private final SpriteLookup animations;
	private final ResourceLookup fonts;
	private final EventQueue2 inputQueue;
	private final EventQueue eventQueue;
	/**
	 * Whether the last press landed on a window; a release still reports that state to the host.
	 */
	private boolean pointerDown;
	private final ScreenManager manager;
	private EventQueue2.QueuedEvent pendingInput;
	private int processedInputs;
	private EventQueue.PendingEvent pendingEvent;
	/**
	 * Static and starting at 0, so the first frame's delta is large and gets clamped to 100.
	 */
	private static long previousTime;
	private static long frameDelta;
	private static long currentTime;

	/**
	 * Set by initGui on every resize; static, so it is shared by all instances.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;

	public GUIController()
	{
		windows = new Vector();
		windowCount = 0;
		animations = new SpriteLookup();
		fonts = new ResourceLookup();
		inputQueue = new EventQueue2();
		eventQueue = new EventQueue();
		pointerDown = false;
		manager = ScreenManager.getInstance();
		pendingInput = null;
		processedInputs = 0;
		pendingEvent = null;
	}

	private synchronized void addWindow(WindowBase wb, boolean adding)
	{
		// onShow runs before the window joins the list, so its scene is already with the manager
		// when input routing first sees it.
		wb.onShow(adding);
		if (adding)
		{
			windows.addElement(wb);
		}
		else
		{
			windows.insertElementAt(wb, 0);
		}
		inputQueue.clear();
		eventQueue.clear();
		ScreenManager.getInstance().update();
	}

	private synchronized boolean isPointerOverWindow(int x, int y)
	{
		// While the default screen is on, every point counts as over a window.
		if (manager.isDefaultScreenEnabled())
		{
			return true;
		}
		// Checks from the top down: a modal or transparent window takes the press wherever it
		// lands, and any other window takes it only when the press hits its scene.
		for (int i = windows.size() - 1; i >= 0; --i)
		{
			WindowBase wb = (WindowBase) windows.elementAt(i);
			if (wb.isModal() || wb.isTransparent() || wb.onPointerPressed(x, y))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Store the size first, because the profile, layouts and fonts all depend on it. The font
	 * lookup only works after loadFonts has filled the font store. Any failure is turned into a
	 * RuntimeException, so a resize can throw.
	 */
	private final void initGui(int w, int h)
	{
		try
		{
			GUIController.screenWidth = w;
			GUIController.screenHeight = h;
			ScreenResources.selectProfile(w, h);
			manager.setSize(w, h);
			LayoutLoader.preload();
			loadFonts();
			loadAnimations();
			loadWxsLayouts();
			// Looks the font up by the same path string that loadFonts used, so it only works once
			// loadFonts has run.
			BitmapFont fnt = (BitmapFont) getFontStore().get(
					ScreenResources.getImagePath("/img/YCMain"));
			manager.setFontSource(fnt);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException("GUI init err: " + ex);
		}
	}

	private synchronized WindowBase topWindow()
	{
		// Also locks the vector itself, the same lock that showWaitScreen takes while it scans the
		// windows.
		synchronized (windows)
		{
			return (windows.size() > 0) ? (WindowBase) windows.lastElement() : null;
		}
	}

	private void loadWxsLayouts()
	{
		// Called from initGui after LayoutLoader.preload, so every resize loads these layouts
		// again.
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/articlesButtonPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/dialogPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/inputBoxItem.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/listElement.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/listWidget.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/loginPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/logoutPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/passwordRecoveryPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/selectBoxItem.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/waitDialogPanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/asyncImagePanel.wxs"));
		LayoutLoader.load(ScreenResources.getGuiPath("/gui/promocodePanel.wxs"));
	}

	/**
	 * Loads every listed bitmap font into the font store. The first font that fails stops the
	 * loop and throws, so the fonts listed after it are never loaded.
	 */
	private void loadFonts()
	{
		try
		{
			final Vector fontPaths = new Vector();
			fontPaths.addElement(new String(ScreenResources.getImagePath("/img/DroidSans")));
			fontPaths.addElement(new String(ScreenResources.getImagePath("/img/YCMain")));
			fontPaths.addElement(new String(ScreenResources.getImagePath("/img/YCHeadlineRed")));
			fontPaths.addElement(new String(ScreenResources.getImagePath("/img/YCHeadlineRed_Bold")));
			fontPaths.addElement(new String(ScreenResources.getImagePath("/img/YCLogoCounter")));
			for (int i = 0; i < fontPaths.size(); ++i)
			{
				final BitmapFont fnt = new BitmapFont();
				fnt.loadFont((String) fontPaths.elementAt(i));
				fonts.add(fnt);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException("f err: " + ex);
		}
	}

	private void loadAnimations()
	{
		try
		{
			// Like loadFonts, the first sheet that fails stops the loop and throws, so later
			// sheets are never loaded.
			final Vector animPaths = new Vector();
			animPaths.addElement(ScreenResources.getImagePath("/img/guiAnims"));
			animPaths.addElement(ScreenResources.getImagePath("/img/newsBtn"));
			for (int i = 0; i < animPaths.size(); ++i)
			{
				SpriteSheet sprs = new SpriteSheet();
				sprs.loadSprites((String) animPaths.elementAt(i));
				animations.add(sprs);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException("im err: " + ex);
		}
	}

	// handles at most 20 queued pointer events per frame
	private final void dispatchInputs()
	{
		processedInputs = 0;
		// The post-increment lets 0 through 19 pass and stops at 20; events left in the queue wait
		// for the next onUpdate.
		while (processedInputs++ < 20)
		{
			pendingInput = inputQueue.poll();
			if (pendingInput == null)
			{
				return;
			}
			manager.handlePointerEvent(pendingInput);
		}
	}

	private final void dispatchEvents()
	{
		// Unlike pointer input, key events have no cap, so the whole queue is drained in each
		// frame.
		while ((pendingEvent = eventQueue.poll()) != null)
		{
			manager.handleKey(pendingEvent);
		}
	}

	ResourceLookup getFontStore()
	{
		return fonts;
	}

	synchronized void removeWindow(WindowBase wb)
	{
		// Clears both queues just as addWindow does, so input queued for the old window stack is
		// dropped.
		windows.removeElement(wb);
		inputQueue.clear();
		eventQueue.clear();
	}

	SpriteLookup getAnimationStore()
	{
		return animations;
	}

	SpriteSheet getGuiAnimation()
	{
		return (SpriteSheet) getAnimationStore().get(
				ScreenResources.getImagePath("/img/guiAnims"));
	}

	EventQueue2 getInputQueue()
	{
		return inputQueue;
	}

	@Override
	public boolean isActive()
	{
		// True while any window is open or while the default screen is on.
		return (windows.size() > 0) || isAppOnBackground();
	}

	@Override
	public boolean isAppOnBackground()
	{
		return manager.isDefaultScreenEnabled();
	}

	@Override
	public boolean isFullScreen()
	{
		// True as soon as any window in the list is modal, whatever its position.
		for (int i = 0, sz = windows.size(); i < sz; ++i)
		{
			WindowBase wb = (WindowBase) windows.elementAt(i);
			if (wb.isModal())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isUseGraphics()
	{
		return true;
	}

	@Override
	public void onDisplayResize(int width, int height)
	{
		// Pointer events queued before the resize are dropped; queued key events are kept.
		initGui(width, height);
		inputQueue.clear();
	}

	@Override
	public void onDraw(RenderContext rc)
	{
		manager.render(rc);
	}

	@Override
	public boolean onKeyEvent(int eventType, int keyCode)
	{
		final WindowBase wb = topWindow();
		// The top window gets the first chance to consume the key. Otherwise the key is queued and
		// reported as handled if the manager holds widgets or the default screen is on; with
		// nothing shown it returns false.
		final boolean intercepted = (wb != null && wb.onKeyPressed(eventType, keyCode));
		if ((!intercepted) && (manager.getWidgetCount() > 0 || manager.isDefaultScreenEnabled()))
		{
			eventQueue.push(eventType, keyCode, System.currentTimeMillis());
			return true;
		}
		return intercepted;
	}

	@Override
	public boolean onPointerEvent(int evt, int x, int y)
	{
		// For any event other than a press or a release, the current pointerDown state is returned
		// unchanged.
		boolean retval = pointerDown;
		// 0: pointer pressed, 1: pointer released
		if (evt == 0)
		{
			if (isPointerOverWindow(x, y))
			{
				retval = pointerDown = true;
			}
			else
			{
				retval = pointerDown = false;
			}
		}
		else if (evt == 1)
		{
			// The value returned for a release is pointerDown as it was before this call, so the
			// release is claimed only when its press was.
			pointerDown = false;
		}
		// Every event is queued, even one the host is told was not handled.
		inputQueue.push(evt, x, y, System.currentTimeMillis());
		return retval;
	}

	@Override
	public synchronized void onUpdate()
	{

		currentTime = System.currentTimeMillis();
		// abs covers a clock that steps back, and the cap keeps a stall from making one large
		// step; for example a 250 ms gap becomes 100.
		frameDelta = Math.min(Math.abs(currentTime - previousTime), 100L);
		previousTime = currentTime;

		dispatchInputs();
		dispatchEvents();
		manager.update();

		for (int i = windows.size() - 1; i >= 0; --i)
		{
			final WindowBase wb = (WindowBase) windows.elementAt(i);
			wb.update(frameDelta);
			// Windows under a modal window get no update, so their autoClose does not take effect
			// until it is gone.
			if (wb.isModal())
				break;
		}
	}

	@Override
	public void setAppOnBackground(boolean enable)
	{
		manager.setDefaultScreenEnabled(enable);
	}

	@Override
	public WindowController showAnimation(AsyncImage image,
											int x, int y, int anchor, boolean modal,
											OnResultListener onClick, OnResultListener onResult)
	{
		WindowBase scr = new AsyncImagePanel(this, image, x, y, anchor, onClick, onResult);
		// The modal flag only chooses the stacking position: true puts the panel on top, false
		// puts it at the bottom.
		addWindow(scr, modal);
		return scr;
	}

	@Override
	public WindowController showArticles(int messageCount, Article[] articles,
										 OnResultListener cb)
	{
		// Returns null with no window when there are no articles.
		if (articles == null || articles.length == 0)
		{
			return null;
		}
		WindowBase scr = new ArticleListPanel(this, articles, cb);
		addWindow(scr, true);
		return scr;
	}

	@Override
	public WindowController showArticlesButton(int buttonStyle, int x, int y,
											   int anchor, int newsCount, OnResultListener onArticlesClick,
											   OnResultListener onCloseListener)
	{
		WindowBase scr = new ArticlesButtonPanel(this, buttonStyle, x, y, anchor, newsCount, onArticlesClick, onCloseListener);
		// Placed at the bottom of the stack, under every other window.
		addWindow(scr, false);
		return scr;
	}

	@Override
	public WindowController showInputBox(final Label title, final Label description, final TextInput[] inputFields, final Button btnOk, final Button btnCancel, final OnResultListener listener)
	{
		final String okText = (btnOk == null ? null : btnOk.text);
		final String cancelText = (btnCancel == null ? null : btnCancel.text);
		final InputBoxScreen scr = new InputBoxScreen(this, ++windowCount, title, description, inputFields, okText, cancelText, listener, null);
		addWindow(scr, true);
		return scr;
	}

	@Override
	public WindowController showMessageBox(Label title, Label description, Button[] buttons, int cancelButton, OnResultListener listener)
	{
		// The first two button texts fill the ok and cancel slots; a missing or null button leaves
		// its slot null.
		final String okText = (buttons == null || buttons.length < 1 || buttons[0] == null) ? null : buttons[0].text;
		final String cancelText = (buttons == null || buttons.length < 2 || buttons[1] == null) ? null : buttons[1].text;
		WindowBase scr;
		// More than two buttons, for example 3, switch to a select box that gets the whole array;
		// one or two buttons give a MessagePanel with the two texts.
		if (buttons != null && buttons.length > 2)
		{
			scr = new SelectBoxDialog(this, ++windowCount, title, description, buttons, true, null, null, listener, null, cancelButton);
			addWindow(scr, true);
			return scr;
		}
		scr = new MessagePanel(this, ++windowCount, title, description, okText, cancelText, null, listener, null, cancelButton);
		addWindow(scr, true);
		return scr;
	}

	@Override
	public WindowController showMessageBox(Label title, Label description, Button[] buttons, OnResultListener listener)
	{
		// -1 is passed as the cancel button index.
		return showMessageBox(title, description, buttons, -1, listener);
	}

	@Override
	public WindowController showPromocodeDialog(Label title, Label description,
												Label promocodeDescription, Button btnCreate, Button btnImport,
												Button btnAddPromocode, Button btnCancel, Button[] promocodes,
												OnResultListener listener)
	{
		WindowBase scr = new PromoCodePanel(this, ++windowCount, title, description, promocodeDescription,
				btnCreate, btnImport, btnAddPromocode, btnCancel, promocodes, listener);
		addWindow(scr, true);
		return scr;
	}

	@Override
	public WindowController showProfileManager(OnResultListener listener)
	{
		// Returns null, so no window opens.
		return null;
	}

	@Override
	public WindowController showSelectBox(final Label title, final Label description, final Button[] items, final boolean exclusive, final Button btnOk, final Button btnCancel, final OnResultListener listener)
	{
		final String okText = (btnOk == null ? null : btnOk.text);
		final String cancelText = (btnCancel == null ? null : btnCancel.text);
		final SelectBoxDialog scr = new SelectBoxDialog(this, ++windowCount, title, description, items, exclusive, okText, cancelText, listener, null, -1);
		addWindow(scr, true);
		return scr;
	}

	@Override
	public WindowController showWaitScreen(Label lbl, OnResultListener listener)
	{
		synchronized(windows)
		{
			// At most one existing WaitDialog, the first one found from the bottom, is closed
			// before the new one is shown.
			for (int i = 0; i < windows.size(); ++i)
			{
				final WindowBase scr = (WindowBase) windows.elementAt(i);
				if (scr instanceof WaitDialog)
				{
					scr.close();
					break;
				}
			}
		}
		final WindowBase scr = new WaitDialog(this, lbl, null);
		addWindow(scr, true);
		return scr;
	}
}
