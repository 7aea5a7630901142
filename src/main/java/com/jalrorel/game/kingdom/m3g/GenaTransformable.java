package com.jalrorel.game.kingdom.m3g;

import javax.microedition.khronos.opengles.GL11;

/**
 * Translation, orientation and scale of a node. The composite transform applies the scale first,
 * then the orientation, then the translation. Every change raises renderTransChanged (the cached
 * render transform is stale) and comTransChanged (for the camera) and tells the parent.
 */
public abstract class GenaTransformable {
	/**
	 * Shared by every node, so each use locks on it.
	 */
	private static final float[] tempF16 = new float[16];

	protected float[] translation = new float[3];
	protected float[] orientationMatrix = new float[16];
	protected float[] scale = {1.0f, 1.0f, 1.0f};

	protected boolean renderTransChanged = true;
	protected boolean comTransChanged = true;

	protected GenaTransformable() {
		// Starting at identity makes a new node's composite transform the identity.
		MatrixUtils.setIndentity(orientationMatrix);
	}

	protected abstract void notifyParentAboutTrChanged();

	private void transformChanged() {
		renderTransChanged = true;
		comTransChanged = true;
		notifyParentAboutTrChanged();
	}

	public void setTranslation(float x, float y, float z) {
		translation[0] = x;
		translation[1] = y;
		translation[2] = z;
		transformChanged();
	}

	/** Keeps z. */
	public void setTranslation(float x, float y) {
		setTranslation(x, y, translation[2]);
	}

	public void setTranslationY(float y) {
		setTranslation(translation[0], y, translation[2]);
	}

	public void setTranslation3F(float[] xyz) {
		setTranslation(xyz[0], xyz[1], xyz[2]);
	}

	/**
	 * Moves only x and y; z is kept.
	 */
	public void translate(float x, float y) {
		setTranslation(translation[0] + x, translation[1] + y, translation[2]);
	}

	public void getTranslation(float[] requiredTranslation) {
		System.arraycopy(translation, 0, requiredTranslation, 0, 3);
	}

	public void setScale(float x, float y, float z) {
		scale[0] = x;
		scale[1] = y;
		scale[2] = z;
		transformChanged();
	}

	public void setScale3F(float[] xyz) {
		setScale(xyz[0], xyz[1], xyz[2]);
	}

	/** Multiplies the current scale. */
	public void scale(float x, float y, float z) {
		setScale(scale[0] * x, scale[1] * y, scale[2] * z);
	}

	public void getScale(float[] requiredScale) {
		System.arraycopy(scale, 0, requiredScale, 0, 3);
	}

	/** Rotation by angle degrees about the axis (x, y, z). */
	public void setOrientation(float angle, float x, float y, float z) {
		MatrixUtils.createOrientationMatrix(angle, x, y, z, orientationMatrix);
		transformChanged();
	}

	/** Takes a rotation matrix. */
	public void setOrientation(float[] matrix) {
		// Copies 16 floats, so the caller may reuse its array.
		System.arraycopy(matrix, 0, orientationMatrix, 0, 16);
		transformChanged();
	}

	/** Angle followed by the axis x, y, z. */
	public void setOrientation4F(float[] orientation) {
		setOrientation(orientation[0], orientation[1], orientation[2], orientation[3]);
	}

	/** Adds a rotation after the current orientation. */
	public void postRotate(float angle, float x, float y, float z) {
		synchronized (tempF16) {
			MatrixUtils.createOrientationMatrix(angle, x, y, z, tempF16);
			// With row vectors, the new rotation applies after the current orientation. The Safe
			// variant allows writing back into orientationMatrix.
			MatrixUtils.multiplyMatrixesSafe(orientationMatrix, tempF16, orientationMatrix);
		}
		transformChanged();
	}

	public void getOrientationMatrix(float[] requiredMatrix) {
		System.arraycopy(orientationMatrix, 0, requiredMatrix, 0, 16);
	}

	/**
	 * Scale, orientation and translation in one matrix (OpenGL order).
	 */
	public void getCompositeTransform(float[] requiredMatrix) {
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				// Row i of the orientation is multiplied by scale[i], so scaling along axis i
				// applies before the rotation. Scale (2, 1, 1) on the identity gives element 0 =
				// 2.
				requiredMatrix[row * 4 + col] = scale[row] * orientationMatrix[row * 4 + col];
			}
		}
		// The translation overwrites the orientation's bottom row.
		requiredMatrix[12] = translation[0];
		requiredMatrix[13] = translation[1];
		requiredMatrix[14] = translation[2];
		requiredMatrix[15] = 1.0f;
	}

	/**
	 * Multiplies the composite transform onto the current GL matrix.
	 */
	public void getCompositeTransform(GL11 gl) {
		synchronized (tempF16) {
			getCompositeTransform(tempF16);
			// The composite transform is multiplied onto the current GL matrix, not loaded in its
			// place.
			gl.glMultMatrixf(tempF16, 0);
		}
	}
}
