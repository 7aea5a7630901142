/*
 * Forwards a drag spot to the owning slider's shared onPointer handler.
 */
package com.jalrorel.sdk.external.gui;

class DragListener implements GuiSpot.SpotListener {

	final Slider owner;
	DragListener(Slider el)
    {
        owner = el;
    }
	public boolean onSpot(GuiSpot spot) {
		return owner.onPointer(spot);
	}

}
