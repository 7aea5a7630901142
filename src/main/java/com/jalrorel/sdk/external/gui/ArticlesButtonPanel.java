/*
 * Shows a single articles button whose sprite and news counter depend on newsCount, and reports
 * clicks to a listener. createScene loads the layout and keeps its name map. refresh, which onShow
 * calls, picks the sprites through updateNewsState. Pointer presses are claimed only when they hit
 * the button, and close clears the cached nodes and notifies the close listener.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;

import java.util.Hashtable;

class ArticlesButtonPanel extends BaseWindow {

	private int buttonStyle;
	private int newsCount;
	
	private OnResultListener onArticlesClick = null;
	private OnResultListener onCloseListener = null;
	private Hashtable panelComponents = null;
	private static final String ARTICLES_BUTTON_ID = new String("ArticlesButton");
	private Widget cachedPanel = null;
	
	public ArticlesButtonPanel(GUIController controller, int buttonStyle, int x, int y, int anchor, 
							   int newsCount, OnResultListener onArticlesClick, OnResultListener onCloseListener)
	{
		super(controller);
		this.buttonStyle = buttonStyle;
		setPosition(x, y, anchor);
		this.newsCount = newsCount;
		this.onArticlesClick = onArticlesClick;
		this.onCloseListener = onCloseListener;
	}

	/**
	 * Needs panelComponents from createScene, so it works only between scene creation and close.
	 */
	private void updateNewsState() {
		Widget button = lookupNode(getRootNode(), panelComponents, ARTICLES_BUTTON_ID);

	    final boolean hasNews = newsCount > 0;
	    
	    final SpriteSheet anim = (SpriteSheet)this.getController().getAnimationStore().get(ScreenResources.getImagePath("/img/newsBtn"));
	    int index = anim.indexOfTag("news_but");
	    // The plain button frame must exist in the sheet; without it the panel cannot be drawn.
	    if (index == -1)
	      throw new IllegalStateException();

	    final int index_has_news = anim.indexOfTag("news_but_has_news");

			// With news and a "news_but_has_news" frame, that frame is used; in every other case
			// the plain "news_but" frame is used.
			button.addSprite(8,
					anim,
					hasNews ? index_has_news != -1 ? index_has_news : index
							: index);

		    int index_has_news_pressed = 0;
	    // The pressed frame follows the same choice as the normal frame. It is added only when the
	    // tag exists.
	    if (hasNews && index_has_news > -1)
	      index_has_news_pressed = anim.indexOfTag("news_but_has_news_pressed");
	    else
	      index_has_news_pressed = anim.indexOfTag("news_but_pressed");

			if (index_has_news_pressed > -1) {
				button.addSprite(8,
						anim,
						index_has_news_pressed, false, 32, 32);
			}

			button.refresh();

		Widget counter = this.lookupNode(getRootNode(), panelComponents, "Counter");
		// The counter is hidden first and shown again only when there is news and a counter frame
		// to draw.
		counter.setVisible(false);
		if (hasNews) {
			final int PREFERED_SPRITE_INDEX = 8;
			index = anim.indexOfTag("new_messages_counter");
			if (index > -1) {
				Point2 pos = Point2.getPool().obtain();
				counter.addSprite(PREFERED_SPRITE_INDEX, anim, index);
				counter.refresh();
				counter.setVisible(true);
				anim.getFrame(index).getMin(pos);
				// The counter is placed at the min point of its sprite frame.
				counter.setPosition(new Point2(pos.x, pos.y));
				Widget counterText = lookupNode(getRootNode(), panelComponents, "CounterText");
				counterText.addLabel(Integer.toString(newsCount));
				Point2.getPool().release(pos);
			}
		}
	}

	@Override
	public Widget createScene()
	{
		Hashtable slots = new Hashtable();
		slots.put("OnArticlesBtnClick", new LayoutLoader.Slot(65537));
		slots.put("OnArticlesBtnTouch", new LayoutLoader.Slot(65538));

		GUIController ctrl = getController();
		SpriteLookup animStore   = ctrl.getAnimationStore();
		ResourceLookup fonts  = ctrl.getFontStore();
		LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath("/gui/articlesButtonPanel.wxs"));
		Widget root  = loader.build(slots, fonts, animStore);
		// The root passes clicks and drags through, so only the button itself reacts, as
		// onPointerPressed also checks.
		root.setTransparentForClicks(true);
		root.setTransparentForDrag(true);
		root.setDragAllowed(false);
		panelComponents = loader.getVariableIndices();
		return root;
	}

	@Override
	public void processEvent(GuiSpot spot)
	{
		switch (spot.getSpotType()) {
		case 65537:
			if (onArticlesClick != null) {
				// Only click events reach the listener, which always receives null.
				onArticlesClick.onResult(null);
			}
			break;
		}
	}
	
	@Override
	public void onShow(boolean on) {
		super.onShow(on);
		refresh();
	}

	@Override
	public boolean onPointerPressed(int px, int py) {
		Point2 p = Point2.getPool().obtain();
		p.setPosition(px, py);
		// Returning the hit test lets presses outside the button fall through to whatever lies
		// beneath this non-modal panel.
		boolean r = lookupNode(getRootNode(), panelComponents, ARTICLES_BUTTON_ID).hitTest(p);
		Point2.getPool().release(p);
		return r;
	}
	
	@Override
	protected Widget getScene() {
		// Cached on first use; close clears the cache so a rebuilt scene is looked up again.
		if (cachedPanel == null)
			cachedPanel = lookupNode(getRootNode(), panelComponents, ARTICLES_BUTTON_ID);
		
		return cachedPanel;
	}
	
	@Override
	public boolean isModal()
	{ return false; }
	
	@Override
	public void close() {
		super.close();
		panelComponents = null;
		cachedPanel = null;

		if (onCloseListener != null)
		  onCloseListener.onResult(null);
	}
	
	@Override
	synchronized public void refresh() {
		updateNewsState();
		super.refresh();
	}
}
