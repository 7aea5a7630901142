package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.WindowController;

/**
 * <p>Base implementation of a window bound to a {@link GUIController}.</p>
 */
abstract class WindowBase implements WindowController {

    /** Controller this window is bound to. */
    protected GUIController controller = null;
    /** Screen width at creation time (in pixels). */
    protected int width = 0;
    /** Screen height at creation time (in pixels). */
    protected int height = 0;

    /**
     * Constructor.
     * @param controller The controller instance to bound window to.
     */
    WindowBase(GUIController controller) {

        this.controller = controller;
        // Screen size is captured at construction, so later screen changes are not reflected here.
        this.width = GUIController.screenWidth;
        this.height = GUIController.screenHeight;
    }

    public abstract boolean isTransparent();

    /**
     * Notifies window shows state.
     * @param modal Show flag passed by the controller.
     */
    public abstract void onShow(boolean modal);

    public abstract boolean isModal();

    /**
     * <p>Removes this window from its controller.</p>
     */
    @Override
    public void close() {

        final GUIController owner = this.controller;
        owner.removeWindow(this);
        // Input already queued is discarded, so presses meant for this window do not reach the
        // next one.
        owner.getInputQueue().clear();
    }

    /**
     * <p>Gets Controller instance the window belongs to.</p>
     */
    protected GUIController getController() {

        return this.controller;
    }

    public abstract void update(long elapsed);

    public abstract boolean onPointerPressed(int x, int y);

    public abstract boolean onKeyPressed(int type, int keyCode);
}
