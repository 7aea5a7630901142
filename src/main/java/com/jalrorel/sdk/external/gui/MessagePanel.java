/*
 * Dialog panel with a title, a message and yes/no/cancel buttons that all report to one listener,
 * centred on the screen. Each time it is shown it makes the scroller panel visible and refreshes.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.gui.Label;

import javax.microedition.lcdui.Graphics;

class MessagePanel extends DialogPanel
{
	public MessagePanel(GUIController owner, int windowId, Label title, Label message, String yesText, String noText,
			String cancelText, OnResultListener listener, Object data, int cancelButton)
	{
		super(owner, windowId, title, message, yesText, listener, noText, listener, cancelText, listener, cancelButton);
		// Shifting right by one halves each screen size, and HCENTER|VCENTER puts the panel's
		// centre at that point.
		setPosition(GUIController.screenWidth >> 1, GUIController.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	@Override
	public void onShow(boolean b)
	{
		super.onShow(b);
		
		lookupNode(getRootNode(), getComponents(), "scrollerPanel").setVisible( true);

		refresh();
	}
}
