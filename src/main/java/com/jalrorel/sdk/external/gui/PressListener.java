/*
 * Forwards a press spot to the owning slider's shared onPointer handler.
 */
package com.jalrorel.sdk.external.gui;

class PressListener implements GuiSpot.SpotListener {

	final Slider owner;
	PressListener(Slider el)
    {
        owner = el;
    }
	public boolean onSpot(GuiSpot spot) {
		return owner.onPointer(spot);
	}

}
