/*
 * Adds an optional transform matrix and RGBA color setting to the Android-backed Graphics. The
 * matrix lives in one reused Matrix plus an enabled flag. Passing null, as a Matrix or as a float
 * array, turns the transform off, and the getters then return null. Colors are written to the
 * inherited paint in Android's ARGB layout.
 */
package javax.microedition.lcdui;

import android.graphics.Matrix;

public abstract class AndroidExtendedGraphics extends Graphics {

    private boolean transformEnabled = false;
    private final Matrix matrix = new Matrix();
    /**
     * getTransformMatrixF returns this same array each time, refilled, so keep a copy to hold an
     * earlier state.
     */
    private final float[] matrixValues = new float[9];

    public boolean isTransformMatrixSupported() {
        return true;
    }

    public Matrix getTransformMatrix() {
        // Returns the internal Matrix rather than a copy, so changes to it alter the stored
        // transform.
        return transformEnabled ? matrix : null;
    }

    public void setTransformMatrix(Matrix matrix) {
        if (matrix != null) {
            this.matrix.set(matrix);
            transformEnabled = true;
        } else {
            transformEnabled = false;
        }
    }

    public float[] getTransformMatrixF() {
        float[] result = null;
        if (transformEnabled) {
            matrix.getValues(matrixValues);
            result = matrixValues;
        }
        return result;
    }

    public void setTransformMatrixF(float[] matrix) {
        if (matrix != null) {
            this.matrix.setValues(matrix);
            transformEnabled = true;
        } else {
            transformEnabled = false;
        }
    }

    public boolean isColorModulationSupported() {
        return false;
    }

    public void setColorModulationEnabled(boolean enabled) {
    }

    public boolean isColorModulationEnabled() {
        return false;
    }

    public boolean isAlphaSupported() {
        return true;
    }

    public void setColorRGBA(int red, int green, int blue, int alpha) {
        // Each component is masked to 8 bits, so 256 becomes 0.
        paint.setColor((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    public void setColorRGBA(int rgba) {
        // RGBA to ARGB
        paint.setColor(((rgba & 0xFF) << 24) | (rgba >>> 8));
    }

    public int getColorRGBA() {
        // Returns the paint color in ARGB order, so after setColorRGBA(0x11223344) this gives
        // 0x44112233.
        return paint.getColor();
    }
}
