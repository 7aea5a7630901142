/*
 * Dialog that shows one editable row per TextInput, validates the entries and reports them to an
 * OnResultListener. onShow builds the rows from the inputBoxItem layout. Clicking a row opens a
 * text prompt on a separate InputBoxTask thread, which hands the result back through
 * onInputSubmitted to update the row's text or error label. Confirm runs submit, which checks
 * every validator and closes and reports the inputs only when all pass; cancel closes and reports
 * null. Row index i links the click slot value, entries and inputs, so all three stay in the same
 * order.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.TextInput;

import java.util.Hashtable;
import java.util.Vector;

class InputBoxScreen extends DialogPanel {
    //with one or more input boxes:

    private TextInput[] inputs = null;
    /**
     * Variable-index map of the row layout, taken from the first built row and reused to find
     * named widgets in later rows.
     */
    private Hashtable itemTemplate = null;
    private OnResultListener listener = null;

    private Object userData = null;

    public InputBoxScreen(GUIController gui, int windowId, Label title, Label info, TextInput[] inputs, String confirmText, String cancelText, OnResultListener listener, Object userData) {

        super(gui, windowId, title, info, confirmText, null, cancelText, null, cancelText == null ? -1 : 1);

        this.inputs = inputs;
        this.userData = userData;
        this.listener = listener;
    }

    @Override
    public void processEvent(GuiSpot node) {
        // 65540 is the spot type that buildItems attaches to each row's click, with the row index
        // as the spot value.
        switch (node.getSpotType()) {
            case 65537:
                this.onConfirm();
                break;
            case 65538:
                this.onCancelPressed();
                break;
            case 65540:
                this.onItemClicked(node);
                break;
        }
    }
    /**
     * Runs on the InputBoxTask thread after the prompt returns. The text is stored on the input
     * even when the validator rejects it. On success the row shows the text, or its length as N
     * CHARS for hidden input, and the error label is hidden. On failure the error is shown and the
     * dialog is laid out again.
     */
    public void onInputSubmitted(String text, Object node) {
        InputBoxEntry entry = (InputBoxEntry) node;
        TextInput input = entry.getInput();
        input.text = text;
        String error = null;
        if (input.validator != null) {
            error = input.validator.validate(text);
        }
        Widget errorLabel = entry.getErrorNode();

        if (error == null) {
            //сбросить состояние
            Widget oldLabel = entry.getTextNode();
            if (!input.hidden) {
                oldLabel.addLabel(text);
            } else {
                oldLabel.addLabel(Integer.toString(text.length()) + " CHARS");
            }
            errorLabel.setLabel("");
            errorLabel.setVisible(false);
        } else {
            errorLabel.setVisible(true);

            errorLabel.addLabel(error);

            // Layout is redone after the error label changes; the same three steps follow every
            // error display in submit.
            getRootNode().reset();
            com.jalrorel.sdk.external.gui.ScreenManager.getInstance().update();
            setBackgroundDim(hasScroller());
        }
    }

    @Override
    public void onShow(boolean initializing) {
        super.onShow(initializing);
        com.jalrorel.sdk.external.gui.Widget root = getRootNode();
        lookupNode(root, getComponents(), "scrollerPanel").setVisible(true);
        // Rows must exist before layoutAll so they are positioned along with the rest of the
        // dialog.
        buildItems();
        root.layoutAll();
        refresh();
    }

    public void onItemClicked(GuiSpot node) {
        // The spot value is the row index, valid for both entries and inputs because buildItems
        // adds them in the same order.
        int index = node.getSpotValue();
        InputBoxEntry entry = (InputBoxEntry) entries.elementAt(index);
        TextInput input = inputs[index];
        // Non-editable inputs ignore clicks. The prompt runs on its own thread, so this handler
        // returns without waiting for it.
        if (input.editable) {
            (new Thread(new InputBoxTask(this, input, entry))).start();
            Thread.yield();
        }
    }

    @Override
    protected void layoutDialog() {
        // Screens whose larger side is at most 500 px take the full-screen modal layout: 320x480
        // does, while 480x800 uses the parent's layout.
        boolean phone = (Math.max(com.jalrorel.sdk.external.gui.GUIController.screenWidth,
                com.jalrorel.sdk.external.gui.GUIController.screenHeight) <= 500);
        if (phone) {
            com.jalrorel.sdk.external.gui.Widget root = getRootNode();
            root.setSize(new Size(com.jalrorel.sdk.external.gui.GUIController.screenWidth,
                    com.jalrorel.sdk.external.gui.GUIController.screenHeight));
            root.reset();
            root.layoutAll();
            com.jalrorel.sdk.external.gui.ScreenManager.getInstance().update();
            setBackgroundDim(hasScroller());
            modal = true;
        } else {
            super.layoutDialog();
        }
    }

    @Override
    public void onInit() {
        com.jalrorel.sdk.external.gui.Widget node = getRootNode();
        node.setPosition(new Point2(0, 0));
        node.setSize(new Size(GUIController.screenWidth, GUIController.screenHeight));
    }

    @Override
    protected void triggerSelected() {
        // The select trigger acts as cancel only when a cancel button text exists.
        if (cancelText != null) {
            onCancelPressed();
        }
    }

    void onConfirm() {
        submit();
    }

    void onCancelPressed() {
        cancel();
    }
    private Vector entries = null;

    void buildItems() {
        entries = new Vector();
        com.jalrorel.sdk.external.gui.AbstractLayout container = (com.jalrorel.sdk.external.gui.AbstractLayout) lookupNode(getRootNode(), getComponents(), "contentContainer");

        com.jalrorel.sdk.external.gui.GUIController screen = this.getController();
        com.jalrorel.sdk.external.gui.SpriteLookup sprites = screen.getAnimationStore();
        com.jalrorel.sdk.external.gui.ResourceLookup fonts = screen.getFontStore();

        // The row layout is loaded once per call and built once per input.
        com.jalrorel.sdk.external.gui.LayoutLoader sourceLayout = com.jalrorel.sdk.external.gui.LayoutLoader.load(
                com.jalrorel.sdk.external.gui.ScreenResources.getGuiPath("/gui/inputBoxItem.wxs"));

        for (int i = 0; i < inputs.length; i++) {
            Hashtable counters = new Hashtable();
            // Each row gets its own click slot carrying type 65540 and its index, which
            // processEvent and onItemClicked decode.
            counters.put("OnInputBoxItemClick", new com.jalrorel.sdk.external.gui.LayoutLoader.Slot(65540, i));
            com.jalrorel.sdk.external.gui.Widget child = sourceLayout.build(counters, fonts, sprites);

            if (itemTemplate == null) {
                itemTemplate = sourceLayout.getVariableIndices();
            }
            //getting and setting key of item
            Widget box = lookupNode(child, itemTemplate, "inputBoxLabel");
            box.addLabel(inputs[i].label);
            scaleTo(box, 1.1f);
            //getting and setting value of item
            Widget value = lookupNode(child, itemTemplate, "inputBoxText");
            if (!inputs[i].hidden) {
                value.addLabel(inputs[i].text);
            } else {
                // Hidden inputs show only their length, such as 5 CHARS for a five-character text;
                // a null text gives a null label.
                value.addLabel(inputs[i].text == null ? null : Integer.toString(inputs[i].text.length()) + " CHARS");
            }
            //setting error message
            Widget error = lookupNode(child, itemTemplate, "inputBoxError");
            error.setLabel("");
            error.setVisible(false);
            scaleTo(error, 1.1f);

            container.addComponent(child, 6146, 3);

            Widget focus = lookupNode(child, itemTemplate, "inputBox");
            InputBoxScreen.InputBoxEntry entry = new InputBoxScreen.InputBoxEntry(focus, value, error, inputs[i]);
            entries.addElement(entry);
        }
    }

    public void submit() {
        String[] values = new String[entries.size()];
        boolean valid = true;
        // Every row is validated even after a failure, so all error labels appear at once.
        for (int i = 0; i < values.length; i++) {
            InputBoxEntry entry = (InputBoxEntry) entries.elementAt(i);

            TextInput input = entry.getInput();

            if (input.validator != null) {
                //check for error and show error label if needed
                String error = input.validator.validate(input.text);
                if (error != null) {
                    Widget errorLabel = entry.getErrorNode();
                    errorLabel.addLabel(error);
                    errorLabel.setVisible(true);
                    getRootNode().reset();
                    com.jalrorel.sdk.external.gui.ScreenManager.getInstance().update();
                    setBackgroundDim(hasScroller());

                    valid = false;
                }
            }
            values[i] = input.text;
        }
        // The listener gets the inputs array itself, whose text fields hold the entered values.
        if (valid) {
            close();
            if (listener != null) {
                listener.onResult(inputs);
            }
        }
    }

    public void cancel() {
        close();
        if (listener != null) {
            listener.onResult(null);
        }
    }

    /**
     * Links one row's value and error widgets to its TextInput, for use by onInputSubmitted and
     * submit.
     */
    static class InputBoxEntry {
        private com.jalrorel.sdk.external.gui.Widget itemRoot = null;
        private com.jalrorel.sdk.external.gui.Widget textNode = null;
        private com.jalrorel.sdk.external.gui.Widget errorNode = null;
        private TextInput input = null;

        public InputBoxEntry(com.jalrorel.sdk.external.gui.Widget itemRoot, com.jalrorel.sdk.external.gui.Widget textNode, com.jalrorel.sdk.external.gui.Widget errorNode, TextInput input) {
            this.itemRoot = itemRoot;
            this.textNode = textNode;
            this.errorNode = errorNode;
            this.input = input;
        }

        public com.jalrorel.sdk.external.gui.Widget getTextNode() {
            return textNode;
        }

        public com.jalrorel.sdk.external.gui.Widget getErrorNode() {
            return errorNode;
        }

        public TextInput getInput() {
            return input;
        }
    }
}
