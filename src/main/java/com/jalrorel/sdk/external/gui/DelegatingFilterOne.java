/*
 * Passes every spot straight to the held layout item's onEvent and returns whatever that call
 * returns.
 */
package com.jalrorel.sdk.external.gui;

class DelegatingFilterOne implements GuiSpot.SpotListener
{
    final AbstractLayout.LayoutItem checker;

    DelegatingFilterOne(AbstractLayout.LayoutItem checker) {
        this.checker = checker;
    }

    @Override
    public boolean onSpot(GuiSpot spot) {
        return checker.onEvent(spot);
    }
}
