/*
 * Camera node that produces the view transform. When its composite transform has changed, it moves
 * its parent by the negated camera translation and inverts its own orientation matrix. The result
 * is written either into a caller's matrix (software path) or loaded into GL. Its scale is fixed
 * at 1, and the inherited node operations here do nothing or return null. The three scratch fields
 * are static, so all cameras share them.
 */
package com.jalrorel.game.kingdom.m3g;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GenaCamera extends GenaNode {
    /**
     * Static scratch buffers shared by every camera. They hold the orientation matrix, the
     * translation and the inverse transform during calculateCamera.
     */
    private static float[] genaCameraTemp1 = new float[16];        
    private static float[] genaCameraTemp2 = new float[3];        
    private static GenaTransform genaCameraTemp3 = new GenaTransform();        
    
    //for software rendering
    protected boolean calculateCamera(float[] requiredMatrix) {
        // When comTransChanged is false this returns false and leaves requiredMatrix untouched.
        // Clearing the flag means the work repeats only after another transform change.
        if (comTransChanged) {
            getTranslation(genaCameraTemp2);
            getOrientationMatrix(genaCameraTemp1);

            // The negated camera translation is put on the parent, so the scene shifts opposite to
            // the camera. Only the orientation is inverted into the view matrix.
            parent.setTranslation(-genaCameraTemp2[0], -genaCameraTemp2[1], -genaCameraTemp2[2]);
            genaCameraTemp3.set(genaCameraTemp1);
            genaCameraTemp3.invert();
            genaCameraTemp3.get(requiredMatrix);
            comTransChanged = false;
            return true;
        }
        return false;
    }
    
    protected boolean calculateCamera(GL11 gl) {
        if (comTransChanged) {
            getTranslation(genaCameraTemp2);
            getOrientationMatrix(genaCameraTemp1);
            parent.setTranslation(-genaCameraTemp2[0], -genaCameraTemp2[1], -genaCameraTemp2[2]);
            // Inverts the orientation matrix in place, reusing the same scratch array as source
            // and destination.
            MatrixUtils.invertSafe(genaCameraTemp1, genaCameraTemp1);
            // glLoadMatrixf replaces the current GL matrix rather than multiplying into it.
            gl.glLoadMatrixf(genaCameraTemp1, 0);
            comTransChanged = false;
            return true;
        }
        return false;
    }
    
    protected void calculate(float[] compositeParentTransform, boolean newParentTransform) {
    }
    
    protected void calculate(GL11 gl, boolean newParentTransform) {        
    }    
    
    @Override
    public void animate(double time) {
    }
    
    protected void render(GL10 gl) {
    }
    
    @Override
    public void setScale(float x, float y, float z) {
    }
    
    @Override
    public void getScale(float requiredScale[]) {
        // Always reports unit scale, since setScale and scale are ignored for cameras.
        requiredScale[0] = 1.0f;
        requiredScale[1] = 1.0f;
        requiredScale[2] = 1.0f;
    }
    
    @Override
    public void scale(float x, float y, float z) {
    }
    
    @Override
    public void addObject3DToMeshList() {
    }
    
    @Override
    public void removeObject3DFromMeshList() {
    }
    
    @Override
    public GenaNode duplicate() {
        // Cameras are not copied; callers receive null.
        return null;
    }
}
