package com.jalrorel.game.kingdom.m3g;

import android.opengl.Matrix;

/**
 * Helpers on 4x4 matrices kept as flat float[16] arrays in OpenGL order, the translation at 12,
 * 13 and 14. Read row by row, such an array maps row vectors (v' = v * M), so a product a * b
 * applies a first and b second: a node's local transform times its parent's.
 */
public class MatrixUtils {

	/**
	 * These temporaries are shared across calls and threads, so every use locks on tempF16 or
	 * tempF4.
	 */
	private static final float[] tempF16 = new float[16];
	private static final float[] tempF4 = new float[4];
	private static final float[] rotF16 = new float[16];

	public static void setIndentity(float[] matrix) {
		Matrix.setIdentityM(matrix, 0);
	}

	/**
	 * result = first * second; result must be neither operand.
	 */
	public static void multiplyMatrixes(float[] first, float[] second, float[] result) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Element (i, j) is row i of first times column j of second. Writing into an
				// operand would overwrite values still being read.
				result[i * 4 + j] = first[i * 4] * second[j] + first[i * 4 + 1] * second[4 + j]
						+ first[i * 4 + 2] * second[8 + j] + first[i * 4 + 3] * second[12 + j];
			}
		}
	}

	/**
	 * Like multiplyMatrixes, but result may be one of the operands.
	 */
	public static void multiplyMatrixesSafe(float[] first, float[] second, float[] result) {
		synchronized (tempF16) {
			multiplyMatrixes(first, second, tempF16);
			// The copy happens only after the full product, which is why result may alias an
			// operand.
			System.arraycopy(tempF16, 0, result, 0, 16);
		}
	}

	/**
	 * result = vec * matrix for a four-element vector (w = 1 for points); result may be vec.
	 */
	public static void multiplyMatrixesOnVecSafe(float[] vec, float[] matrix, float[] result) {
		synchronized (tempF4) {
			for (int j = 0; j < 4; j++) {
				tempF4[j] = vec[0] * matrix[j] + vec[1] * matrix[4 + j] + vec[2] * matrix[8 + j]
						+ vec[3] * matrix[12 + j];
			}
			// The copy happens after all four sums, so result may be vec.
			System.arraycopy(tempF4, 0, result, 0, 4);
		}
	}

	/**
	 * Rotation by angle degrees about the axis (x, y, z), counter-clockwise looking down the axis.
	 */
	public static void createOrientationMatrix(float angle, float x, float y, float z, float[] result) {
		Matrix.setRotateM(result, 0, angle, x, y, z);
	}

	/**
	 * Rotation about X by xAngle, then about Y, then about Z, in degrees.
	 */
	public static void createOrientationMatrixByEulerAngles(float xAngle, float yAngle, float zAngle,
			float[] result) {
		// rotF16 is also guarded by this lock.
		synchronized (tempF16) {
			Matrix.setRotateM(result, 0, xAngle, 1, 0, 0);
			Matrix.setRotateM(rotF16, 0, yAngle, 0, 1, 0);
			// result holds Rx, then Rx * Ry goes to tempF16, then the product times Rz goes back
			// to result. With row vectors, X applies first.
			multiplyMatrixes(result, rotF16, tempF16);
			Matrix.setRotateM(rotF16, 0, zAngle, 0, 0, 1);
			multiplyMatrixes(tempF16, rotF16, result);
		}
	}

	/**
	 * Inverts matrix into result, which may be matrix; a singular matrix leaves result unchanged.
	 */
	public static void invertSafe(float[] matrix, float[] result) {
		synchronized (tempF16) {
			// invertM returns false for a singular matrix, and then nothing is copied.
			if (Matrix.invertM(tempF16, 0, matrix, 0)) {
				System.arraycopy(tempF16, 0, result, 0, 16);
			}
		}
	}
}
