/*
 * Wraps a 4x4 matrix stored as 16 floats, with translation in elements 12 to 14 and scale in 0, 5
 * and 10. Set, compose, rotate and invert work in place through MatrixUtils. All instances share
 * one static scratch matrix for building the second factor. postMultiply, postScale,
 * postTranslate, preRotate and preRotateByEulerAngles multiply the new matrix on the right (main
 * times new). postRotate and postRotateByEulerAngles multiply it on the left (new times main).
 */
package com.jalrorel.game.kingdom.m3g;

public class GenaTransform {

    private float[] mainArray;
    private static float[] temp1F16 = new float[16];

    public GenaTransform() {
        mainArray = new float[16];
        // Starts as the identity.
        MatrixUtils.setIndentity(mainArray);
    }

    public GenaTransform(GenaTransform tr) {
        mainArray = new float[16];
        tr.get(mainArray);
    }

    /**
     * Copies all 16 values into the caller's array, which must hold at least 16.
     */
    public void get(float[] requiredArray) {
        System.arraycopy(mainArray, 0, requiredArray, 0, 16);
    }
    
    public float get(int numInMainArray) {
        return mainArray[numInMainArray];
    }
    
    public void set(int numInMainArray, float value) {
        mainArray[numInMainArray] = value;
    }

    public void setIdentity() {
        MatrixUtils.setIndentity(mainArray);
    }

    public void set(float[] mat) {
        System.arraycopy(mat, 0, mainArray, 0, 16);
    }

    public void set(GenaTransform tr) {
        tr.get(mainArray);
    }

    /**
     * Same effect as set(GenaTransform).
     */
    public void setTransform(GenaTransform tr) {
        tr.get(mainArray);
    }

    public void postMultiply(GenaTransform tr) {
        tr.get(temp1F16);
        MatrixUtils.multiplyMatrixesSafe(mainArray, temp1F16, mainArray);
    }

    public void postScale(float x, float y, float z) {
        MatrixUtils.setIndentity(temp1F16);
        temp1F16[0] = x;
        temp1F16[5] = y;
        temp1F16[10] = z;
        MatrixUtils.multiplyMatrixesSafe(mainArray, temp1F16, mainArray);
    }

    public void postTranslate(float x, float y, float z) {
        MatrixUtils.setIndentity(temp1F16);
        temp1F16[12] = x;
        temp1F16[13] = y;
        temp1F16[14] = z;
        MatrixUtils.multiplyMatrixesSafe(mainArray, temp1F16, mainArray);
    }

    /**
     * Overwrites the whole matrix, discarding any earlier translation or scale.
     */
    public void setByRotate(float angle, float x, float y, float z) {
        MatrixUtils.createOrientationMatrix(angle, x, y, z, mainArray);
    }

    public void setByRotateByEulerAngles(float xAngle, float yAngle, float zAngle) {
        MatrixUtils.createOrientationMatrixByEulerAngles(xAngle, yAngle, zAngle, mainArray);
    }

    public void postRotate(float angle, float x, float y, float z) {
        MatrixUtils.createOrientationMatrix(angle, x, y, z, temp1F16);
        MatrixUtils.multiplyMatrixesSafe(temp1F16, mainArray, mainArray);
    }

    public void preRotate(float angle, float x, float y, float z) {
        MatrixUtils.createOrientationMatrix(angle, x, y, z, temp1F16);
        MatrixUtils.multiplyMatrixesSafe(mainArray, temp1F16, mainArray);
    }

    public void postRotate4F(float[] orientation) {
        postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
    }

    public void postRotateByEulerAngles(float xAngle, float yAngle, float zAngle) {
        MatrixUtils.createOrientationMatrixByEulerAngles(xAngle, yAngle, zAngle, temp1F16);
        MatrixUtils.multiplyMatrixesSafe(temp1F16, mainArray, mainArray);
    }

    public void preRotateByEulerAngles(float xAngle, float yAngle, float zAngle) {
        MatrixUtils.createOrientationMatrixByEulerAngles(xAngle, yAngle, zAngle, temp1F16);
        MatrixUtils.multiplyMatrixesSafe(mainArray, temp1F16, mainArray);
    }

    /**
     * Multiplies the vector by the matrix through MatrixUtils, using the same array as input and
     * output.
     */
    public void transform(float[] vec) {
        MatrixUtils.multiplyMatrixesOnVecSafe(vec, mainArray, vec);
    }

    /**
     * Replaces the matrix with its inverse in place.
     */
    public void invert() {
        MatrixUtils.invertSafe(mainArray, mainArray);
    }
}
