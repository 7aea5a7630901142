package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.Label;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Small waiting dialog centered on the screen that shows a title.</p>
 */
class WaitDialog extends BaseWindow {

    private Hashtable views;
    /**
     * Stored title text is kept in titleText, but only the Label text is ever shown.
     */
    final float scale = 1.5f;
    private Label title = null;
    private String titleText = null;
    private final int okCommand = 65536;
    private final int cancelCommand = 65537;

    /**
     * @param owner The controller this window will bound to.
     * @param title The descriptor for the dialog caption text.
     * @param param Stored title text.
     */
    public WaitDialog(GUIController owner, Label title, String param) {

        super(owner);
        this.title = title;
        this.titleText = param;
        // The centre anchor together with half the screen size centres the dialog.
        this.setPosition(GUIController.screenWidth >> 1, GUIController.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void updateTitle() {

        final Widget root = getRootNode();
        final Widget titleLabel = lookupNode(root, views, "titleLabel");
        titleLabel.addLabel((this.title == null) ? null : this.title.text);
    }

    @Override
    public Widget createScene() {

        final Hashtable nodes = new Hashtable();
        final String type = "/gui/waitDialogPanel.wxs";
        final LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath(type));
        final GUIController owner = this.controller;
        final SpriteLookup sprites = owner.getAnimationStore();
        final ResourceLookup fonts = owner.getFontStore();
        final Widget result = loader.build(nodes, fonts, sprites);
        this.views = loader.getVariableIndices();
        return result;
    }

    @Override
    public void processEvent(GuiSpot arguments) {
    }

    @Override
    public void onShow(boolean modal) {

        super.onShow(modal);
        final Widget root = getRootNode();
        final AbstractLayout panel = (AbstractLayout)lookupNode(root, views, "mainLayout");
        // The margin is set from the screen width, for example 320 >> 6 = 5.
        applyMargin(panel, GUIController.screenWidth >> 6);
        refresh();
        getRootNode().layoutAll();
    }

    @Override
    public boolean isModal() {

        // Not modal, so input still reaches the windows underneath.
        return false;
    }

    @Override
    public void close() {

        this.views = null;
        super.close();
    }

    @Override
    public void onInit() {

        final ScreenManager manager = ScreenManager.getInstance();
        // Width is a third of the shorter screen side, and height is that divided by the golden
        // ratio. For example, 480 px gives 160 x 98.
        final int maxWidth = Math.min(manager.getWidth(), manager.getHeight()) / 3;
        final int maxHeight = (int)(maxWidth / 1.618f);
        final Widget root = getRootNode();
        root.setMinSize(new Size(maxWidth, maxHeight));
    }

    @Override
    public synchronized void refresh() {

        this.updateTitle();
        super.refresh();
    }
}
