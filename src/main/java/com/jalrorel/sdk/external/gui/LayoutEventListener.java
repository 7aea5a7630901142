/*
 * Forwards each spot event to the layout's onEvent and returns its result.
 */
package com.jalrorel.sdk.external.gui;

class LayoutEventListener implements GuiSpot.SpotListener {
    final AbstractLayout layout;

    LayoutEventListener(AbstractLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onSpot(GuiSpot event) {
        return layout.onEvent(event);
    }
}
