/*
 * Draws and measures text through one of two backends chosen by the constructor: a device Font
 * with an optional colour override (type 0) or a BitmapFont (type 1). Height, width and drawing
 * all switch on that type. The width of a space is measured once, at construction.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextRenderer {
    BitmapFont source;
    Font font;
    int color;
    int spaceWidth;
    int type;

    int getSpaceWidth() {
        return this.spaceWidth;
    }

    public int getHeight() {
        int height = 0;

        switch (this.type) {
            case 0:
                height = this.font.getHeight();
                break;
            case 1:
                height = this.source.getHeight();
                break;
        }

        return height;
    }

    /**
     * Any type other than 0 or 1 gives 0, here and in getHeight.
     */
    public int measureWidth(final String s) {
        int stringWidth = 0;

        switch (this.type) {
            case 0:
                stringWidth = this.font.stringWidth(s);
                break;
            case 1:
                stringWidth = this.source.measureText(s);
                break;
        }

        return stringWidth;
    }

    public void drawText(final RenderContext renderContext, final String rawText, final int x, final int y, final int anchor, final int max_width) {
        final Graphics graphics = renderContext.graphics;
        switch (this.type) {
            case 0: {
                int colorRGBa = 0;
                // A colour of -1 leaves the graphics colour as it is. Any other colour is swapped
                // in for this draw and the previous colour restored afterwards; the font is
                // swapped and restored in the same way.
                if (this.color != -1) {
                    colorRGBa = graphics.getColor();
                    renderContext.setColorRGBA(this.color);
                }
                final Font font = graphics.getFont();
                graphics.setFont(this.font);
                graphics.drawString(rawText, x, y, anchor);
                graphics.setFont(font);
                if (this.color != -1) {
                    renderContext.setColorRGBA(colorRGBa);
                }
                break;
            }
            case 1: {
                // A max_width of 0 disables truncation; bitmap text wider than the limit is cut
                // and given an ellipsis.
                if (max_width != 0) {
                    String elem;
                    if (this.source.measureText(rawText) > max_width) {
                        String str;
                        // drop trailing characters until the text plus the ellipsis fits
                        for (str = new String(rawText); this.source.measureText(str) + this.source.measureText("...") > max_width && str.length() > 0; str = str.substring(0, str.length() - 1)) {
                        }
                        // Example: if the text is 60 wide, "..." is 12 wide and the limit is 50,
                        // characters are dropped until the rest is at most 38 wide. If even the
                        // ellipsis is too wide, the text empties and "..." is drawn alone.
                        elem = str + "...";
                    }
                    else {
                        elem = rawText;
                    }
                    this.source.drawText(renderContext, elem, x, y, anchor);
                    return;
                }
                this.source.drawText(renderContext, rawText, x, y, anchor);
                return;
            }
            default: {
                break;
            }
        }
    }

    public TextRenderer(final BitmapFont source) {
        this.type = 1;
        this.source = source;
        // type is set before this call because measureWidth switches on it to pick the backend.
        this.spaceWidth = this.measureWidth(" ");
    }

    public TextRenderer(final Font font, final int color) {
        this.type = 0;
        this.font = font;
        this.color = color;
        this.spaceWidth = this.measureWidth(" ");
    }
}
