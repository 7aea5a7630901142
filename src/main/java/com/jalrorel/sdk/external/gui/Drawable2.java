/*
 * Renders one of three kinds of content chosen by the constructor: kind 0 is a frame from a
 * SpriteSheet, kind 1 is a filled and bordered rectangle, and kind 2 is an image. draw dispatches
 * on kind. drawAndTrack and paintInRect wrap draw, and for frames they ask ScreenManager for
 * another redraw while the animation returns nonzero or is persistent, storing that result in
 * lastResult so the next draw gets it back. paintInRect tiles the content across a clip rectangle
 * using alignment bits, and puts the caller's clip back afterwards. The Point2, Rect2 and Size
 * fields are scratch objects that each call reuses instead of allocating new ones.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Drawable2 {
    private final Point2 minOffset = new Point2();
    private final Point2 maxOffset = new Point2();
    private final Point2 offset = new Point2();
    private final Rect2 savedClip = new Rect2();
    private final Size tileSize = new Size();
    private final Point2 contentOffset = new Point2();
    /**
     * Tiling state for paintInRect, held in fields rather than locals.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    private int tileResult;
    private int endY;
    private int endX;
    private int phaseX;
    private int phaseY;
    /**
     * Kind 1 reads its size from here, and a null value fails when it is drawn; paintInRect swaps
     * in the clip size for a single draw and then restores this value.
     */
    protected Size cachedSize;
    /**
     * 0 is a sprite frame, 1 is a rectangle, 2 is an image, and any other value draws nothing.
     */
    protected int kind = 0;
    protected SpriteSheet frames;
    /**
     * A value of -1 skips the fill; borderColor uses -1 the same way to skip the outline.
     */
    protected int fillColor = 0;
    protected int frameIndex;
    /**
     * Passed to drawAnimationFrame as the previous result, and updated after each tracked draw.
     */
    protected int lastResult = 0;
    /**
     * When true, frames keep requesting redraws and never report finished, even after a draw
     * returns 0.
     */
    protected boolean persistent = false;
    protected boolean finished = false;
    protected boolean visible = true;
    /**
     * Bits 0-1 choose horizontal tile alignment (1 right, 2 center) and bits 2-3 choose vertical
     * alignment (4 bottom, 8 center).
     */
    protected int tilingFlags = 0;
    protected int imageTiling = 0;
    protected Image image;
    protected int alpha = 255;
    protected int borderColor;
    protected int rotation = 0;

    Drawable2() {
        this.frameIndex = -1;
    }

    Drawable2(int fillColor, int borderColor) {
        this.kind = 1;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.visible = true;
        this.tilingFlags = 0;
        this.imageTiling = 0;
        this.alpha = 255;
        this.rotation = 0;
    }

    /**
     * The fields are assigned first, so a null sheet throws only after they are set.
     */
    Drawable2(SpriteSheet frames, int frameIndex, boolean persistent) {
        this.kind = 0;
        this.frames = frames;
        this.fillColor = 0;
        this.frameIndex = frameIndex;
        this.lastResult = 0;
        this.persistent = persistent;
        this.finished = false;
        this.visible = true;
        this.tilingFlags = 0;
        this.imageTiling = 0;
        this.alpha = 255;
        this.rotation = 0;
        if (frames == null) {
            throw new NullPointerException();
        }
    }

    Drawable2(Image image) {
        this.kind = 2;
        this.image = image;
        this.fillColor = 0;
        this.visible = true;
        this.tilingFlags = 0;
        this.imageTiling = 0;
        this.alpha = 255;
        this.rotation = 0;
    }

    int drawAt(RenderContext rctx, int x, int y) {
        return draw(rctx, x, y, false, 0, false);
    }

    /**
     * Returns the animation result for kind 0 and 0 for every other kind.
     */
    int draw(RenderContext rctx, int x, int y, boolean doTranslate, int alpha2, boolean flipped) {
        int result = 0;
        Graphics g = rctx.graphics;
        switch (this.kind) {
            case 0:
                Scene frame = this.frames.getFrame(this.frameIndex);
                if (doTranslate) {
                    frame.getOffset(this.offset);
                    x += this.offset.x;
                    y += this.offset.y;
                }
                // The offset is read before being overwritten with the frame minimum. Subtracting
                // the minimum puts the frame's top-left extent at x,y: with min (-5,-3) and
                // x=y=10, the frame is drawn at (15,13).
                frame.getMin(this.offset);
                result = this.frames.drawAnimationFrame(rctx, frame, x - this.offset.x, y - this.offset.y, this.lastResult, alpha2, flipped);
                // finished is true only for a non-persistent frame whose draw returned 0.
                if (this.persistent || result != 0) {
                    this.finished = false;
                } else {
                    this.finished = true;
                }
                return result;
            case 1:
                if (!this.cachedSize.isEmpty()) {
                    // The current color is saved and restored at the end so later drawing is not
                    // tinted by the fill or border color.
                    int curColor = g.getColor();
                    if (this.fillColor != -1) {
                        rctx.setColorRGBA(this.fillColor);
                        g.fillRect(x, y, this.cachedSize.width, this.cachedSize.height);
                    }
                    if (this.borderColor != -1) {
                        rctx.setColorRGBA(this.borderColor);
                        // Width-1 and height-1 keep the outline inside the filled area: a 10x10
                        // fill covers pixels 0..9, and so does this border.
                        g.drawRect(x, y, this.cachedSize.width - 1, this.cachedSize.height - 1);
                    }
                    g.setColor(curColor);
                }
                return 0;
            case 2:
                if (this.image == null) {
                    return 0;
                }
                if (this.imageTiling != 0) {
                    // An anchor of 0 is treated by MIDP as TOP|LEFT.
                    g.drawImage(this.image, x, y, 0);
                    return 0;
                }
                g.drawImage(this.image, x, y, 0);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * For frames this uses the frame's own width and height, whereas measure uses the
     * max-minus-min extent.
     */
    Size getPreferredSize() {
        switch (this.kind) {
            case 0:
                Scene frame = getFrame();
                if (frame != null) {
                    return new Size(frame.getWidth(), frame.getHeight());
                }
                return new Size(0, 0);
            case 1:
            default:
                return new Size(0, 0);
            case 2:
                if (this.image != null) {
                    return new Size(this.image.getWidth(), this.image.getHeight());
                }
                return new Size(0, 0);
        }
    }

    void setLastResult(int lastResult) {
        if (this.kind == 0) {
            this.lastResult = lastResult;
        }
    }

    /**
     * Only frames report bounds; every other kind gets an empty rectangle.
     */
    void layoutIn(int circular, Rect2 outBounds) {
        if (this.kind != 0) {
            outBounds.setBounds(0, 0, 0, 0);
        } else {
            getFrame().getFirstFrameRect(outBounds);
        }
    }

    public void measure(Size outSize) {
        switch (this.kind) {
            case 0:
                Scene frame = getFrame();
                if (frame != null) {
                    frame.getMin(this.minOffset);
                    frame.getMax(this.maxOffset);
                    // The size is the extent: with min (-5,-3) and max (20,17), it is 25x20.
                    outSize.set(this.maxOffset.x - this.minOffset.x, this.maxOffset.y - this.minOffset.y);
                    return;
                }
                break;
            case 2:
                if (this.image != null) {
                    outSize.set(this.image.getWidth(), this.image.getHeight());
                    return;
                }
                break;
        }
        outSize.set(0, 0);
    }

    void drawAnimated(RenderContext rctx, int x, int y, boolean doTranslate) {
        drawAndTrack(rctx, x, y, doTranslate, 0, false);
    }

    public void paint(RenderContext rc, Rect2 clip) {
        paintInRect(rc, clip, false);
    }

    /**
     * When centerOnFrame is set, the frame offset is added to the caller's clip object in place,
     * and frames must be non-null. The graphics clip is captured, intersected, drawn into and then
     * restored, in that order.
     */
    public void paintInRect(RenderContext rc, Rect2 clip, boolean centerOnFrame) {
        if (rc != null) {
            Graphics g = rc.graphics;
            ScreenManager.captureClip(g, this.savedClip);
            if (centerOnFrame) {
                Scene frame = this.frames.getFrame(this.frameIndex);
                frame.getOffset(this.contentOffset);
                clip.position.x += this.contentOffset.x;
                clip.position.y += this.contentOffset.y;
            }
            ScreenManager.intersectClip(g, clip);
            switch (this.kind) {
                case 0:
                case 2:
                    measure(this.tileSize);
                    // A zero-size measurement draws nothing. This happens, for example, with a
                    // kind 2 drawable that has a null image.
                    if (this.tileSize.width == 0 || this.tileSize.height == 0) {
                        break;
                    }
                    this.tileResult = 0;
                    this.endY = clip.position.y + clip.size.height;
                    this.endX = clip.position.x + clip.size.width;
                    // phaseX is the width left over after whole tiles. With a clip width of 100
                    // and a tile width of 30 it is 10. Right alignment gives an offset of
                    // -30+10=-20, so tiles start at -20, 10, 40 and 70 and the last one ends at
                    // 100. Centering gives 5-15=-10, so the tiles overhang 10 on each side. A
                    // phase of 0 keeps the offset at 0.
                    this.phaseX = clip.size.width % this.tileSize.width;
                    this.phaseY = clip.size.height % this.tileSize.height;
                    this.tileOffsetX = 0;
                    this.tileOffsetY = 0;
                    switch (this.tilingFlags & 3) {
                        case 1:
                            this.tileOffsetX = (-this.tileSize.width) + this.phaseX;
                            break;
                        case 2:
                            this.tileOffsetX = this.phaseX >> 1;
                            if (this.phaseX != 0) {
                                this.tileOffsetX -= this.tileSize.width >> 1;
                                break;
                            }
                            break;
                    }
                    switch (this.tilingFlags & 12) {
                        case 4:
                            this.tileOffsetY = (-this.tileSize.height) + this.phaseY;
                            break;
                        case 8:
                            this.tileOffsetY = this.phaseY >> 1;
                            if (this.phaseY != 0) {
                                this.tileOffsetY -= this.tileSize.height >> 1;
                                break;
                            }
                            break;
                    }
                    // Only the result of the last tile drawn is kept in tileResult.
                    for (int curY = clip.position.y + this.tileOffsetY; curY < this.endY; curY += this.tileSize.height) {
                        for (int curX = clip.position.x + this.tileOffsetX; curX < this.endX; curX += this.tileSize.width) {
                            this.tileResult = drawAt(rc, curX, curY);
                        }
                    }
                    // Images never satisfy this test, because their draw returns 0 and they are
                    // never persistent.
                    if (this.tileResult != 0 || isPersistent()) {
                        ScreenManager.getInstance().requestRedraw();
                        setLastResult(this.tileResult);
                        break;
                    }
                    break;
                case 1:
                    // A rectangle is drawn once, stretched to the clip, instead of being tiled.
                    Size savedSize = this.cachedSize;
                    this.cachedSize = clip.size;
                    drawAt(rc, clip.position.x, clip.position.y);
                    this.cachedSize = savedSize;
                    break;
            }
            ScreenManager.applyClip(g, this.savedClip);
        }
    }

    /**
     * Ignored for kinds other than 0.
     */
    void setFinished(boolean finished) {
        if (this.kind == 0) {
            this.finished = finished;
        }
    }

    Scene getFrame() {
        return this.kind != 0 ? null : this.frames.getFrame(this.frameIndex);
    }

    void drawSimple(RenderContext rctx, int x, int y) {
        drawAnimated(rctx, x, y, false);
    }

    /**
     * Unlike draw, this also requests a redraw and stores the result when a frame is still
     * animating.
     */
    void drawAndTrack(RenderContext rctx, int x, int y, boolean doTranslate, int alpha2, boolean flipped) {
        int result = draw(rctx, x, y, doTranslate, alpha2, flipped);
        if (this.kind == 0) {
            if (this.persistent || result != 0) {
                ScreenManager.getInstance().requestRedraw();
                this.finished = false;
                this.lastResult = result;
                return;
            }
            this.finished = true;
        }
    }

    boolean isPersistent() {
        return this.kind != 0 ? false : this.persistent;
    }

    /**
     * Kinds other than 0 always count as finished.
     */
    boolean isFinished() {
        return this.kind != 0 ? true : this.finished;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
