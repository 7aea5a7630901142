/*
 * Base of the scene tree: each node has a user ID, a GenaGroup parent and its own rendering flag,
 * while subclasses supply transform calculation, drawing, animation, mesh-list registration and
 * duplication. Queries such as isRenderingEnabled, isInWorldToRender and getTransformTo walk up
 * the parent chain.
 */
package com.jalrorel.game.kingdom.m3g;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class GenaNode extends GenaTransformable {
	// temp arrays
	private static float[] temp1F16 = new float[16], temp2F16 = new float[16];

	// fields
	protected int userID = 0; 
	protected GenaGroup parent = null;

	protected boolean renderingEnabled = true;
	protected abstract void calculate(float[] compositeParentTransform, boolean parentRTChanged);
	protected abstract void calculate(GL11 gl, boolean parentRTChanged);
	protected abstract void render(GL10 gl);
	public abstract void animate(double curIntT);
	public abstract void addObject3DToMeshList();
	public abstract void removeObject3DFromMeshList();
	public abstract GenaNode duplicate();

	// alignment and temp calculations
	private int align;
	/**
	 * Kept per node so each level of getTransformTo's recursion has its own buffer: the parent
	 * writes its result into this node's array.
	 */
	private float[] parentTransformTo = new float[16];

	public void setUserID(int usID) {
		userID = usID;
	}

	public int getUserID() {
		return userID;
	}

	public void setAlign(int ref_align) {
		align = ref_align;
	}

	public int getAlign() {
		return align;
	}

	public GenaGroup getParent() {
		return parent;
	}

	public void setParent(GenaGroup par) {
		parent = par;
	}

	public boolean isRenderingEnabled() {
		// As defined here, the result needs a parent whose own isRenderingEnabled is true, so a
		// node with no parent reports false.
		return renderingEnabled && isParentRenderingEnabled();
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;

		// A transform change held back while disabled is reported to the parent through
		// setChildComTrChanged once the node is enabled again.
		if (renderingEnabled && renderTransChanged) {
			notifyParentAboutTrChanged();
		}
	}

	protected boolean isInWorldToRender() {
		return parent != null ? parent.isInWorldToRender() : false;
	}

	public GenaNode find(int ref_userID) {
		return userID != ref_userID ? null : this;
	}

	public boolean getTransformTo(GenaNode ref_node, GenaTransform ref_transform) {
		boolean success;

		// On failure ref_transform is left untouched.
		if (getTransformTo(ref_node, temp1F16)) {
			ref_transform.set(temp1F16);
			success = true;
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Walks up the parent chain until ref_node is found. If the root is reached without finding
	 * ref_node, false is returned.
	 */
	public boolean getTransformTo(GenaNode ref_node, float[] ref_transform) {
		boolean success = true;

		if (ref_node.equals(this)) {
			MatrixUtils.setIndentity(ref_transform);
		} else if (parent == null) {
			success = false;
		} else if (parent.equals(ref_node)) {
			getCompositeTransform(ref_transform);
		} else {
			if (parent.getTransformTo(ref_node, parentTransformTo) == false) {
				success = false;
			} else {
				// For a chain this, P, R: P's call returns P's own composite transform, which is
				// then combined with this node's composite.
				getCompositeTransform(temp2F16);
				MatrixUtils.multiplyMatrixes(temp2F16, parentTransformTo, ref_transform);
			}
		}
		return success;
	}

	protected void notifyParentAboutTrChanged()
	{
		if (parent != null) {
			parent.setChildComTrChanged(true);
		}
	}

	public boolean isParentRenderingEnabled() {
		return (getParent() == null) ? false : getParent().isRenderingEnabled() ;
	}

}
