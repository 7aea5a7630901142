/*
 * Plain holder for one text field's settings: label, current text, editable and hidden flags, a
 * restrictions string, an optional TextValidator and a length limit that defaults to 255. The
 * fields are public and are not checked here.
 */
package com.jalrorel.sdk.gui;

public class TextInput {

    public String label = null;
    public String text = null;
    public boolean editable = false;
    public boolean hidden = false;
    public String restrictions = null;
    public TextValidator validator = null;
    public int maxSize = 255;

    public TextInput() {
    }

    public TextInput(String label, String text, boolean editable, boolean hidden, String restrictions, TextValidator validator, int maxSize) {
        this.label = label;
        this.text = text;
        this.editable = editable;
        this.hidden = hidden;
        this.restrictions = restrictions;
        this.validator = validator;
        this.maxSize = maxSize;
    }

    public String toString() {
        // Appends label and text to Object's default string, giving e.g. "...(Name: bob)"; null
        // fields print as "null".
        return super.toString() + " (" + (label) + ": " + text + ")";
    }
}
