/*
 * Abstract modal-capable dialog with a title, a message and up to three buttons (ok, cancel,
 * additional) that return 0, 1 or 2 to their listeners. createScene loads the dialog layout and
 * keeps its name map. onShow then fills the labels and hides the buttons that have no text.
 * refresh sets the message and runs layoutDialog, which grows the dialog until its content no
 * longer scrolls or it stops growing. Each button first closes the dialog and only then calls its
 * listener.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.gui.Label;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

abstract class DialogPanel extends BaseWindow {
	
    private int      windowId        = 0;

	protected Widget            titlePanel;
	protected Label             titleLabel        = null;
	protected Widget            messagePanel;
	protected Label             messageLabel      = null;
	protected String            okText            = null;
	protected String            cancelText        = null;
	protected String            additionalText    = null;
	private OnResultListener              onOkListener      = null;
	private OnResultListener              onCancelListener  = null;
	private OnResultListener              onAdditionalListener = null;

	/**
	 * Index of the button triggered by the back key: 0 ok, 1 cancel, 2 additional. Other values
	 * trigger nothing.
	 */
	protected int selectedButton = -1;

	protected boolean modal = false;
	protected Hashtable components;
	final float scale = 1.0f;

	public DialogPanel(GUIController controller, int windowId, Label title, Label text, String okText, OnResultListener onOk, String cancelText, OnResultListener onCancel, int selected) {
		this(controller, windowId, title, text, okText, onOk, cancelText, onCancel, null, null, selected);
	}

	public DialogPanel(GUIController controller, int windowId, Label title, Label text, String okText, OnResultListener onOk, String cancelText, OnResultListener onCancel, String additionalText, OnResultListener onAdditional, int selected) {
		super(controller);
		this.windowId = windowId;
		this.titleLabel = title;
		this.messageLabel = text;
		this.okText = okText;
		this.onOkListener = onOk;
		this.cancelText = cancelText;
		this.onCancelListener = onCancel;
		this.additionalText = additionalText;
		this.onAdditionalListener = onAdditional;
		this.selectedButton = selected;
		// Anchored at the screen centre by default.
		setPosition(GUIController.screenWidth>>1, GUIController.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
	}

	@Override
	public Widget createScene() {
		Hashtable slots = new Hashtable();
		slots.put("OnOkBtnClick",        new LayoutLoader.Slot(65537));
		slots.put("OnCancelBtnClick",    new LayoutLoader.Slot(65538));
		slots.put("OnAdditionalBtnClick",new LayoutLoader.Slot(65539));

		GUIController ctrl = getController();
		SpriteLookup animStore   = ctrl.getAnimationStore();
		ResourceLookup fonts  = ctrl.getFontStore();
		LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath("/gui/dialogPanel.wxs"));
		Widget root  = loader.build(slots, fonts, animStore);
		components = loader.getVariableIndices();
		final Widget scrollerPanel = lookupNode(root, components, "scrollerPanel");
		// The scroller panel stays hidden until setBackgroundDim shows it.
		scrollerPanel.setVisible(false);
		return root;
	}

	@Override
	protected void layoutBounds(Rect2 bounds)
	{
		// Layout bounds are taken from the root node's own bounds.
		getRootNode().copyBoundsTo(bounds);
	}

	@Override
	public void processEvent(GuiSpot spot) {
		switch (spot.getSpotType()) {
		case 65537:
			onOk();
			break; 
		case 65538:
			onCancel();
			break;
		case 65539:
			onAdditional();
			break;  
		}
	}

	@Override
	public void onShow(boolean in) {
		super.onShow(in);
		Widget root = getRootNode();

		AbstractLayout dialog = (AbstractLayout)lookupNode(root, components, "mainLayout");
		// The margin passed is screen width / 64.
		applyMargin(dialog, GUIController.screenWidth>>6);

		titlePanel = lookupNode(root, components, "titleLabel");
		messagePanel = lookupNode(root, components, "messageLabel");

		titlePanel.addLabel( titleLabel == null ? null : titleLabel.text);
		messagePanel.addLabel(messageLabel == null ? null : messageLabel.text);
		// Scaling uses the fixed factor 1.0.
		scaleTo(messagePanel, scale);

		boolean okEnabled = okText != null;
		// An empty label is still set on a hidden button, so its text node is never left unset.
		lookupNode(root, components, "okBtnText").addLabel(okText != null ? okText : "");
		lookupNode(root, components, "okBtn").setVisible(okEnabled);

		boolean cancelEnabled = cancelText != null;
		lookupNode(root, components, "cancelBtnTxt").addLabel(cancelText != null ? cancelText : "");
		lookupNode(root, components, "cancelBtn").setVisible(cancelEnabled);

		// The additional button is optional in the layout, so it is touched only when the layout
		// defines it.
		if (components.containsKey("additionalBtn")) {
			boolean additionalEnabled = additionalText != null;
			lookupNode(root, components, "additionalBtnTxt").addLabel(additionalText != null ? additionalText : "");
			lookupNode(root, components, "additionalBtn").setVisible(additionalEnabled);
		}

		root.update();
		root.reset();
	}

	/**
	 * When on, the scroller panel gets vertical padding and margin equal to the height of the
	 * "white_to_gray" frame and is scrolled to the top; when off, both are 0 and flag 32768 is
	 * set. Without that frame the call does nothing.
	 */
	public void setBackgroundDim(boolean on) {
		SpriteSheet sph = getController().getGuiAnimation();
		int ix = sph.indexOfTag("white_to_gray");
		if (ix != -1) {
			final Widget background = lookupNode(getRootNode(), getComponents(), "scrollerPanel");
			Scene sc = sph.getFrame(ix);
			Size sz = new Size(0, (on ? sc.getHeight() : 0));
			background.setPadding(sz);
			background.setMargin(sz);
			background.recomputeContentBounds();
			background.setFlag(32768, !on);
			if (on) {
				background.scrollToTop();
				background.snapScrollToTarget();
			}
		}
	}

	@Override
	public boolean onKeyPressed(final int type, final int keyCode) {
		boolean handled = true;
		// Key 7 (back) released fires the selected button; with autoClose set, all keys go
		// to the base handler.
		if (!autoClose && (keyCode == 7)) {
			if (type == 1)
				triggerSelected();
		} else {
			handled = super.onKeyPressed(type, keyCode);
		}
		return handled;
	}

	@Override
	public boolean isModal() {
		return modal;
	}

	@Override
	public boolean isTransparent() {
		return true;
	}

	@Override
	public void close() {
		titlePanel = null;
		messagePanel = null;
		super.close();
	}

	protected void layoutDialog() {
		final int MARGIN_MIN_SCREEN_SIZE_SCALE = 100;	// higher value - smaller margins
		final int PANEL_BASE_INSET = 20;

		// On a 240x320 screen: margin = 240/100 = 2, fullWidth = 218 and fullHeight = 298, step
		// 36x22, so the first size tried is 72x44 (218/3 = 72, 72/1.618 = 44).
		final int margin = Math.min(ScreenManager.getInstance().getHeight(), ScreenManager.getInstance().getWidth())/MARGIN_MIN_SCREEN_SIZE_SCALE;
		final int fullWidth = GUIController.screenWidth - PANEL_BASE_INSET - margin;
		final int fullHeight = GUIController.screenHeight - PANEL_BASE_INSET - margin;

		final int stepWidth = fullWidth/6;
		final int stepHeight = (int) (stepWidth/1.618F);
		int offerWidth = fullWidth/3;
		int offerHeight = (int) (offerWidth/1.618F);
		boolean enlarge;
		final Widget root = getRootNode();
		final Rect2 bounds = new Rect2();
		int cw = 0, ch = 0;
		// grow the dialog step by step while its content still needs scrolling
		while (true) {
			// Each try is clamped to the full size, so once both sides hit the limit the size
			// repeats and the loop ends even if a scroller remains.
			bounds.size.set(Math.min(offerWidth, fullWidth), Math.min(offerHeight, fullHeight));
			root.setMinSize(bounds.size);
			root.setBounds(bounds);
			root.update();
			root.reset();
			root.layoutAll();
			enlarge = hasScroller();
			if (!enlarge || ((bounds.size.width == cw) && (bounds.size.height == ch)))
				break;
			cw = bounds.size.width;
			ch = bounds.size.height;
			offerWidth += stepWidth;
			offerHeight += stepHeight;
		}
		// A dialog that still scrolls at its final size gets the dimmed background.
		setBackgroundDim(enlarge);

		final Size size = new Size();
		final Rect2 cont = new Rect2();
		root.getSizeInto(size);
		root.copyBoundsTo(cont);
	}

	protected boolean hasScroller() {
		// Counts as scrolling when the scroller panel contains a focus target.
		return getRootNode().findChild("scrollerPanel", true).findFocusTarget(false) != null;
	}

	public void onOk()
	{
		// Closing first means the listener can open another dialog without this one still being
		// shown.
		close();
		if(onOkListener!=null) {
			onOkListener.onResult(new Integer(0));
		}
	}

	public void onCancel()
	{
		close();
		if(onCancelListener!=null) {
			onCancelListener.onResult(new Integer(1));
		}
	}

	public void onAdditional()
	{
		close();
		if(onAdditionalListener!=null) {
			onAdditionalListener.onResult(new Integer(2));
		}
	}

	@Override
	public void onInit() 
	{
		// Width is half the longer screen side, capped at the screen width. For 240x320 that gives
		// 160 wide and 98 high (160/1.618).
		final int maxWidth = GUIController.screenWidth > GUIController.screenHeight ? GUIController.screenWidth : GUIController.screenHeight;

		int width = maxWidth>>1;

		// don't let the dialog get wider than the screen
		if (width > GUIController.screenWidth)
			width = GUIController.screenWidth;

		int height = (int) (width / 1.618F);

		Widget root = getRootNode();
		root.setMinSize(new Size(width, height));
		root.setPosition(new Point2((GUIController.screenWidth - width)>>1, (GUIController.screenHeight - height)>>1));

		// Only ok and cancel get the quarter-width minimum; the additional button keeps its layout
		// size.
		for (int i=0; i<2; i++) {
			Widget dialogBtn = lookupNode(root, components, (i == 0) ? "okBtn" : "cancelBtn");
			dialogBtn.refresh(true, true);
			dialogBtn.setSelected(false);
			dialogBtn.setMinSize(new Size(width>>2, dialogBtn.getMinSize().height));
		}
	}

	protected void triggerSelected() {
		// A button fires only when it has text, which is also the case in which onShow made it
		// visible.
		if (selectedButton == 0) {
			if (okText != null)
				onOk();
		} else if (selectedButton == 1) {
			if (cancelText != null)
				onCancel();
		} else if (selectedButton == 2) {
			if (additionalText != null)
				onAdditional();
		}
	}

	protected Hashtable getComponents() {
		return components;
	}

	@Override
	synchronized public void refresh() {
		// Uses titlePanel and messagePanel, which onShow sets; refresh before onShow or after
		// close finds them null.
		String ts = titleLabel != null && titleLabel.text != null ? titleLabel.text : "";
		titlePanel.addLabel(ts);

		if (messageLabel != null && messageLabel.text != null) {
			messagePanel.addLabel(messageLabel.text);
			// A "messageSizer" node, when present, is shown or hidden in place of the label
			// itself.
			if (components.containsKey("messageSizer"))
				lookupNode(getRootNode(), components, "messageSizer").setVisible(true);
			else if (components.containsKey("messageLabel"))
				lookupNode(getRootNode(), components, "messageLabel").setVisible(true);

			RichText mTxt = messagePanel.getLabel();
			if (mTxt != null)
				mTxt.setPreserveNewlines(true);
		} else {
			messagePanel.addLabel("");
			if (components.containsKey("messageSizer"))
				lookupNode(getRootNode(), components, "messageSizer").setVisible(false);
			else if (components.containsKey("messageLabel"))
				lookupNode(getRootNode(), components, "messageLabel").setVisible(false);
		}

		// The dialog is sized only after the message is set, because the growth loop depends on
		// whether that text needs scrolling.
		layoutDialog();
		ScreenManager.getInstance().update();
		super.refresh();
	}
}
