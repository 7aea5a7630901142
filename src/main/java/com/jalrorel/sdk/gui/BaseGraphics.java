/*
 * Wraps a MIDP Graphics with save-and-restore stacks for clip, translation and transform matrix,
 * and leaves the matrix, color-modulation, RGBA color and GL hooks to subclasses. Every push
 * records the current state before changing it, and the matching pop restores it, so pushes and
 * pops of one kind must nest in last-in, first-out order. The three stacks are independent of each
 * other, and setGraphics does not clear them.
 */
package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.StackInt;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

abstract class BaseGraphics {

    public Graphics graphics = null;
    /**
     * Holds the x, y pair of each pushed translation, so popTranslate can undo it by translating
     * by the negation.
     */
    private final StackInt translateStack = new StackInt();
    private final StackInt clipStack = new StackInt();
    /**
     * Holds one entry per pushSetTransformMatrix; a null previous matrix is stored as the
     * nullMatrix sentinel.
     */
    private final Stack matrixStack = new Stack();
    private static final float[] nullMatrix = new float[0];

    public BaseGraphics(Graphics graphics) {
        setGraphics(graphics);
    }

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public abstract boolean isTransformMatrixSupported();

    public abstract float[] getTransformMatrix();

    public abstract void setTransformMatrix(float[] matrix);

    public abstract boolean isColorModulationSupported();

    public abstract boolean isColorModulationEnabled();

    public abstract void setColorModulationEnabled(boolean enabled);

    public abstract boolean isAlphaSupported();

    public abstract void setColorRGBA(int red, int green, int blue, int alpha);

    public abstract void setColorRGBA(int rgba);

    public abstract int getColorRGBA();

    public abstract boolean isGLSupported();

    public abstract Object getGL();

    /**
     * Narrows the clip to its intersection with the given rectangle, after saving the old clip as
     * four ints (x, y, width, height).
     */
    public void pushClipRect(int x, int y, int width, int height) {
        clipStack.push(graphics.getClipX());
        clipStack.push(graphics.getClipY());
        clipStack.push(graphics.getClipWidth());
        clipStack.push(graphics.getClipHeight());

        graphics.clipRect(x, y, width, height);
    }

    /**
     * Unlike pushClipRect, this replaces the clip outright, after saving the old one the same way.
     */
    public void pushSetClip(int x, int y, int width, int height) {
        clipStack.push(graphics.getClipX());
        clipStack.push(graphics.getClipY());
        clipStack.push(graphics.getClipWidth());
        clipStack.push(graphics.getClipHeight());

        graphics.setClip(x, y, width, height);
    }

    /**
     * Pops in the reverse of the push order, height first.
     */
    public void popClip() {
        int h = clipStack.pop();
        int w = clipStack.pop();
        int y = clipStack.pop();
        int x = clipStack.pop();

        graphics.setClip(x, y, w, h);
    }

    public void pushTranslate(int x, int y) {
        translateStack.push(x);
        translateStack.push(y);

        graphics.translate(x, y);
    }

    /**
     * Translations add up, so pushTranslate(10, 5) then pushTranslate(3, 0) puts the origin at
     * (13, 5). Two pops then translate by (-3, 0) and (-10, -5) to get back to the start.
     */
    public void popTranslate() {
        int y = translateStack.pop();
        int x = translateStack.pop();

        graphics.translate(-x, -y);
    }

    /**
     * When matrices are unsupported, both this and popTransformMatrix do nothing, so the call
     * counts stay balanced either way.
     */
    public void pushSetTransformMatrix(float[] matrix) {
        if (isTransformMatrixSupported()) {
            //push
            float[] m = getTransformMatrix();
            if (m == null) {
                m = nullMatrix;
            }
            matrixStack.push(m);
            //set
            setTransformMatrix(matrix);
        }
    }

    public void popTransformMatrix() {
        if (isTransformMatrixSupported()) {
            //pop
            float[] m = (float[]) matrixStack.pop();
            // An identity comparison with the sentinel tells it apart, turning it back into null
            // so the earlier null state is restored.
            if (m == nullMatrix) {
                m = null;
            }
            setTransformMatrix(m);
        }
    }
}
