/*
 * Base for windows whose content is a widget tree built when the window is shown. onShow builds
 * the scene through createScene, registers this window as its spot listener, runs onInit and then
 * hands the scene to the ScreenManager; close removes and disposes it again. Spot callbacks go to
 * processEvent. setPosition only stores x, y and anchor, and refresh applies them by laying the
 * scene out and moving it. Size queries, hit tests and layout all read the scene, so they need
 * onShow to have run first.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Hashtable;
import java.util.Vector;

abstract class BaseWindow extends WindowBase implements GuiSpot.SpotListener
{
	private Widget scene;
	/**
	 * When true, the next update call closes the window, and onKeyPressed reports every key as
	 * consumed.
	 */
	protected boolean autoClose;
	/**
	 * Both stay -1, like anchor, until setPosition is called.
	 */
	protected int x, y;
	protected int anchor;

	/**
	 * Scratch objects reused by every refresh call; refresh is synchronized, so two calls never
	 * fill them at the same time.
	 */
	private final Point2 offset = new Point2();
	private final Rect2 sourceBounds = new Rect2();
	private final Rect2 targetBounds = new Rect2();

	public BaseWindow(GUIController guiState)
	{
		super(guiState);
		this.scene = null;
		this.autoClose = false;
		this.x = -1;
		this.y = -1;
		this.anchor = -1;
	}

	protected abstract Widget createScene();

	protected Widget lookupNode(Widget parent, Hashtable codes, String elemName)
	{
		// elemName must be a key of codes: a missing key gives null, and unboxing it throws
		// NullPointerException.
		final Integer code = (Integer) codes.get(elemName);
		return parent.findChild(code.intValue(), true);
	}

	@Override
	public void update(long dt)
	{
		if (autoClose)
        {
			close();
		}
	}

	protected void layoutBounds(Rect2 bounds)
	{
		getScene().layoutChildren(true, bounds);
	}

	void scaleTo(final Widget spot, final float height)
	{
		// Falls back to the screen manager's renderer when the label has no default font.
		final TextRenderer tr = spot.getLabel().getDefaultFont();
		final TextRenderer r = (tr == null ? ScreenManager.getInstance().getTextRenderer() : tr);
		final Size sz = spot.getMinSize();
		// Keeps the minimum width and sets the minimum height to the font height times the factor,
		// truncated; for example a height of 20 and a factor of 1.5 give 30.
		spot.setMinSize(new Size(sz.width, (int) (r.getHeight() * height)));
	}

	protected abstract void processEvent(final GuiSpot event);

	void applyMargin(final AbstractLayout layout, final int margin)
	{
		// Only the items in child group 0 are visited, but the method recurses into nested
		// layouts, so items at every depth get the same margin.
		final Vector v = layout.getChildren(0);
		for (int i = 0, sz = v.size(); i < sz; ++i)
		{
			final AbstractLayout.LayoutItem item = (AbstractLayout.LayoutItem) v.elementAt(i);
			item.setMargin(margin);
			final Widget comp = item.getContentComponent();
			if (comp instanceof AbstractLayout)
			{
				applyMargin((AbstractLayout) comp, margin);
			}
		}
	}

	@Override
	public void onShow(boolean append)
	{
		// The listener is set and onInit runs before the scene is added to the manager, so
		// subclasses can look up nodes before anything is shown.
		scene = createScene();
		scene.setListener(this);
		onInit();
		ScreenManager.getInstance().addWidget(scene, append);
	}

	@Override
	public boolean onPointerPressed(int x, int y)
	{
		// The point comes from a pool and is released before returning; the hit test reads it only
		// while it is held.
		final Point2 pt = Point2.getPool().obtain();
		pt.setPosition(x, y);
		final boolean inside = scene.hitTest(pt);
		Point2.getPool().release(pt);
		return inside;
	}

	protected Widget getScene()
	{
		return scene;
	}

	@Override
	public boolean onKeyPressed(int type, int keyCode)
	{
		return autoClose;
	}

	@Override
	public boolean onSpot(GuiSpot spot)
	{
		processEvent(spot);
		return true;
	}

	@Override
	public void close()
	{
		// The null check lets close run twice without touching the scene again; super.close still
		// runs on every call.
		if (scene != null)
		{
			ScreenManager.getInstance().removeWidget(scene);
			scene.dispose();
			scene = null;
		}
		super.close();
	}

	@Override
	public boolean isTransparent()
	{
		return ScreenManager.getInstance().isStacked(getRootNode());
	}

	@Override
	public int getAnchor()
	{
		return anchor;
	}

	@Override
	public int getHeight()
	{
		// The Size is borrowed from the pool for this one read and returned right away; getWidth
		// does the same.
		final Size sz = Size.getPool().obtain();
		scene.getSizeInto(sz);
		int h = sz.height;
		Size.getPool().release(sz);
		return h;
	}

	@Override
	public int getWidth()
	{
		final Size sz = Size.getPool().obtain();
		scene.getSizeInto(sz);
		int w = sz.width;
		Size.getPool().release(sz);
		return w;
	}

	@Override
	public int getX()
	{
		return x;
	}

	@Override
	public int getY()
	{
		return y;
	}

	protected void onInit()
	{
	}

	protected Widget getRootNode()
	{
		return scene;
	}

	@Override
	public synchronized void refresh()
	{
		final Widget scn = getScene();
		// getScene can be overridden, so both the overridden value and the field must be non-null.
		if (scn == null || scene == null)
		{
			return;
		}
		scene.reset();
		// The scene's current bounds are captured before layout so they can be subtracted from the
		// new bounds, which makes the new position relative to where the scene already was.
		scn.copyBoundsTo(sourceBounds);
		layoutBounds(targetBounds);
		targetBounds.position.offset(-sourceBounds.position.x, -sourceBounds.position.y);
		// Example: with x = 100, a GuiUtils offset of -50 and a relative layout x of 10, the scene
		// is moved to x = 40.
		offset.setPosition(
				x + GuiUtils.getVerticalOffset(anchor, targetBounds.size.width) - targetBounds.position.x,
				y + GuiUtils.getHorizontalOffset(anchor, targetBounds.size.height) - targetBounds.position.y);
		scn.setPosition(offset);
	}

	@Override
	public synchronized void setPosition(int x, int y, int anchor)
	{
		// Nothing moves here; the new values take effect on the next refresh.
		this.x = x;
		this.y = y;
		this.anchor = anchor;
	}
}
