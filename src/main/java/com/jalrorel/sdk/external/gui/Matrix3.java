package com.jalrorel.sdk.external.gui;

/**
 * A 3x3 float matrix class and helper functions
 */
class Matrix3
{
	/**
	 * Unused by the methods below; every helper writes into its own dedicated buffer instead.
	 */
	private static float[] scratchBuffer = new float[9];

	private static float[] translationBuffer = new float[9];
	private static float[] rotationBuffer = new float[9];
	private static float[] scaleBuffer = new float[9];

	/**
	 * Array-version of matrix multiplication: matrixC = matrixB * matrixA, where matrixA has 3 rows of size / 3 columns
	 */
	static void multiply(float[] matrixA, int size, float[] matrixB, float[] matrixC)
	{
		// Number of columns of matrixA
		int sA = size / 3;
		float sum;
		// Result row i is row i of matrixB combined with the columns of matrixA, so matrixC gets 3
		// rows of sA columns. matrixC must be a different array from matrixA, since matrixA is
		// still read after matrixC is written.
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < sA; j++)
			{
                sum = 0.0f;
                for (int k = 0; k < 3; k++)
                {
                    // Element (k, j) of matrixA in row-major order with sA columns per row.
                    float va = matrixA[j + k * sA];
                    sum += matrixB[i * 3 + k] * va;
                }

                matrixC[j + i * sA] = sum;
            }
	    }
	}

	/**
	 * Function to get a rotation matrix, stored in a shared buffer
	 * @return 3x3 float rotation matrix
	 */
	static float[] rotation(float rad)
	{
		// Row-major rotation, cos and -sin in the top row, sin and cos in the middle row. Callers
		// receive the shared buffer, so the next call overwrites any matrix still held.
		rotationBuffer[0] = (float) Math.cos(rad);
		rotationBuffer[3] = (float) Math.sin(rad);
		rotationBuffer[6] = 0.0f;
		rotationBuffer[1] = (float) -Math.sin(rad);
		rotationBuffer[4] = (float) Math.cos(rad);
		rotationBuffer[7] = 0.0f;
		rotationBuffer[2] = 0.0f;
		rotationBuffer[5] = 0.0f;
		rotationBuffer[8] = 1.0f;

		return rotationBuffer;
	}

	/**
	 * Function to get a translation matrix, stored in a shared buffer
	 * @return 3x3 float translation matrix
	 */
	static float[] translation(float x, float y)
	{
		translationBuffer[0] = 1.0f;
		translationBuffer[3] = 0.0f;
		translationBuffer[6] = 0.0f;
		translationBuffer[1] = 0.0f;
		translationBuffer[4] = 1.0f;
		translationBuffer[7] = 0.0f;
		// Offsets sit in the last column, so for a point (px, py, 1) the result is (px + x, py +
		// y, 1).
		translationBuffer[2] = x;
		translationBuffer[5] = y;
		translationBuffer[8] = 1.0f;

		return translationBuffer;
	}

	/**
	 * Multiply 2 matrixes and get a new resulting matrix
	 * @return new array of the given size holding the product
	 */
	static float[] multiplyNew(float[] a, int size, float[] b)
	{
		// A fresh array here keeps the result apart from the shared translation, rotation and
		// scale buffers.
		float[] c = new float[size];
		multiply(a, size, b, c);
		return c;
	}

	/**
	 * Multiply 2 matrixes and get a new resulting matrix
	 * @return new array holding the product
	 */
	static float[] multiplyNew(float[] a, float[] b)
	{
		// Treats the whole array of a as 3 rows, so a.length should be a multiple of 3, for
		// example 12 for four points.
		return multiplyNew(a, a.length, b);
	}

	/**
	 * Function to get a scaling matrix, stored in a shared buffer
	 * @return 3x3 float scaling matrix
	 */
	static float[] scale(float x, float y)
	{
		// Fills the shared buffer without creating new garbage
		scaleBuffer[0] = x;
		scaleBuffer[3] = 0.0f;
		scaleBuffer[6] = 0.0f;
		scaleBuffer[1] = 0.0f;
		scaleBuffer[4] = y;
		scaleBuffer[7] = 0.0f;
		scaleBuffer[2] = 0.0f;
		scaleBuffer[5] = 0.0f;
		scaleBuffer[8] = 1.0f;

		return scaleBuffer;
	}
}
