/*
 * A selection dialog built on DialogPanel that shows one checkable row per option button and
 * reports the choice to a listener. When the dialog is shown, onShow makes the scroller panel
 * visible and calls buildItems, which fills items; toggle, key and submit handling all read that
 * list, so they depend on onShow having run first. processEvent routes events from the OK button,
 * the cancel button and the rows. In multi mode, taps toggle rows until OK is pressed. In
 * exclusive mode, the first toggle submits at once. The listener receives an Integer, a boolean[]
 * or null on cancel.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Select box screen based on {@link com.jalrorel.sdk.external.gui.DialogPanel}.<br>
 * Supports both single and multi selection mode.
 */
class SelectBoxDialog extends DialogPanel {

    /**
     * Holds one row widget and its checked state; toggleItem keeps the widget's flag in step with
     * the state.
     */
    private static final class SelectBoxItem {
        private Widget panel = null;
        private boolean checked = false;

        public SelectBoxItem(Widget panel) {
            this.checked = false;
            this.panel = panel;
        }

        public void setChecked(boolean checked) {

            this.checked = checked;
        }

        public boolean isChecked() {

            return this.checked;
        }

        public Widget getPanel() {

            return this.panel;
        }
    }

    /**
     * Only the text of each button is used; position i becomes row i and the event argument i.
     */
    private Button[] buttons = null;
    private boolean exclusive = false;
    private OnResultListener listener = null;
    private Object tag = null;
    /**
     * Holds SelectBoxItem rows in the same order as buttons; it is replaced each time buildItems
     * runs, so earlier checks are dropped.
     */
    private Vector items = null;

    /**
     * Create new window.
     * @param owner Controller instance.
     * @param title Dialog title.
     * @param message Dialog text.
     * @param options Dialog buttons.
     * @param exclusive Selection mode flag. If <code>true</code> window will be configured as single selection dialog; otherwise
     * as multiselection one.
     * @param okText OK text strip.
     * @param cancelText Cancel text strip.
     * @param listener Result listener.
     * @param tag Custom tag.
     */
    public SelectBoxDialog(
            GUIController owner,
            int windowId,
            Label title,
            Label message,
            Button[] options,
            boolean exclusive,
            String okText,
            String cancelText,
            OnResultListener listener,
            Object tag,
            int selected) {

        // In exclusive mode, the OK button gets no text, because each tap on an item submits
        // at once.
        super(owner, windowId, title, message,
            exclusive ? null : okText,
            null,
            cancelText,
            null,
            selected);
        this.buttons = options;
        this.exclusive = exclusive;
        this.tag = tag;
        this.listener = listener;
    }

    private final void toggleItem(GuiSpot arguments) {

        // The value is the row index, which comes from the slot argument set in buildItems or from
        // selectedButton in onKeyPressed.
        int index = arguments.getSpotValue();
        SelectBoxItem item = (SelectBoxItem) this.items.elementAt(index);
        item.setChecked(!item.isChecked());
        // Copies the new checked state into the row panel's flag so that the row shows it.
        item.getPanel().setFlag(32768, item.isChecked());
        // In exclusive mode, the first toggle closes the dialog and reports that row.
        if (this.exclusive)
            submitSelection();
    }

    @Override
    public void processEvent(GuiSpot arguments) {

        // 65537 submits, 65538 cancels and 65540 toggles the row given in the spot value; every
        // other type is ignored.
        final int eventType = arguments.getSpotType();
        switch(eventType) {
            case 65537: {
                onOk2();
                break;
            }
            case 65538: {
                onCancel2();
                break;
            }
            case 65540: {
                toggleItem(arguments);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onShow(boolean modal) {

        // Rows are built after the parent's onShow and laid out before refresh, so refresh sees
        // their final sizes.
        super.onShow(modal);
        final Widget root = getRootNode();
        Widget content = lookupNode(root, getComponents(), "scrollerPanel");
        content.setVisible(true);
        buildItems();
        root.layoutAll();
        refresh();
    }

    @Override
    public boolean onKeyPressed(int type, int keyCode) {

        boolean retval = true;
        // Key 7 is consumed here and returns true even when type is not 1; with autoClose set or
        // any other key, handling goes to the parent.
        if (!autoClose && keyCode == 7) {
            if (type == 1) {
                // With no focused row and a cancel text, the key cancels; otherwise selectedButton
                // is taken as a row index and checked against items before use.
                if (this.selectedButton == -1 && this.cancelText != null)
                    onCancel2();
                else {
                    // toggle the focused item
                    if (items != null && selectedButton >= 0 && selectedButton < items.size()) {
                        // Wraps selectedButton as the spot value that toggleItem reads, so a key
                        // press acts like a tap on that row.
                        GuiSpot arguments = new GuiSpot(-1, selectedButton);
                        toggleItem(arguments);
                    }
                }
            }
        } else
            retval = super.onKeyPressed(type, keyCode);
        return retval;
    }

    @Override
    protected void layoutDialog() {

        // If the larger screen side is 500 or less, the dialog fills the screen; for example
        // 320x480 does, while 480x800 uses the parent layout.
        final boolean singleton = Math.max(
            GUIController.screenWidth,
            GUIController.screenHeight) <= 500;
        if (singleton) {
            final Widget root = getRootNode();
            root.setSize(new Size(GUIController.screenWidth, GUIController.screenHeight));
            root.reset();
            root.layoutAll();
        } else
            super.layoutDialog();
        if (singleton) {
            // Only in full-screen mode: the screen manager is updated, the background dim follows
            // hasScroller, and the dialog is made modal.
            final ScreenManager manager = ScreenManager.getInstance();
            manager.update();
            setBackgroundDim(hasScroller());
            modal = true;
        }
    }

    @Override
    public void onInit() {

        final Widget root = getRootNode();
        // Places the root at the origin at full screen size; layoutDialog later replaces this with
        // the parent's layout on larger screens.
        root.setPosition(new Point2(0, 0));
        root.setSize(new Size(GUIController.screenWidth, GUIController.screenHeight));
    }

    void onOk2() {

        submitSelection();
    }

    void onCancel2() {

        cancel();
    }

    void buildItems() {

        this.items = new Vector();
        final GUIController owner = getController();
        final SpriteLookup sprites = owner.getAnimationStore();
        final ResourceLookup fonts = owner.getFontStore();
        final String type = "/gui/selectBoxItem.wxs";
        final AbstractLayout contentLayout = (AbstractLayout)lookupNode(getRootNode(), getComponents(), "contentContainer");
        contentLayout.addSized(new Size(), 0, 0);
        // The layout is loaded once and built again for each row, and each row gets a new env so
        // its click slot carries its own index.
        final LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath(type));
        for(int i = 0; i < this.buttons.length; ++i) {
            final Hashtable env = new Hashtable();
            final int slotCommand = 65540;
            final int slotArgument = i;
            env.put("OnSelectBoxItemClick", new LayoutLoader.Slot(slotCommand, slotArgument));
            final Widget item = loader.build(env, fonts, sprites);
            // The variable indices are read after each build so that each row's titleTextField can
            // be found.
            final Hashtable nodes = loader.getVariableIndices();
            final Widget caption = lookupNode(item, nodes, "titleTextField");
            caption.addLabel(this.buttons[i].text);
            final int anchor = 6146;
            final int mode = 3;
            contentLayout.addComponent(item, anchor, mode);
            final SelectBoxItem row = new SelectBoxItem(item);
            this.items.addElement(row);
        }
        contentLayout.addSized(new Size(), 0, 0);
        final int rows = contentLayout.getChildCount();
        final AbstractLayout.GridLayout grid = (AbstractLayout.GridLayout)contentLayout;
        // With 3 options there are 5 children, so rows 0 and 4 (the spacers) grow.
        grid.setGrowRows(new int[] { 0, rows - 1 });
    }

    /**
     * When exclusive is true the listener gets an Integer with the last checked index, or -1 if
     * none is checked. When it is false the listener gets a boolean[] with one entry per row.
     */
    void submitSelection() {

        // index stays -1 in multi mode or when nothing is checked; in exclusive mode the last
        // checked row wins.
        int index = -1;
        final boolean[] choice = new boolean[this.items.size()];
        for(int i = 0; i < choice.length; ++i) {
            choice[i] = ((SelectBoxItem)this.items.elementAt(i)).isChecked();
            if (this.exclusive && choice[i]) {
                index = i;
            }
        }
        // The dialog closes before the listener runs, the same as in cancel.
        close();
        if (this.listener != null) {
            Object parameter = this.exclusive ? new Integer(index) : choice;
            this.listener.onResult(parameter);
        }
    }

    void cancel() {

        close();
        if (this.listener != null) {
            // A null result tells cancel apart from both the Integer and the boolean[] results.
            final Object parameter = null;
            this.listener.onResult(parameter);
        }
    }
}
