/*
 * Forwards an increment spot to the owning slider's onIncrement and returns its result.
 */
package com.jalrorel.sdk.external.gui;

class IncrementListener implements GuiSpot.SpotListener {

	final Slider owner;
	IncrementListener(Slider el)
    {
        owner = el;
    }
	public boolean onSpot(GuiSpot spot) {
		return owner.onIncrement(spot);
	}

}
