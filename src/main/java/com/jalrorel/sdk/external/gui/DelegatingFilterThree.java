/*
 * Forwards each spot to the held layout item's onEvent and hands back that result as the
 * listener's answer.
 */
package com.jalrorel.sdk.external.gui;

class DelegatingFilterThree implements GuiSpot.SpotListener
{
    final AbstractLayout.LayoutItem checker;

    DelegatingFilterThree(AbstractLayout.LayoutItem checker) {
        this.checker = checker;
    }

    @Override
    public boolean onSpot(GuiSpot spot) {
        return checker.onEvent(spot);
    }
}
