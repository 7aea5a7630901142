package com.jalrorel.game.kingdom.m3g;

import javax.microedition.khronos.opengles.GL11;

/**
 * The root of a scene: a group with the active camera. The camera moves the world by its negated
 * translation and gives the view rotation the world is calculated under.
 */
public class GenaWorld extends GenaGroup {
	private GenaCamera activeCamera = null;
	private boolean inWorldToRender = false;
	private final float[] viewMatrix = new float[16];

	public GenaWorld() {
		MatrixUtils.setIndentity(viewMatrix);
	}

	/** The camera becomes a child of the world. */
	public void setActiveCamera(GenaCamera camera) {
		// The camera is added only when it is not already a child, so repeated calls do not add it
		// twice.
		if (camera.getParent() != this) {
			addChild(camera);
		}
		activeCamera = camera;
	}

	public GenaCamera getActiveCamera() {
		return activeCamera;
	}

	/** Nodes added to a world to render register their meshes for drawing. */
	public void setIsInWorldToRender(boolean inWorld) {
		inWorldToRender = inWorld;
	}

	@Override
	protected boolean isInWorldToRender() {
		return inWorldToRender;
	}

	/** The root has no parent to be disabled by. */
	@Override
	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	private boolean calculateView() {
		// With no camera this returns false, and viewMatrix keeps its last value (the identity at
		// first).
		return activeCamera != null && activeCamera.calculateCamera(viewMatrix);
	}

	/** Calculates every node's render transform in software. */
	public void calculate() {
		// The software pass starts from viewMatrix as the root matrix.
		calculate(viewMatrix, calculateView());
	}

	/** Calculates on the GL matrix stack, starting from the view. */
	public void calculate(GL11 gl) {
		boolean viewChanged = calculateView();
		// Loading the view replaces whatever the GL matrix held before. It is loaded even when the
		// view has not changed.
		gl.glLoadMatrixf(viewMatrix, 0);
		calculate(gl, viewChanged);
	}
}
