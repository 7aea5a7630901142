/*
 * Forwards a decrement spot to the owning slider's onDecrement and returns its result.
 */
package com.jalrorel.sdk.external.gui;

class DecrementListener implements GuiSpot.SpotListener {

	final Slider owner;
	DecrementListener(Slider el)
    {
        owner = el;
    }
	public boolean onSpot(GuiSpot spot) {
		return owner.onDecrement(spot);
	}

}
