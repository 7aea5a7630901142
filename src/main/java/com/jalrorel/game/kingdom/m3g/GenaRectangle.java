/*
 * Represents a four-cornered hit area in the scene graph. Four 2D corners are set locally, and
 * calculate transforms them by the node's composite transform. The results are cached so contains
 * can test a point against the transformed shape; render and animate do nothing. Adding the node
 * registers it in RectanglesManager.rectangles and removing it drops it. Its path id decides
 * whether it goes to the front of that list. contains reads only the cached corners from the
 * latest calculate pass, so calculate has to run after the corners or any transform change.
 */
package com.jalrorel.game.kingdom.m3g;

import com.jalrorel.game.kingdom.data.gl.RectanglesManager;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GenaRectangle extends GenaNode {

    /**
     * Scratch buffers shared by all instances: one for the composite transform, one for a
     * homogeneous vertex (x, y, 0, 1).
     */
    private static float[] temp1F16 = new float[16];
    private static float[] temp2F4 = new float[4];
    private int pathId;
    private float[][] vertexArray;
    /**
     * Corners after the transform, in the same order as vertexArray; only contains reads them.
     */
    private float[][] afterCalculation;
    private float[] renderTransform;
    //for function contains

    private static float[] AB = new float[2];
    private static float[] CD = new float[2];
    private static float[] AC = new float[2];
    private static float[] BD = new float[2];
    private static float[] AE = new float[2];
    private static float[] CE = new float[2];
    private static float[] BE = new float[2];

    public GenaRectangle() {
        vertexArray = new float[4][2];
        afterCalculation = new float[4][2];
        renderTransform = new float[16];
    }

    /**
     * Copies the first two floats (x, y) of the array into corner numOfVertex (0 to 3); contains
     * expects 0-1 and 2-3 to be opposite edges running the same way.
     */
    public void setVertex(int numOfVertex, float[] vertexCoordinates) {
        System.arraycopy(vertexCoordinates, 0, vertexArray[numOfVertex], 0, 2);
    }

    /**
     * Sums the user IDs of this node, its parent and its grandparent; deeper ancestors are
     * ignored. Example: IDs 3, 1000 and 3000000 give 3001003.
     */
    private void setPathId() {
        pathId = userID;
        if (parent != null) {
            pathId += parent.getUserID();
            if (parent.getParent() != null) {
                pathId += parent.getParent().getUserID();
            }
        }
    }

    public int getPathId() {
        return pathId;
    }

    @Override
    public void addObject3DToMeshList() {
        setPathId();
        // A rectangle whose summed path id is 3003000 is inserted at index 0, ahead of the others;
        // every other one is appended.
        if (pathId == 3003000) {
            RectanglesManager.rectangles.add(0, this);
        } else {
            RectanglesManager.rectangles.add(this);
        }
    }

    @Override
    public void removeObject3DFromMeshList() {
        RectanglesManager.rectangles.remove(this);
    }

    @Override
    protected void render(GL10 gl) {
    }

    @Override
    public void animate(double time) {
    }

    @Override
    protected void calculate(float[] compositeParentTransform, boolean newParentTransform) {
        if (isRenderingEnabled()) {
            // Recomputes only when this node or its parent moved. While rendering is disabled, a
            // parent change is kept in renderTransChanged so the corners are refreshed once
            // rendering is enabled again.
            if (renderTransChanged || newParentTransform) {
                getCompositeTransform(temp1F16);
                MatrixUtils.multiplyMatrixes(temp1F16, compositeParentTransform, renderTransform);
                for (int i = 0; i < 4; i++) {
                    temp2F4[0] = vertexArray[i][0];
                    temp2F4[1] = vertexArray[i][1];
                    temp2F4[2] = 0;
                    temp2F4[3] = 1;
                    // Each corner is treated as a point (z = 0, w = 1) so translation applies;
                    // only the resulting x and y are kept.
                    MatrixUtils.multiplyMatrixesOnVecSafe(temp2F4, renderTransform, temp2F4);
                    afterCalculation[i][0] = temp2F4[0];
                    afterCalculation[i][1] = temp2F4[1];
                }
                renderTransChanged = false;
            }
        } else {
            if (newParentTransform) {
                renderTransChanged = true;
            }
        }
    }

    @Override
    protected void calculate(GL11 gl, boolean newParentTransform) {
        if (isRenderingEnabled()) {
            if (renderTransChanged || newParentTransform) {
                // Here the parent transform is on the GL matrix stack: the node's own transform is
                // applied on top, the modelview is read back, and the pop restores the stack.
                gl.glPushMatrix();
                getCompositeTransform(gl);
                gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, renderTransform, 0);
                gl.glPopMatrix();
                for (int i = 0; i < 4; i++) {
                    temp2F4[0] = vertexArray[i][0];
                    temp2F4[1] = vertexArray[i][1];
                    temp2F4[2] = 0;
                    temp2F4[3] = 1;
                    MatrixUtils.multiplyMatrixesOnVecSafe(temp2F4, renderTransform, temp2F4);
                    afterCalculation[i][0] = temp2F4[0];
                    afterCalculation[i][1] = temp2F4[1];
                }
                renderTransChanged = false;
            }
        } else {
            if (newParentTransform) {
                renderTransChanged = true;
            }
        }
    }

    @Override
    public GenaNode duplicate() {
        // Copies only the local corners and the user ID; transforms, parent and cached transformed
        // corners are not carried over.
        GenaRectangle duplicatedRectangle = new GenaRectangle();
        for (int i = 0; i < 4; i++) {
            duplicatedRectangle.setVertex(i, vertexArray[i]);
        }
        duplicatedRectangle.setUserID(userID);
        return duplicatedRectangle;
    }

    /**
     * Corners 0-1 and 2-3 form one pair of opposite edges, and 0-2 and 1-3 the other; the point is
     * inside only if it lies on opposite sides of both pairs. Example with corners (0,0), (1,0),
     * (0,1), (1,1) and point (0.5, 0.5): AB gives false, CD true, AC true, BD false, so both XORs
     * hold and the result is true. Always false while rendering is disabled.
     */
    public boolean contains(float x, float y) {
        boolean result = true;
        if (isRenderingEnabled()) {
            AB[0] = afterCalculation[1][0] - afterCalculation[0][0];
            AB[1] = afterCalculation[1][1] - afterCalculation[0][1];
            CD[0] = afterCalculation[3][0] - afterCalculation[2][0];
            CD[1] = afterCalculation[3][1] - afterCalculation[2][1];
            AC[0] = afterCalculation[2][0] - afterCalculation[0][0];
            AC[1] = afterCalculation[2][1] - afterCalculation[0][1];
            BD[0] = afterCalculation[3][0] - afterCalculation[1][0];
            BD[1] = afterCalculation[3][1] - afterCalculation[1][1];
            AE[0] = x - afterCalculation[0][0];
            AE[1] = y - afterCalculation[0][1];
            CE[0] = x - afterCalculation[2][0];
            CE[1] = y - afterCalculation[2][1];
            BE[0] = x - afterCalculation[1][0];
            BE[1] = y - afterCalculation[1][1];
            boolean abTurn = rightTurn(AB, AE);
            boolean cdTurn = rightTurn(CD, CE);
            if (!(abTurn ^ cdTurn)) {
                result = false;
            } else {
                result = rightTurn(AC, AE) ^ rightTurn(BD, BE);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True when the 2D cross product vector.y*point.x - vector.x*point.y is positive; a point
     * exactly on the line counts as not turning right.
     */
    private boolean rightTurn(float[] vector, float[] point) {
        return (vector[1] * point[0] - vector[0] * point[1]) > 0;
    }
}
