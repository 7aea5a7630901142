/*
 * A node of the rich text tree. Its type code decides what content holds (a string, image,
 * drawable or renderer) and which fields layout and drawing read. Children are created on the
 * first addChild, so a leaf keeps children null and layout and drawing skip it.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Vector;

class TextNode
{
    public static final int TYPE_PARAGRAPH  = 0;
    public static final int TYPE_ALIGN      = 1;
    public static final int TYPE_VALIGN     = 2;
    public static final int TYPE_TEXT       = 3;
    public static final int TYPE_ANIM       = 4;
    public static final int TYPE_IMG        = 5;
    public static final int TYPE_FLOAT_ANIM = 6;
    public static final int TYPE_FLOAT_IMG  = 7;
    public static final int TYPE_BREAK      = 8;
    public static final int TYPE_FONT       = 9;

    public int          type         = -1;
    public int          align        = -1;
    /**
     * Size comes from measuring and position from layout, relative to the enclosing paragraph.
     */
    public final Rect2   bounds       = new Rect2();
    public Object        content      = null;
    public TextRenderer lineFont     = null;
    /**
     * Included in the measured size; drawing offsets the content by this amount.
     */
    public final Size    margin       = new Size();
    public final Size    padding      = new Size();
    public Vector       children     = null;

    public TextNode(int type)
    {
        this.type = type;
        // Starts at 0, meaning left and top, replacing the field's initial -1.
        align = 0; // left, top
    }

    public void addChild(TextNode node)
    {
        if (children == null)
            children = new Vector();
        children.addElement(node);
    }
}
