/*
 * Adds extended drawing on top of BaseGraphics: RGBA colour, a transform matrix, colour modulation
 * and GL access. It does this through the graphics passed to setGraphics, cast to
 * AndroidExtendedGraphics. Every extended method uses that stored reference, so setGraphics must
 * have been called with such a graphics object before any of them.
 */
package com.jalrorel.sdk.gui;

import javax.microedition.lcdui.AndroidExtendedGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.GraphicsOGL;

public class RenderContext extends BaseGraphics {
	
	private AndroidExtendedGraphics extendedGraphics = null;
	
	public RenderContext(Graphics g) {
		super(g);
	}
	
	public int getColorRGBA() {
		return this.extendedGraphics.getColorRGBA();
	}
	
	public Object getGL() {
		return this.isGLSupported() ? ((GraphicsOGL)this.extendedGraphics).getGL() : null;
	}
	
	public float[] getTransformMatrix() {
		return this.extendedGraphics.getTransformMatrixF();
	}
	
	public boolean isAlphaSupported() {
		return this.extendedGraphics.isAlphaSupported();
	}
	
	public boolean isColorModulationEnabled() {
		return this.extendedGraphics.isColorModulationEnabled();
	}
	
	public boolean isColorModulationSupported() {
		return this.extendedGraphics.isColorModulationSupported();
	}
	
	/**
	 * GL access is offered only when the extended graphics also implements GraphicsOGL; otherwise
	 * getGL returns null.
	 */
	public boolean isGLSupported() {
		return this.extendedGraphics instanceof GraphicsOGL;
	}
	
	public boolean isTransformMatrixSupported() {
		return this.extendedGraphics.isTransformMatrixSupported();
	}
	
	public void setColorModulationEnabled(boolean value) {
		this.extendedGraphics.setColorModulationEnabled(value);
	}
	
	public void setColorRGBA(int rgba) {
		this.extendedGraphics.setColorRGBA(rgba);
	}
	
	public void setColorRGBA(int r, int g, int b, int a) {
		this.extendedGraphics.setColorRGBA(r, g, b, a);
	}
	
	public void setGraphics(Graphics g) {
		super.setGraphics(g);
		// The cast throws ClassCastException for a Graphics that is not an
		// AndroidExtendedGraphics.
		this.extendedGraphics = (AndroidExtendedGraphics)g;
	}
	
	public void setTransformMatrix(float[] matrix) {
		this.extendedGraphics.setTransformMatrixF(matrix);
	}
}
