/*
 * Turns a small tag-based markup string into a tree of TextNode objects, places each node for a
 * given width, and draws the tree. setSource or setPropertyKey stores the text and clears the
 * tree. ensureLayout rebuilds the tree through parseContent and parseAttributes when root is null,
 * when the shared default renderer has changed, or when the locale index has changed. applyWidth
 * reruns layoutLines only when the width differs from cachedWidth, and stores the widest line in
 * width and the total height in height. getWidth, getHeight and draw all call ensureLayout before
 * applyWidth, and draw then paints through drawChildren at the offset given by verticalOffset.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.gui.RenderContext;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Simple HTML-like markup rich text component. */
class RichText
{
    /**
     * Raw markup. rebuild leaves root null while this is null, so nothing is laid out or drawn.
     */
    private String               source;
    private int                  width;
    private int                  height;
    /**
     * Parsed tree, whose top is a paragraph node; null means ensureLayout must rebuild before any
     * layout.
     */
    private TextNode             root           = null;
    /**
     * Own default renderer; when null, layout and drawing fall back to the ScreenManager renderer.
     */
    private TextRenderer         font           = null;
    /**
     * Shared renderer captured by the last layout that had no own font; ensureLayout compares it
     * by identity to notice a change.
     */
    private TextRenderer         cachedFont     = null;
    /**
     * Width used by the last layout; -1, set by rebuild and setSource, forces the next applyWidth
     * to lay out again.
     */
    private int                  cachedWidth;
    /**
     * When set, lookupResource checks it first, using a lowercased key.
     */
    private Hashtable            faceTable      = null;
    /**
     * Locale index seen when propertyKey was last resolved; starting at -1 makes the first
     * ensureLayout resolve the key unless the index itself is -1.
     */
    private int                  cacheVersion   = -1;
    private String               propertyKey    = null;
    /**
     * Bits 0-1 hold the horizontal mode (0 left, 1 right, 2 center, 3 justify) and bits 2-3 the
     * vertical mode (0 top, 4 bottom, 8 vertical center).
     */
    private int                  alignment;
    /**
     * When true, parseContent adds a break node for each newline in the source.
     */
    private boolean              preserveNewlines;
    /**
     * When false, words never move to a new line because of width, and paragraph and break nodes
     * do not end lines.
     */
    private boolean              wrapWords;
    /**
     * Extra pixels added to every line height and to the height of every measured text node.
     */
    private int                  lineSpacing;
    /**
     * layoutLines leaves the final line-start y in bounds.y and the last x cursor in bounds.x.
     */
    private final Point2         bounds         = new Point2();
    private RichText             parentLayout;
    /**
     * When positive, layoutLines compares it with y plus the current line height to limit how many
     * lines are kept; the constructor sets -1, which turns that check off.
     */
    private int                  maxWidth;

    public RichText() {
        this.font             = null;
        this.alignment        = 0;
        this.preserveNewlines = false;
        this.wrapWords        = true;
        this.lineSpacing      = 0;
        this.parentLayout     = null;
        this.maxWidth         = -1;
    }

    /**
     * Positions every child of node inside maxWidth and returns the height used. Floating images
     * are pinned to the left or right edge first. Then lines are filled greedily from the
     * children, each line is aligned, and its visible nodes get their positions. Child paragraphs
     * are laid out recursively at the current y. this.width only ever grows here, which is why
     * applyWidth resets it before calling.
     */
    private int layoutLines(TextNode node, int maxWidth)
    {
        // Pooled scratch objects; the finally block returns them to their pools on every exit,
        // including the early return for a null node.
        final Size parentSize = Size.getPool().obtain(),
                   leftSize   = Size.getPool().obtain(),
                   rightSize  = Size.getPool().obtain();
        final Point2 offset = Point2.getPool().obtain();
        int result;
        try
        {
            RichText relativeLayout = parentLayout;
            boolean relayout = false;
            // With a positive limit, a reference layout is chosen: parentLayout, else the status
            // text from ScreenManager, else a fresh layout with empty source.
            if (this.maxWidth > 0)
            {
                if (relativeLayout == null)
                {
                    relativeLayout = ScreenManager.getInstance().getStatusText();
                    if (relativeLayout == null)
                    {
                        relativeLayout = new RichText();
                        relativeLayout.setSource( "" );
                    }
                }
                parentSize.width = relativeLayout.getWidth( maxWidth );
                parentSize.height = relativeLayout.getHeight( maxWidth );
            }

            // A null node yields height 0 and leaves this.bounds unchanged.
            if (node == null) return 0;
            TextRenderer defaultFont = font;
            // Without an own font, the shared renderer is recorded in cachedFont so that
            // ensureLayout can later drop the tree when it changes.
            if (defaultFont == null)
            {
                cachedFont = ScreenManager.getInstance().getTextRenderer();
                defaultFont = cachedFont;
            }
            // Layout needs font metrics, so missing both an own and a shared renderer fails at
            // once.
            if (defaultFont == null) throw new NullPointerException();
            // The line height starts at one default-font line and grows to the tallest node placed
            // on the line.
            int maxHeight = defaultFont.getHeight() + lineSpacing;
            int spaceWidth = defaultFont.getSpaceWidth();
            // only the horizontal part of the default alignment applies at start
            int alignment = this.alignment & 3;
            int x;
            if (node.children != null)
            {
                int childCount = node.children.size();
                int i = 0;
                int childWordCount = 0;
                boolean breakLine = false;
                // x and rightEdge bound the free span of the current line; floats narrow it until
                // y moves past their heights.
                int rightEdge = maxWidth;
                x = 0;
                // floating images are placed at the left or right edge first
                for (int k = 0; k < childCount; ++k)
                {
                    TextNode child = (TextNode) node.children.elementAt(k);
                    if (child.type == TextNode.TYPE_FLOAT_IMG
                     || child.type == TextNode.TYPE_FLOAT_ANIM)
                    {
                        // Only float alignments 0 (left) and 1 (right) are placed here; other
                        // values keep their old position. A later left float replaces the x set by
                        // an earlier one, and likewise on the right.
                        switch (child.align & 3)
                        {
                            case 0:
                                leftSize.copyFrom(child.bounds.size);
                                x = leftSize.width;
                                child.bounds.position.x = 0;
                                child.bounds.position.y = 0;
                                break;
                            case 1:
                                rightSize.copyFrom(child.bounds.size);
                                rightEdge = maxWidth - rightSize.width;
                                child.bounds.position.x = maxWidth - child.bounds.size.width;
                                child.bounds.position.y = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                TextRenderer lineFont = defaultFont;
                int y = 0;
                // Each pass fills one line segment, starting at child i.
                while (i < childCount)
                {
                    int lineWidth = rightEdge - x;
                    int wordCount = 0;
                    int breakWidth = 0;
                    breakLine = false;
                    // collect the nodes which fit into the current line
                    for (int j = i; j < childCount; ++j)
                    {
                        TextNode child = (TextNode) node.children.elementAt(j);
                        // special case for fonts
                        if (child.type == TextNode.TYPE_FONT)
                        {
                            // A font node switches the renderer for the text that follows, and
                            // null content means the default again. It counts as a word so the
                            // index moves past it, but it gets no position.
                            lineFont = child.content == null
                                    ? defaultFont
                                    : (TextRenderer) child.content;
                            ++wordCount;
                            continue;
                        }
                        if (child.type == TextNode.TYPE_TEXT
                         || child.type == TextNode.TYPE_ANIM
                         || child.type == TextNode.TYPE_IMG)
                        {
                            // Text is measured lazily, once, with the font active at that point; a
                            // node whose bounds are already non-empty keeps its size.
                            if (child.type == TextNode.TYPE_TEXT
                             && child.bounds.isEmpty())
                            {
                                child.lineFont = lineFont;
                                measureNode(child);
                            }
                            // A node is taken if wrapping is off, if the line is still empty, or
                            // if the remaining width covers it, so an over-wide first word still
                            // gets a line of its own. Each node taken reserves its width plus one
                            // space. Example: remaining 100, word 30, space 4 leaves 66 remaining
                            // and a breakWidth of 34.
                            if (!wrapWords || wordCount <= 0
                                    || lineWidth >= child.bounds.size.width)
                            {
                                lineWidth -= child.bounds.size.width + spaceWidth;
                                breakWidth += child.bounds.size.width + spaceWidth;
                                ++wordCount;
                                if (maxHeight < child.bounds.size.height)
                                    maxHeight = child.bounds.size.height;
                                continue;
                            }
                            // On a relayout pass, an overflowing line also adds the child count of
                            // the reference layout's root to wordCount, so the positioning loop
                            // and the index jump cover that many more nodes.
                            if (relayout)
                            {
                                wordCount += relativeLayout.root.children.size();
                            }
                            // breakLine marks a line ended by overflow, which is the only case
                            // that justify spreads.
                            breakLine = true;
                        }
                        // Any other node type (paragraph, alignment, break or float) ends
                        // collection for this segment.
                        break;
                    }
                    // Removes the trailing space: breakWidth 34 becomes 30 and the remaining 66
                    // becomes 70.
                    if (breakWidth > 0)
                    {
                        lineWidth += spaceWidth;
                        breakWidth -= spaceWidth;
                    }
                    if (breakWidth >= this.width)
                        this.width = breakWidth;
                    offset.setPosition(0, 0);
                    int justifySpace;
                    // Left advances x past the segment, and right takes the segment off rightEdge.
                    // In both cases a later segment on the same line, after an alignment node,
                    // continues from there.
                    switch (alignment & 3)
                    {
                        case 0: // left
                            offset.x = x;
                            justifySpace = spaceWidth;
                            x += breakWidth;
                            break;
                        case 1: // right
                            offset.x = rightEdge - breakWidth;
                            justifySpace = spaceWidth;
                            rightEdge -= breakWidth;
                            break;
                        case 2: // center
                            // Shifts bind looser than plus and minus, so this is (x + rightEdge -
                            // breakWidth) / 2. With x 20, rightEdge 100 and breakWidth 30 the
                            // start is 45, which centers the segment within 20..100.
                            offset.x = x + rightEdge - breakWidth >> 1;
                            x = offset.x + breakWidth;
                            justifySpace = spaceWidth;
                            break;
                        case 3: // justify, only lines which were wrapped
                            offset.x = x;
                            if (wordCount >= 2 && breakLine)
                            {
                                // Spreads the leftover pixels over the gaps. Example: span 100,
                                // three words of 20, space 4 leaves 32 after the trailing-space
                                // fix, so the gap is 32 / 2 + 4 = 20 and the words start at 0, 40
                                // and 80, ending at 100. Unwrapped lines fall through to plain
                                // spacing.
                                justifySpace = lineWidth / (wordCount - 1) + spaceWidth;
                                break;
                            }
                        default:
                            justifySpace = spaceWidth;
                            break;
                    }
                    // Only text, image and animation nodes receive positions; font nodes in the
                    // range are skipped and do not advance the offset.
                    for (int j = i; j < i + wordCount; ++j)
                    {
                        TextNode child = (TextNode) node.children.elementAt(j);
                        switch (child.type)
                        {
                            case TextNode.TYPE_TEXT:
                            case TextNode.TYPE_ANIM:
                            case TextNode.TYPE_IMG:
                                switch (alignment & 0xc)
                                {
                                    case 0: // top
                                        offset.y = y;
                                        break;
                                    case 4: // bottom
                                        offset.y = y + maxHeight - child.bounds.size.height;
                                        break;
                                    case 8: // vertical center
                                        offset.y = (maxHeight - child.bounds.size.height >> 1) + y;
                                        break;
                                    default:
                                        break;
                                }
                                child.bounds.setPosition(offset);
                                // Moves to the next node's start: this node's width plus the
                                // normal or justified gap.
                                offset.x = child.bounds.size.width + justifySpace + offset.x;
                                break;
                            default:
                                break;
                        }
                    }
                    // Skips the nodes consumed by this segment; the node at i is the one that
                    // stopped collection.
                    i += wordCount;
                    if (i >= childCount)
                        break;
                    TextNode next = (TextNode) node.children.elementAt(i);
                    switch (next.type)
                    {
                        case TextNode.TYPE_PARAGRAPH:
                            if (wrapWords)
                            {
                                breakLine = true;
                            }
                            break;
                        case TextNode.TYPE_ALIGN:
                        case TextNode.TYPE_VALIGN:
                            // An alignment node replaces only its own axis bits. Example: current
                            // 5 (right, bottom) followed by a horizontal node with align 2 gives 6
                            // (center, bottom).
                            alignment = next.type == TextNode.TYPE_VALIGN
                                    ? alignment & ~0xc | next.align & 0xc
                                    : alignment & ~3 | next.align & 3;
                            ++i;
                            break;
                        // A node that did not fit is left at i and is tried again at the start of
                        // the next line.
                        case TextNode.TYPE_TEXT:
                        case TextNode.TYPE_ANIM:
                        case TextNode.TYPE_IMG:
                            break;
                        case TextNode.TYPE_BREAK:
                            breakLine = wrapWords ? true : breakLine;
                            ++i;
                            break;
                        case TextNode.TYPE_FONT:
                            ++i;
                            break;
                        default:
                            ++i;
                            break;
                    }
                    // When the segment placed nothing, x and rightEdge are reset so that floats
                    // only narrow lines whose y is still within their height.
                    if (breakWidth == 0)
                    {
                        x = y > leftSize.height ? 0 : leftSize.width;
                        rightEdge = y > rightSize.height ? maxWidth : maxWidth - rightSize.width;
                    }
                    // With a positive limit, childWordCount holds the index after the last line
                    // that stayed inside it. The first line past the limit rewinds i there and
                    // sets relayout, and a later break during the relayout truncates node.children
                    // at i. Without a limit, y moves down one line and the next line starts at the
                    // height of the current font.
                    if (breakLine)
                    {
                        if (this.maxWidth > 0)
                        {
                            if (relayout)
                            {
                                node.children.setSize(i);
                                childCount = i;
                            }
                            else if (y + maxHeight > this.maxWidth)
                            {
                                // the text does not fit, lay out again from the last fitting line
                                breakLine = false;
                                i = childWordCount;
                                relayout = true;
                            }
                            else
                            {
                                childWordCount = i;
                            }
                        }
                        else
                        {
                            y += maxHeight;
                            maxHeight = lineFont.getHeight() + lineSpacing;
                            x = y > leftSize.height ? 0 : leftSize.width;
                            rightEdge = y > rightSize.height ? maxWidth : maxWidth - rightSize.width;
                        }
                    }
                    // A child paragraph starts a new block at x 0 and the current y, at the same
                    // width, and its height is added to y. breakLine is cleared so that the final
                    // result still counts the open line.
                    if (next.type == TextNode.TYPE_PARAGRAPH)
                    {
                        next.bounds.setPosition(new Point2(0, y));
                        y += layoutLines(next, maxWidth);
                        breakLine = false;
                        ++i;
                    }
                }
                this.bounds.y = y;
                // After a trailing line break y already includes that line; otherwise the height
                // of the line still open is added.
                result = breakLine ? y : y + maxHeight;
            }
            else
            {
                x = 0;
                result = 0;
            }
            this.bounds.x = x;
        }
        finally
        {
            Size.getPool().release(parentSize);
            Size.getPool().release(leftSize);
            Size.getPool().release(rightSize);
            Point2.getPool().release(offset);
        }
        return result;
    }

    /**
     * A fontHeight of 1 treats fontSize as a MIDP size constant. Any other value treats it as a
     * pixel height and picks whichever of the small, medium and large fonts has the nearest
     * getHeight, with ties going to the smaller one. Example: target 15 against heights 12, 16 and
     * 22 gives differences 3, 1 and 7, so the medium font is chosen.
     */
    public static final Font createFont(int fontFace, int fontStyle, int fontSize, int fontHeight)
    {
        Font result;
        if (fontHeight == 1)
        {
            result = Font.getFont(fontFace, fontStyle, fontSize);
        }
        else
        {
            Font[] fontVariants = new Font[] {
                Font.getFont(fontFace, fontStyle, Font.SIZE_SMALL),
                Font.getFont(fontFace, fontStyle, Font.SIZE_MEDIUM),
                Font.getFont(fontFace, fontStyle, Font.SIZE_LARGE)
            };
            int bestIndex = 0;
            int minHeightDiff = 999999;
            for (int i = 0; i < fontVariants.length; ++i)
            {
                int fontHeightDiff = Math.abs(fontSize - fontVariants[i].getHeight());
                if (fontHeightDiff < minHeightDiff)
                {
                    bestIndex = i;
                    minHeightDiff = fontHeightDiff;
                }
            }
            result = fontVariants[bestIndex];
        }
        return result;
    }

    /**
     * Sets node.bounds to the content size at origin 0,0. Images and animations add margin and
     * padding to the size, text uses the line font plus lineSpacing, and other types are left
     * unchanged.
     */
    private void measureNode(TextNode node)
    {
        switch (node.type)
        {
            case TextNode.TYPE_IMG:
            case TextNode.TYPE_FLOAT_IMG:
            {
                Image image = (Image) node.content;
                node.bounds.setBounds(0, 0, image.getWidth(), image.getHeight());
                node.bounds.size.width += node.margin.width + node.padding.width;
                node.bounds.size.height += node.margin.height + node.padding.height;
                break;
            }

            case TextNode.TYPE_TEXT:
            {
                // Without a line font, text keeps its previous bounds; layoutLines assigns the
                // font before calling this.
                if (node.lineFont != null)
                {
                    String text = (String) node.content;
                    int lineWidth = node.lineFont.measureWidth(text);
                    int lineHeight = node.lineFont.getHeight() + lineSpacing;
                    node.bounds.setBounds(0, 0, lineWidth, lineHeight);
                }
                break;
            }

            case TextNode.TYPE_ANIM:
            case TextNode.TYPE_FLOAT_ANIM:
            {
                // The pooled rectangle only carries the measured size into the node and is
                // released right after the copy.
                Rect2 r = Rect2.getPool().obtain();
                Drawable2 drawResource = (Drawable2) node.content;
                drawResource.measure(r.size);
                node.bounds.copyFrom(r);
                node.bounds.size.width += node.margin.width + node.padding.width;
                node.bounds.size.height += node.margin.height + node.padding.height;
                Rect2.getPool().release(r);
                break;
            }

            default: break;
        }
    }

    /**
     * Entities are decoded after the word split, so "a&nbsp;b" stays one word node whose text
     * contains a space.
     */
    private void addTextNode(TextNode parentNode, String text)
    {
        TextNode node = new TextNode(TextNode.TYPE_TEXT);
        node.content = unescapeEntities(text);
        parentNode.addChild(node);
    }

    private void applyWidth(int newWidth)
    {
        // Layout runs only when the width changes. width is cleared first because layoutLines only
        // raises it to the widest line.
        if (this.cachedWidth != newWidth)
        {
            this.cachedWidth = newWidth;
            width = 0;
            height = layoutLines(root, this.cachedWidth);
        }
    }

    public int getHeight(int newWidth)
    {
        // ensureLayout may rebuild the tree, and the root check then covers a null source.
        ensureLayout();
        if (root == null) return 0;
        applyWidth(newWidth);
        return height;
    }

    /**
     * Returns the top y for drawing inside destination; bottom and vertical-center alignment apply
     * only when the laid-out height is smaller than the box. An empty layout is treated as one
     * default-font line. Example: box at y 10, 50 high, line height 20, vertical center gives 10 +
     * 15 = 25.
     */
    int verticalOffset(Rect2 destination)
    {
        int y = destination.position.y;
        int finalHeight = this.height;
        if (finalHeight == 0)
        {
            TextRenderer defaultFont = this.font;
            if (defaultFont == null)
                defaultFont = ScreenManager.getInstance().getTextRenderer();
            if (defaultFont == null) throw new NullPointerException();
            finalHeight = defaultFont.getHeight();
        }
        if (this.height < destination.size.height)
        {
            switch (alignment & 0xc)
            {
                case 4: // bottom
                    y = destination.position.y + destination.size.height - finalHeight;
                    break;
                case 8: // vertical center
                    y = destination.position.y + ((destination.size.height - finalHeight) >> 1);
                    break;
                default: break;
            }
        }
        return y;
    }

    /**
     * Returns the smallest index at or after fromIndex of any character in anyOf, or -1 if none
     * occurs. Example: "a b>c" with " >" gives 1.
     */
    int indexOfAny(String str, int fromIndex, String anyOf)
    {
        int minPos = -1;
        for (int i = 0; i < anyOf.length(); ++i)
        {
            int pos = str.indexOf(anyOf.charAt(i), fromIndex);
            if (pos != -1 && (pos < minPos || minPos == -1))
            {
                minPos = pos;
            }
        }
        return minPos;
    }

    String unescapeEntities(String originalString)
    {
        // Only the all-lowercase and all-uppercase spellings of these three entities are replaced.
        originalString = Utils.stringReplace( originalString,
        /*from */        new String[] { "&lt;",  "&LT;", "&gt;",  "&GT;", "&nbsp;", "&NBSP;" },
        /*to   */        new String[] { "<",     "<",    ">",     ">",    " ",      " "     });
        return originalString;
    }

    /**
     * Rebuilds the node tree from the source.
     */
    void rebuild()
    {
        // Clearing cachedWidth makes the next applyWidth lay out the new tree even at an unchanged
        // width.
        root = null;
        cachedWidth = -1;
        if (source != null)
        {
            root = new TextNode(TextNode.TYPE_PARAGRAPH);
            parseContent(root, source, 0);
        }
    }

    /**
     * Fills the given size with the layout width and height for the given width.
     */
    public void fillSize(int maxWidth, Size dstSize)
    {
        // Both calls run ensureLayout and applyWidth, but the second one finds the same width and
        // reuses the layout.
        dstSize.width = getWidth(maxWidth);
        dstSize.height = getHeight(maxWidth);
    }

    /**
     * Reads name=value attributes from curPos, which points at the space or '>' after the tag
     * name, up to the closing '>'. Values end at the next space or '>', so they cannot contain
     * spaces. A name without '=' is allowed only on font nodes and is read as a flag; any other
     * node throws. For font nodes the collected spec becomes node.content when '>' is reached.
     */
    void parseAttributes(TextNode node, String text, int curPos)
    {
        // Font attributes collect here until '>', where they are turned into a renderer.
        FontSpec cachedSpec   = new FontSpec ();
        cachedSpec.hasFace    = false;
        cachedSpec.isRelativeSize = false;
        cachedSpec.faceFlags  = Font.FACE_SYSTEM;
        cachedSpec.styleFlags = Font.STYLE_PLAIN;
        cachedSpec.size       = Font.SIZE_MEDIUM;
        cachedSpec.color      = 0xffffffff;
        String  cachedString = null;
        while (true)
        {
            char current = text.charAt(curPos);
            if (current == '>')
            {
                if (node.type == TextNode.TYPE_FONT)
                {
                    // A built-in face builds a system font from the spec. Otherwise a face name
                    // looked up earlier is wrapped as a renderer unless it already is one. With
                    // neither, content stays as set, which is null after face=default.
                    if (cachedSpec.hasFace)
                    {
                        // Numeric sizes pass 0 so that createFont matches pixel heights, while the
                        // named sizes pass 1 and are used directly.
                        int fontHeight = cachedSpec.isRelativeSize ? 0 : 1;
                        Font fixedFont = createFont(cachedSpec.faceFlags, cachedSpec.styleFlags,
                                cachedSpec.size, fontHeight);
                        node.content = new TextRenderer(fixedFont, cachedSpec.color);
                    }
                    else if (cachedString != null)
                    {
                        Object resource = lookupResource(cachedString);
                        if (!(resource instanceof TextRenderer))
                            resource = new TextRenderer((BitmapFont) resource);
                        node.content = resource;
                    }
                    cachedSpec.hasFace    = false;
                    cachedSpec.isRelativeSize = false;
                    cachedSpec.faceFlags  = Font.FACE_SYSTEM;
                    cachedSpec.styleFlags = Font.STYLE_PLAIN;
                    cachedSpec.size       = Font.SIZE_MEDIUM;
                    cachedSpec.color      = 0xffffffff;
                }
                break;
            }
            if (current == ' ')
                ++curPos;
            else
            {
                int propertyEnd = indexOfAny(text, curPos, " >");
                int valuePos = text.indexOf('=', curPos + 1);
                String value;
                // A flag such as "bold" in "<font bold>" gets an empty value, and valuePos is
                // moved so that the name runs from curPos to the end of the property.
                if (valuePos < 0 || valuePos > propertyEnd)
                {
                    if (node.type != TextNode.TYPE_FONT)
                        throw new StringIndexOutOfBoundsException();
                    valuePos = propertyEnd + 1;
                    value = new String("");
                }
                else
                {
                    ++valuePos;
                    value = text.substring(valuePos, propertyEnd);
                }
                // Names are matched in lower case; values keep their case except where they are
                // lowercased explicitly.
                String property = text.substring(curPos, valuePos - 1).toLowerCase();
                // Left and top values go into margin, and right and bottom into padding.
                // measureNode adds both to the size, but drawing offsets content only by margin.
                if (property.equals("margin-left"))
                    node.margin.width = Integer.parseInt(value);
                else if (property.equals("margin-top"))
                    node.margin.height = Integer.parseInt(value);
                else if (property.equals("margin-right"))
                    node.padding.width = Integer.parseInt(value);
                else if (property.equals("margin-bottom"))
                    node.padding.height = Integer.parseInt(value);
                else if (property.equals("align"))
                {
                    // An unknown value keeps the previous align, and "default" copies this
                    // layout's whole alignment value.
                    value = value.toLowerCase();
                    if (value.equals("right"))
                        node.align = 1;
                    else if (value.equals("justify"))
                        node.align = 3;
                    else if (value.equals("center"))
                        node.align = 2;
                    else if (value.equals("left"))
                        node.align = 0;
                    else if (value.equals("default"))
                        node.align = this.alignment;
                    else if (value.equals("top"))
                        node.align = 0;
                    else if (value.equals("bottom"))
                        node.align = 4;
                    else if (value.equals("vcenter"))
                        node.align = 8;
                    // Any align attribute on an image or animation makes it float. layoutLines
                    // reads only the low two bits, so "bottom" (4) yields a left float.
                    if (node.type == TextNode.TYPE_IMG)
                        node.type = TextNode.TYPE_FLOAT_IMG;
                    if (node.type == TextNode.TYPE_ANIM)
                        node.type = TextNode.TYPE_FLOAT_ANIM;
                }
                // The style flags replace one another rather than combine, so the last of bold,
                // italic and underlined wins.
                if (node.type == TextNode.TYPE_FONT)
                {
                    if (property.equals("face"))
                    {
                        String face = value.toLowerCase();
                        if (face.equals("default"))
                        {
                            node.content = null;
                            cachedSpec.hasFace = false;
                        }
                        else if (face.equals("system"))
                        {
                            cachedSpec.hasFace   = true;
                            cachedSpec.faceFlags = Font.FACE_SYSTEM;
                        }
                        else if (face.equals("monospace"))
                        {
                            cachedSpec.hasFace   = true;
                            cachedSpec.faceFlags = Font.FACE_MONOSPACE;
                        }
                        else if (face.equals("proportional"))
                        {
                            cachedSpec.hasFace   = true;
                            cachedSpec.faceFlags = Font.FACE_PROPORTIONAL;
                        }
                        else
                        {
                            // Any other face name is kept for a resource lookup when the tag
                            // closes.
                            cachedSpec.hasFace = false;
                            cachedString      = value;
                        }
                    }
                    else if (property.equals("color"))
                        cachedSpec.color = Integer.parseInt(value, 16);
                    else if (property.equals("size"))
                    {
                        value = value.toLowerCase();
                        if (value.equals("small"))
                        {
                            cachedSpec.isRelativeSize = false;
                            cachedSpec.size       = Font.SIZE_SMALL;
                        }
                        else if (value.equals("medium"))
                        {
                            cachedSpec.isRelativeSize = false;
                            cachedSpec.size       = Font.SIZE_MEDIUM;
                        }
                        else if (value.equals("large"))
                        {
                            cachedSpec.isRelativeSize = false;
                            cachedSpec.size       = Font.SIZE_LARGE;
                        }
                        else
                        {
                            // A number is treated as a pixel height to match, which is what
                            // isRelativeSize selects in createFont.
                            cachedSpec.isRelativeSize = true;
                            cachedSpec.size       = Integer.parseInt(value, 10);
                        }
                    }
                    else if (property.equals("bold"))
                        cachedSpec.styleFlags = Font.STYLE_BOLD;
                    else if (property.equals("italic"))
                        cachedSpec.styleFlags = Font.STYLE_ITALIC;
                    else if (property.equals("underlined"))
                        cachedSpec.styleFlags = Font.STYLE_UNDERLINED;
                }
                // token turns the node into text whose content is the resource found, or the raw
                // value when the lookup returns null.
                if (property.equals("token"))
                {
                    node.type = TextNode.TYPE_TEXT;
                    Object resource = lookupResource(value);
                    if (resource == null)
                        node.content = value;
                    else
                        node.content = resource;
                }
                // When the src resource is missing, the node becomes text that shows the value
                // itself.
                if ((node.type == TextNode.TYPE_ANIM
                        || node.type == TextNode.TYPE_IMG
                        || node.type == TextNode.TYPE_FLOAT_ANIM
                        || node.type == TextNode.TYPE_FLOAT_IMG) && property.equals("src"))
                {
                    Object resource = lookupResource(value);
                    if (resource == null)
                    {
                        node.type = TextNode.TYPE_TEXT;
                        node.content = value;
                    }
                    else
                    {
                        node.content = resource;
                    }
                }
                // Continues at the space or '>' that ended this attribute.
                curPos = propertyEnd;
            }
        }
    }

    // #region Public manipulation methods

    /** Sets a bitmap font as the default font. */
    public final void setTextSource(BitmapFont fixedFont)
    {
        setDefaultFont(new TextRenderer(fixedFont));
    }

    /**
     * Sets default font which should be used for rendering layout.
     */
    public void setDefaultFont(TextRenderer font)
    {
        // The tree is rebuilt at once, and the cleared cachedWidth makes the next sized call lay
        // out again with the new font.
        this.font = font;
        rebuild();
    }
    // #endregion

    // #region Drawing methods
    void draw(RenderContext renderContext, Rect2 destination)
    {
        // Lays out at the destination width; an empty layout (height 0) draws nothing.
        ensureLayout();
        applyWidth(destination.size.width);
        if (height != 0) drawChildren
                ( renderContext, root
                , destination.position.x, verticalOffset(destination)
                , destination.size.width );
    }

    /**
     * Child paragraphs are drawn with a maxWidth of 0 passed to drawText.
     */
    void drawNode(RenderContext renderContext, TextNode node, int parentLeft, int parentTop)
    {
        drawChildren(renderContext, node, parentLeft, parentTop, 0);
    }

    /**
     * Draws each child at the parent origin plus its own bounds. Paragraphs recurse, text is drawn
     * only when it meets the clip captured on entry, and images and animations are drawn at their
     * bounds plus margin without a clip test. Alignment, break and font nodes draw nothing.
     */
    void drawChildren(RenderContext renderContext, TextNode node, int parentLeft, int parentTop, int maxWidth)
    {
        if (node.children == null) return;

        final Graphics g = renderContext.graphics;
        final Rect2 preClipRegion = Rect2.getPool().obtain();
        final Rect2 spareRegion   = Rect2.getPool().obtain();

        ScreenManager.captureClip(g, preClipRegion);
        int childCount = node.children.size();
        for (int i = 0; i < childCount; ++i)
        {
            TextNode child = (TextNode) node.children.elementAt(i);
            switch (child.type)
            {
                case TextNode.TYPE_PARAGRAPH:
                    drawNode(renderContext, child, parentLeft + child.bounds.position.x, parentTop + child.bounds.position.y);
                    break;

                case TextNode.TYPE_TEXT:
                {
                    String text = (String) child.content;
                    TextRenderer font = child.lineFont;
                    if (font != null)
                    {
                        spareRegion.setBounds(parentLeft + child.bounds.position.x, parentTop + child.bounds.position.y, child.bounds.size.width, child.bounds.size.height);
                        // Text starting left of the clip is drawn from the clip's left edge
                        // instead.
                        if (preClipRegion.intersects(spareRegion))
                            font.drawText(renderContext, text, spareRegion.position.x < preClipRegion.position.x ? preClipRegion.position.x : spareRegion.position.x, spareRegion.position.y, 0, maxWidth);
                    }
                    break;
                }

                case TextNode.TYPE_FLOAT_ANIM:
                case TextNode.TYPE_ANIM:
                {
                    Drawable2 drawable = (Drawable2) child.content;
                    drawable.drawSimple(renderContext, parentLeft + child.bounds.position.x + child.margin.width, parentTop + child.bounds.position.y + child.margin.height);
                    break;
                }

                case TextNode.TYPE_FLOAT_IMG:
                case TextNode.TYPE_IMG:
                {
                    Image image = (Image) child.content;
                    g.drawImage(image, parentLeft + child.bounds.position.x + child.margin.width, parentTop + child.bounds.position.y + child.margin.height, 0);
                    break;
                }
            }
        }
        Rect2.getPool().release(spareRegion);
        Rect2.getPool().release(preClipRegion);
    }
    // #endregion

    /** Sets newline preservation (converting newlines to &lt;br&gt;). */
    public final void setPreserveNewlines(boolean preserveNewlines)
    {
        this.preserveNewlines = preserveNewlines;
    }

    public int getWidth(int requestedWidth)
    {
        // Like getHeight, this may rebuild and lay out; the value is the widest line.
        ensureLayout();
        if ( root == null ) return 0;
        applyWidth( requestedWidth );
        return width;
    }

    /**
     * Parses markup into children of the given node until a closing tag or the end of text.
     * @return Index in the text right after the parsed part.
     */
    int parseContent(TextNode parentNode, String text, int curPos)
    {
        StringBuffer sb = new StringBuffer();
        int length = text.length();
        while (curPos < length)
        {
            char current = text.charAt(curPos);
            // The pending word is flushed before a separator or tag so that it comes before any
            // break or tag node in order.
            if ((current == ' ' || current == '<' || current == '\n')
                    && sb.length() != 0)
            {
                addTextNode(parentNode, sb.toString());
                sb.setLength(0);
            }
            if (preserveNewlines && current == '\n')
                parentNode.addChild(new TextNode(TextNode.TYPE_BREAK));
            switch (current)
            {
                case '<':
                {
                    // A '<' with no later space or '>' cannot form a tag name and throws.
                    int propertyEnd = indexOfAny(text, curPos + 1, " >");
                    int contentStart = text.indexOf('>', curPos + 1) + 1;
                    if (propertyEnd == -1)
                    {
                        throw new StringIndexOutOfBoundsException();
                    }
                    String property = text.substring(curPos + 1, propertyEnd).toLowerCase();
                    if (property.equals("p"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_PARAGRAPH);
                        parseAttributes(node, text, propertyEnd);
                        parentNode.addChild(node);
                        // The paragraph's content is parsed into it recursively, and parsing here
                        // resumes after its closing tag.
                        curPos = parseContent(node, text, contentStart);
                    }
                    else if (property.equals("br"))
                    {
                        parentNode.addChild(new TextNode(TextNode.TYPE_BREAK));
                        curPos = contentStart;
                    }
                    else if (property.equals("align"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_ALIGN);
                        parseAttributes(node, text, propertyEnd);
                        parentNode.addChild(node);
                        curPos = contentStart;
                    }
                    else if (property.equals("valign"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_VALIGN);
                        parseAttributes(node, text, propertyEnd);
                        parentNode.addChild(node);
                        curPos = contentStart;
                    }
                    else if (property.equals("anim"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_ANIM);
                        parseAttributes(node, text, propertyEnd);
                        measureNode(node);
                        parentNode.addChild(node);
                        curPos = contentStart;
                    }
                    else if (property.equals("img"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_IMG);
                        parseAttributes(node, text, propertyEnd);
                        measureNode(node);
                        parentNode.addChild(node);
                        curPos = contentStart;
                    }
                    else if (property.equals("token"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_TEXT);
                        parseAttributes(node, text, propertyEnd);
                        // The token node itself is never added; its resolved content is parsed as
                        // markup straight into the current parent.
                        parseContent(parentNode, (String) node.content, 0);
                        curPos = contentStart;
                    }
                    else if (property.equals("font"))
                    {
                        TextNode node = new TextNode(TextNode.TYPE_FONT);
                        parseAttributes(node, text, propertyEnd);
                        parentNode.addChild(node);
                        curPos = contentStart;
                    }
                    else if (property.charAt(0) == '/')
                    {
                        curPos = contentStart;
                        return curPos;
                    }
                    else
                        curPos = contentStart;
                    break;
                }
                case ' ':
                case '\n':
                    ++curPos;
                    break;
                default:
                {
                    sb.append(current);
                    ++curPos;
                }
            }
        }
        // Flushes the last word when the text ends without a separator.
        if (sb.length() != 0)
        {
            addTextNode(parentNode, sb.toString());
        }
        return curPos;
    }

    void resolveProperty()
    {
        if (propertyKey != null)
        {
            // The locale index is recorded before setSource, which clears the tree, so the next
            // ensureLayout rebuilds with the new text.
            cacheVersion = ScreenManager.getInstance().getLocaleIndex();
            setSource(Strings.getProperty(propertyKey));
        }
    }

    public void setPropertyKey(String property)
    {
        this.propertyKey = property;
        // The source is cleared first, so with a null key the layout stays empty.
        this.source      = null;
        resolveProperty();
    }

    // #region Layout state methods
    void ensureLayout()
    {
        // no own font is set and the default font has changed
        if (font == null && cachedFont != ScreenManager.getInstance().getTextRenderer())
            root = null;
        if (cacheVersion != ScreenManager.getInstance().getLocaleIndex())
            resolveProperty();
        if (root == null) rebuild();
    }

    final void setAlignment(int alignment)
    {
        // The layout is not invalidated, so a new alignment takes effect only when the tree is
        // rebuilt or the width changes.
        this.alignment = alignment;
    }
    // #endregion

    // #region Public source methods
    public void setSource(String source)
    {
        // Parsing is deferred: the next ensureLayout rebuilds, and the cleared cachedWidth forces
        // a fresh layout.
        this.source = source;
        // free our resources
        this.root       = null;
        this.cachedWidth = -1;
        this.height    = 0;
        this.width     = 0;
    }

    public int getLayoutHeight() {
        // Returns the last computed height without triggering layout.
        return height;
    }
    // #endregion

    // #region Resource lookup
    Object lookupResource(String string)
    {
        Object resource = null;
        if (faceTable != null)
            resource = faceTable.get(string.toLowerCase());
        // faceTable is checked with a lowercased key first; ScreenManager is then asked using the
        // original string.
        return resource == null ? ScreenManager.getInstance().getNamed(string) : resource;
    }
    // #endregion

    public int getLayoutWidth() {
        // Returns the last computed widest line without triggering layout.
        return width;
    }

    public final TextRenderer getDefaultFont() {
        return font;
    }

    /**
     * Holds font attributes gathered by parseAttributes until the tag's closing '>'.
     */
    static class FontSpec
    {
        /**
         * True only after face=system, monospace or proportional; other face names clear it.
         */
        boolean hasFace;
        boolean isRelativeSize;
        int faceFlags;
        int styleFlags;
        int size;
        int color;
    }
}
