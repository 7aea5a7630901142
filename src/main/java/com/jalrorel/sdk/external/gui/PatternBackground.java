/*
 * Tiles a lazily built 64x64 image, every pixel of which holds one ARGB value, from the
 * rectangle's top-left corner. The widget reports that it does not cover the screen, yet claims
 * every point for hit-testing.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PatternBackground extends Widget {
    private Image tileImage = null;

    @Override
    public void paint(RenderContext rctx, Rect2 rect) {
        try {
            Graphics g = rctx.graphics;
            // Resetting the clip to the whole screen lets tiles that overhang the rectangle draw
            // past its edges.
            g.setClip(0, 0, ScreenManager.getInstance().getWidth(), ScreenManager.getInstance().getHeight());
            if (this.tileImage == null) {
                // 4096 is 64 times 64, one int per pixel.
                int[] rgbData = new int[4096];
                for (int i = 0; i < rgbData.length; i++) {
                    rgbData[i] = -1610612736;
                }
                this.tileImage = Image.createRGBImage(rgbData, 64, 64, true);
            }
            int y = rect.getTop();
            // The loops step 64 pixels and run while the position is at most the edge plus one.
            // With left 0 and right 100, tiles start at 0 and 64 and together cover up to 127.
            while (y <= rect.getBottom() + 1) {
                int x = rect.getLeft();
                while (x <= rect.getRight() + 1) {
                    g.drawImage(this.tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                    x += 64;
                }
                y += 64;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    // com.jalrorel.sdk.external.gui.Widget
    public synchronized boolean coversScreen() {
        return false;
    }

    @Override
    // com.jalrorel.sdk.external.gui.Widget
    protected boolean containsPoint(Point2 point) {
        // Every point counts as inside this widget.
        return true;
    }
}
