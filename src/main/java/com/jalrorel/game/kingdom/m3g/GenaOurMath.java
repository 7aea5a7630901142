/*
 * Static helpers on float arrays: three-component vector arithmetic, 4x4 matrix setup and
 * printing, a tangent lookup over even degree angles with its inverse, and 16.16 fixed-point
 * square root and arc cosine. Most vector and matrix functions return nothing and write into the
 * shared public arrays newVec, temp9 or orientationMatrix, so a caller must read or copy a result
 * before the next call overwrites it. In the fixed-point group Div serves Sqrt, and Sqrt with Mul
 * serve ArcCos.
 */
package com.jalrorel.game.kingdom.m3g;

import android.opengl.Matrix;
import android.util.Log;

public class GenaOurMath {

	// indentity array
	private static final float[] indentityMatrix = {	1.0f,	0.0f,	0.0f,	0.0f, 
														0.0f,	1.0f,	0.0f,	0.0f, 
														0.0f,	0.0f,	1.0f,	0.0f, 
														0.0f,	0.0f,	0.0f,	1.0f };
			
	private static final float[] indentityVector = {	0.0f, 0.0f, -1.0f, 1.0f };
			

	/**
	 * Result of normalize, findNormal, rightTurn, sub, add and scalarMul; each call overwrites it.
	 */
	public static float[] newVec = new float[3];
	public static float[] orientationMatrix = new float[16];

	// temp vars
	public static float[] temp9 = new float[4];
	private static float cosOnZ, sinOnZ;

	public static float length(float[] vec) {
		return (float) Math.sqrt((vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]));
	}

	public static void normalize(float[] vec) {
		final float len = length(vec);

		// The input vector is not changed; a zero vector gives NaN in every component.
		newVec[0] = vec[0] / len;
		newVec[1] = vec[1] / len;
		newVec[2] = vec[2] / len;
	}

	public static void findNormal(float[] vec1, float[] vec2) {
		// Cross product vec1 × vec2: (1,0,0) and (0,1,0) give (0,0,1).
		newVec[0] = vec1[1] * vec2[2] - vec1[2] * vec2[1];
		newVec[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
		newVec[2] = vec1[0] * vec2[1] - vec1[1] * vec2[0];
	}

	public static boolean rightTurn(float[] vec1, float[] vec2) {
		// Only the y component of the cross product: (0,0,1) then (1,0,0) gives 1 and true,
		// swapped gives -1 and false.
		newVec[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
		return newVec[1] > 0 ? true : false;
	}

	public static float scalMul(float[] vec1, float[] vec2) {
		return (vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2]);
	}

	public static void invert(float[] vec) {
		vec[0] *= (-1);
		vec[1] *= (-1);
		vec[2] *= (-1);
	}

	public static void vecToString(float[] vec) {
		for (int e = 0; e < vec.length; e++) {

		}
	}

	public static void sub(float[] vec1, float[] vec2) {
		newVec[0] = vec1[0] - vec2[0];
		newVec[1] = vec1[1] - vec2[1];
		newVec[2] = vec1[2] - vec2[2];
	}

	public static void add(float[] vec1, float[] vec2) {
		newVec[0] = vec1[0] + vec2[0];
		newVec[1] = vec1[1] + vec2[1];
		newVec[2] = vec1[2] + vec2[2];
	}

	public static void scalarMul(float scalar, float[] vec) {
		newVec[0] = vec[0] * scalar;
		newVec[1] = vec[1] * scalar;
		newVec[2] = vec[2] * scalar;
	}

	public static void setIndentity(float[] matrix) {
		System.arraycopy(indentityMatrix, 0, matrix, 0, 16);
	}

	public static void setIndentityVector(float[] vector) {
		System.arraycopy(indentityVector, 0, vector, 0, 4);
	}

	public static void transpose(float[] matr, float[] dst) {
		Matrix.transposeM(dst, 0, matr, 0);
		
		
	}

	public static void printM3GArray(float[] ar, String tag) {
		// Logs at verbose level the tag, then the 16 elements as four lines of four.
		Log.v(tag, tag);
		Log.v(tag, ar[0] + " " + ar[1] + " " + ar[2] + " " + ar[3]);
		Log.v(tag, ar[4] + " " + ar[5] + " " + ar[6] + " " + ar[7]);
		Log.v(tag, ar[8] + " " + ar[9] + " " + ar[10] + " " + ar[11]);
		Log.v(tag, ar[12] + " " + ar[13] + " " + ar[14] + " " + ar[15]);
	}

	public static void printMasArray(int arr[], String tag) {

	}

	public static float getAngleOfRotation(int angle, float rad, float lenghOfwayForEverySec) {
		// tan(angle) times distance over radius, taken as radians and turned into degrees: angle
		// 30, rad 1, distance 2 give 2 × 0.57735 ≈ 1.1547 rad ≈ 66.2 degrees; angles outside the
		// table give 0.
		final double ang = (double) ((lenghOfwayForEverySec / rad) * getTang(angle));
		return (float) Math.toDegrees(ang);
	}

	public static void multiplyMatrixes(float[] matr, float[] vect) {
		// Row i of matr is elements 4i to 4i+3, dotted with vect; the four results go to temp9.
		temp9[0] = matr[0] * vect[0] + matr[1] * vect[1] + matr[2] * vect[2] + matr[3] * vect[3];
		temp9[1] = matr[4] * vect[0] + matr[5] * vect[1] + matr[6] * vect[2] + matr[7] * vect[3];
		temp9[2] = matr[8] * vect[0] + matr[9] * vect[1] + matr[10] * vect[2] + matr[11] * vect[3];
		temp9[3] = matr[12] * vect[0] + matr[13] * vect[1] + matr[14] * vect[2] + matr[15] * vect[3];
	}

	public static float findCos(float[] vec1, float[] vec2) {
		final float ab = scalMul(vec1, vec2);
		final float length1 = length(vec1);
		final float length2 = length(vec2);

		// If either vector has zero length the dot product is 0 too, so the result is NaN.
		return (float) (ab / (length1 * length2));
	}

	private static float getTang(int angle) {
		// tangent table for even angles in degrees, 0..34; other values give 0
		final int tan = Math.abs(angle);
		float tang = 0;

		switch (tan) {
		case 0: {
			tang = 0;
			break;
		}
		case 2: {
			tang = (float) 0.03492;
			break;
		}
		case 4: {
			tang = (float) 0.0699268;
			break;
		}
		case 6: {
			tang = (float) 0.1051042;
			break;
		}
		case 8: {
			tang = (float) 0.14054;
			break;
		}
		case 10: {
			tang = (float) 0.176327;
			break;
		}
		case 12: {
			tang = (float) 0.212556;
			break;
		}
		case 14: {
			tang = (float) 0.249328;
			break;
		}
		case 16: {
			tang = (float) 0.28674;
			break;
		}
		case 18: {
			tang = (float) 0.32492;
			break;
		}
		case 20: {
			tang = (float) 0.36397;
			break;
		}
		case 22: {
			tang = (float) 0.404;
			break;
		}
		case 24: {
			tang = (float) 0.44523;
			break;
		}
		case 26: {
			tang = (float) 0.4877;
			break;
		}
		case 28: {
			tang = (float) 0.53171;
			break;
		}
		case 30: {
			tang = (float) 0.57735;
			break;
		}
		case 32: {
			tang = (float) 0.6248;
			break;
		}
		case 34: {
			tang = (float) 0.6745;
			break;
		}
		default: {
			break;
		}
		}

		if (angle < 0) {
			tang = (float) (0 - tang); 
		}

		return tang;
	}

	/**
	 * This maps a tangent to the table angle whose tangent is the first one above f. At or above
	 * 0.6248 it returns 34, and negative inputs give the negated angle.
	 */
	public static int getArcTang(float f) {
		if (f < 0) {
			return -getArcTang(-f);
		}
		int angle = 0;
		// Example: 0.2 lies between 0.176327 and 0.212556, so 12; NaN fails every test and stays
		// 0.
		if (f < 0.01f) {
			angle = 0;
		} else if (f < 0.03492f) {
			angle = 2;
		} else if (f < 0.0699268f) {
			angle = 4;
		} else if (f < 0.1051042f) {
			angle = 6;
		} else if (f < 0.14054f) {
			angle = 8;
		} else if (f < 0.176327f) {
			angle = 10;
		} else if (f < 0.212556f) {
			angle = 12;
		} else if (f < 0.249328f) {
			angle = 14;
		} else if (f < 0.28674f) {
			angle = 16;
		} else if (f < 0.32492f) {
			angle = 18;
		} else if (f < 0.36397f) {
			angle = 20;
		} else if (f < 0.404f) {
			angle = 22;
		} else if (f < 0.44523f) {
			angle = 24;
		} else if (f < 0.4877f) {
			angle = 26;
		} else if (f < 0.53171f) {
			angle = 28;
		} else if (f < 0.57735f) {
			angle = 30;
		} else if (f < 0.6248f) {
			angle = 32;
		} else if (f >= 0.6248f) {
			angle = 34;
		}
		return angle;
	}

	public static void createOrientatinMatrixOnY(float sin, float cos) {
		// Each orientation builder starts from identity, so elements it does not set keep identity
		// values; with sin 0 and cos 1 this one gives the diagonal -1, 1, -1.
		setIndentity(orientationMatrix);
		orientationMatrix[0] = -cos;
		orientationMatrix[2] = -sin;

		orientationMatrix[5] = 1;

		orientationMatrix[8] = sin;
		orientationMatrix[10] = -cos;
	}

	public static void createOrientationMatrixOnX(float sin, float cos) {
		setIndentity(orientationMatrix);
		orientationMatrix[0] = 1;

		orientationMatrix[5] = cos;
		orientationMatrix[6] = -sin;

		orientationMatrix[9] = sin;
		orientationMatrix[10] = cos;
	}

	public static void createOrientationMatrixOnZ(float angle) {
		// angle is in degrees
		setIndentity(orientationMatrix);

		// Example: angle 90 gives sin 1 and cos close to 0, so element 1 is -1 and element 4 is 1.
		cosOnZ = (float) Math.cos(Math.toRadians(angle));
		sinOnZ = (float) Math.sin(Math.toRadians(angle));

		orientationMatrix[0] = cosOnZ;
		orientationMatrix[1] = -sinOnZ;

		orientationMatrix[4] = sinOnZ;
		orientationMatrix[5] = cosOnZ;

		orientationMatrix[10] = 1;
	}

	public static void createOrientationMatrixRotateOnYPostRotateOnX(float cosX, float sinX, float cosY, float sinY) {
		// With every cosine 1 and every sine 0 this, like the three-axis builder, yields the
		// diagonal -1, 1, -1.
		setIndentity(orientationMatrix);

		orientationMatrix[0] = -cosX;
		orientationMatrix[1] = -sinX * sinY;
		orientationMatrix[2] = -sinX * cosY;

		orientationMatrix[5] = cosY;
		orientationMatrix[6] = -sinY;

		orientationMatrix[8] = sinX;
		orientationMatrix[9] = -cosX * sinY;
		orientationMatrix[10] = -cosX * cosY;
	}

	public static void createOrientationMatrixRotateOnYPostRotateOnXPostRotateOnZ(float cosX, float sinX, float cosY, float sinY,
			float cosZ, float sinZ) {
		setIndentity(orientationMatrix);
		orientationMatrix[0] = -cosX * cosZ + -sinX * sinY * sinZ;
		orientationMatrix[1] = -cosX * -sinZ + -sinX * sinY * cosZ;
		orientationMatrix[2] = -sinX * cosY;

		orientationMatrix[4] = cosY * sinZ;
		orientationMatrix[5] = cosY * cosZ;
		orientationMatrix[6] = -sinY;

		orientationMatrix[8] = sinX * cosZ + -cosX * sinY * sinZ;
		orientationMatrix[9] = -sinZ * sinX + -cosX * sinY * cosZ;
		orientationMatrix[10] = -cosX * cosY;

	}

	/*
	 * functions below are for optimisation the math
	 */

	public static float findSqrt(float f) {
		// Scaling by 65536 makes the integer root 256 times the answer: f = 2 gives 131072, root
		// 362, and 362/256 = 1.4140625, so results step in 1/256.
		final int f2p16 = (int) (f * 65536);
		final int result16 = (int) Math.sqrt(f2p16);

		return result16 / (float) 256;
	}

	public static double ArcCos(float f) {
		final int fscale = 16;
		final int f2p16 = (int) (f * 65536);
		// x is f in 16.16 fixed point and y is 1.0 minus x; the constants below are combined
		// Horner-style through Mul, then scaled by the fixed-point root of y.
		final int x = f2p16;
		final int y = 65536 - x;
		final int fRoot = Sqrt(y);

		final int a0 = 102939;
		final int a1 = -13901;
		final int a2 = 4866;
		final int a3 = -1228;

		int result16 = a3;
		result16 = Mul(result16, x) + a2;
		result16 = Mul(result16, x) + a1;
		result16 = Mul(result16, x) + a0;
		result16 = Mul(fRoot, result16);

		// Dividing by 65536 turns the 16.16 result back into a double.
		return (double) result16 / (1 << fscale);
	}

	public static int Mul(int x, int y) {
		// Product of two 16.16 values, taken in long so it cannot overflow before the shift: 1.5
		// (98304) times 2.0 (131072) gives 196608, which is 3.0.
		final long z = (long) x * y;
		final int result = (int) (z >> 16);
		return result;
	}

	public static int Sqrt(int n) {
		// Starts from the average of 1.0 and n, then runs eight Newton steps s = (n/s + s)/2; for
		// n = 4.0 (262144) it starts at 2.5 and closes in on 2.0.
		int s = (65536 + n) >> 1;

		for (int i = 0; i < 8; i++) {
			s = (Div(n, s) + s) >> 1;
		}

		return s;
	}

	public static int Div(int x, int y) {
		// Shifting up by 32 and down by 16 leaves x / y in 16.16: 1.0 / 2.0 gives 32768, which is
		// 0.5; y of 0 throws ArithmeticException.
		final long z = ((long) x) << 32;
		final long result = z / y;
		return (int) (result >> 16);
	}

}
