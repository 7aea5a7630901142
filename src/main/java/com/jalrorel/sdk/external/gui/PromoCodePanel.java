/*
 * Promo-code dialog built from a layout file. createScene loads the layout, binds seven click
 * slots and keeps the named components. onShow fills those components from the Label and Button
 * objects passed to the constructor and hides whatever was not supplied. processEvent maps each
 * click id back to its Button and hands it to the result listener. Social buttons are sorted into
 * their slots by numeric ID. On small screens the root is laid out full screen instead of using
 * the base dialog layout.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;

import java.util.Hashtable;

class PromoCodePanel extends DialogPanel
{
	private Label inputLabel = null;
	private Label descriptionLabel = null;
	private Button copyButton = null;
	private Button okButton = null;
	private Button cancelButton = null;

	private Button emailButton = null;
	private Button twitterButton = null;
	private Button vkButton = null; // Vkontakte
	private Button facebookButton = null;
	private OnResultListener listener = null;

	public PromoCodePanel(GUIController owner, int windowId,
			Label caption, Label description, Label input, Button copy, Button ok, Button cancel,
			Button email, Button[] social, OnResultListener listener)
	{
		// The base class gets only the ok and cancel texts, with no per-button listeners, because
		// clicks are routed through processEvent. The last argument is 1 when a cancel text exists
		// and -1 otherwise.
		super( owner, windowId, caption, null, ok == null ? null : ok.text, null, cancel == null ? null :
				cancel.text, null, (cancel != null && cancel.text != null) ? 1 : -1);

		this.inputLabel = input;
		this.descriptionLabel = description;
		this.copyButton = copy;
		this.okButton = ok;
		this.cancelButton = cancel;
		this.emailButton = email;
		this.listener = listener;

		if (social != null)
		{
			for (int i = 0; i < social.length; i++)
			{
				Button btn = social[i];
				if (btn == null)
				{
					continue;
				}

				// ID 0 goes to vk, 1 to facebook and 2 to twitter; any other ID is ignored, and a
				// later button with the same ID replaces the earlier one.
				switch (Utils.str2int( btn.ID, -999))
				{
					case 0:
						vkButton = btn;
						break;
					case 1:
						facebookButton = btn;
						break;
					case 2:
						twitterButton = btn;
						break;
				}
			}
		}
	}

	/**
	 * Each optional element is shown only when its object was supplied, and its text node gets
	 * that text or an empty string. It needs createScene to have filled components first.
	 */
	private final void updateControls()
	{
		final Widget root = getRootNode();

		// initialize components
		boolean value;
		value = inputLabel != null && inputLabel.text != null;
		lookupNode( root, components, "inputBoxText").addLabel( value ?
			inputLabel.text : "");
		lookupNode( root, components, "inputBox").setVisible( value);

		value = copyButton != null;
		lookupNode( root, components, "copyBtnText").addLabel( value ? copyButton.text : "");
		lookupNode( root, components, "copyBtn").setVisible( value);

		value = descriptionLabel != null && descriptionLabel.text != null;
		lookupNode( root, components, "descriptionText").addLabel( value ?
			descriptionLabel.text : null);
		lookupNode( root, components, "descriptionSizer").setVisible( value);

		value = emailButton != null;
		lookupNode( root, components, "emailBtn").setVisible( value);

		value = twitterButton != null;
		lookupNode( root, components, "twitterBtn").setVisible( value);

		value = vkButton != null;
		lookupNode( root, components, "vkBtn").setVisible( value);

		value = facebookButton != null;
		lookupNode( root, components, "facebookBtn").setVisible( value);

		value = okButton != null;
		lookupNode( root, components, "okBtnText").addLabel( value ? okButton.text : "");
		lookupNode( root, components, "okBtn").setVisible( value);

		value = cancelButton != null;
		lookupNode( root, components, "cancelBtnTxt").addLabel( value ? cancelButton.text : "");
		lookupNode( root, components, "cancelBtn").setVisible( value);

		root.refresh( true, true);
	}

	@Override
	public Widget createScene()
	{
		// These slot ids must match the cases in processEvent.
		Hashtable<String, LayoutLoader.Slot> slots = new Hashtable<String, LayoutLoader.Slot>();
		slots.put( "OnCopyBtnClick", new LayoutLoader.Slot( 65537));
		slots.put( "OnEmailBtnClick", new LayoutLoader.Slot( 65538));
		slots.put( "OnTwitterBtnClick", new LayoutLoader.Slot( 65539));
		slots.put( "OnVkontakteBtnClick", new LayoutLoader.Slot( 65540));
		slots.put( "OnFacebookBtnClick", new LayoutLoader.Slot( 65541));
		slots.put( "OnOkBtnClick", new LayoutLoader.Slot( 65542));
		slots.put( "OnCancelBtnClick", new LayoutLoader.Slot( 65543));

		GUIController gui = getController();
		SpriteLookup anims = gui.getAnimationStore();
		ResourceLookup fonts = gui.getFontStore();

		LayoutLoader loader = LayoutLoader.load( ScreenResources.getGuiPath("/gui/promocodePanel.wxs"));
		Widget newRoot = loader.build( slots, fonts, anims);
		// lookupNode in updateControls and onShow finds nodes by name through these indices.
		components = loader.getVariableIndices();

		return newRoot;
	}

	@Override
	public void processEvent(GuiSpot gs)
	{
		Button btn = null;

		switch( gs.getSpotType())
		{
			case 65537:
				btn = copyButton;
				break;
			case 65538:
				btn = emailButton;
				break;
			case 65541:
				btn = facebookButton;
				break;
			case 65542:
				btn = okButton;
				break;
			// Cancel closes the panel; btn stays null, so a listener is then called with null.
			case 65543:
				close();
				break;
			case 65539:
				btn = twitterButton;
				break;
			case 65540:
				btn = vkButton;
				break;
			// Unknown spot types return without notifying the listener.
			default:
				return;
		}

		if( listener != null)
		{
			listener.onResult( btn);
		}
	}

	@Override
	public void onShow(boolean b)
	{
		super.onShow(b);

		final Widget root = getRootNode();
		lookupNode( root, getComponents(), "scrollerPanel").setVisible( true);

		updateControls();
		root.layoutAll();
		refresh();
	}

	@Override
	protected void layoutDialog()
	{
		// Low-res means the longer screen side is at most 500, for example 480x320. The root is
		// then stretched to the full screen and laid out again instead of using the base dialog
		// layout.
		final boolean lowRes = Math.max(GUIController.screenWidth, GUIController.screenHeight) <= 500;
		if( lowRes)
        {
            final Widget root = getRootNode();
            root.setSize(new Size(GUIController.screenWidth,
                    GUIController.screenHeight));
            root.reset();
            root.layoutAll();
            ScreenManager.getInstance().update();

			setBackgroundDim(hasScroller());

            modal = true;
        }
		else
        {
            super.layoutDialog();
        }
	}

	@Override
	public void onInit()
	{
		// Pins the root at the origin with full-screen size when the panel initialises.
		final Widget root = getRootNode();
		root.setPosition(new Point2(0, 0));
		root.setSize(new Size(GUIController.screenWidth, GUIController.screenHeight));
	}
}
