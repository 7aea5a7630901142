package com.jalrorel.game.kingdom.data.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Caches the last GL state in static fields so that repeated calls with equal values skip the GL
 * call. The cache is valid only while it matches the real GL context.
 */
public class Appearance {

    /**
     * -1 means no appearance is cached. The next setAppearance then always reapplies its state.
     */
    public static int currentIndex = -1;

    public static boolean currentBlending;

    public static boolean currentCulling;

    public static boolean currentVertexColor;

    public static boolean currentUseLighting;

    public static float[] currentMaterialAmbientColor;

    public static float[] currentMaterialDiffuseColor;

    public static float[] currentMaterialSpecularColor;

    public static float[] currentMaterialEmissionColor;

    public static float currentMaterialShininess;

    public static int currentBlendingSrcFactor = -1;

    public static int currentBlendingDstFactor = -1;

    public static float[] currentBlendingColor;

    public static boolean currentDepthTest;

    public static int[] currentTextureIndexes;

    public static int currentNumOfTextures = 0;

    public static int[] currentTextureEnvironments;

    private boolean culling;

    private boolean vertexColor;

    private int index;

    private int numOfTextures;

    private Texture[] textures;

    private int[] textureEnvironments;

    private float[] materialAmbientColor = new float[4];

    private float[] materialDiffuseColor = new float[4];

    private float[] materialSpecularColor = new float[4];

    private float[] materialEmissionColor = new float[4];

    private boolean useLighting;

    private FloatBuffer materialAmbientColorBuffer;

    private FloatBuffer materialDiffuseColorBuffer;

    private FloatBuffer materialSpecularColorBuffer;

    private FloatBuffer materialEmissionColorBuffer;

    private float materialShininess;

    private boolean blending;

    private int blendingSrcFactor;

    private int blendingDstFactor;

    private float[] blendingColor;

    private boolean depthTest;

    private boolean texturingEnabled;

    static {
        reset();
    }

    /**
     * Forgets the cached state, so that every following setter issues its GL call again. Shininess
     * -1 and factors -1 make the first real value always count as a change.
     */
    public static void reset() {
        currentIndex = -1;
        currentBlending = false;
        currentMaterialShininess = -1.0f;
        currentBlendingSrcFactor = -1;
        currentBlendingDstFactor = -1;
        currentCulling = false;
        currentVertexColor = false;
        currentUseLighting = false;
        currentNumOfTextures = 0;
        currentMaterialAmbientColor = new float[4];
        currentMaterialDiffuseColor = new float[4];
        currentMaterialSpecularColor = new float[4];
        currentMaterialEmissionColor = new float[4];
        currentBlendingColor = new float[4];
        currentTextureIndexes = new int[] {
            -1,
            -1
        };
        currentTextureEnvironments = new int[] {
            -1,
            -1
        };
        // Depth testing is assumed to be on, so an appearance that wants it on sends no call at
        // first.
        currentDepthTest = true;
    }

    /**
     * Changing the colour outside an appearance clears currentIndex. Otherwise the next
     * setAppearance with the same index would skip restoring its own colour.
     */
    public static void setBlendingColor(GL10 gl, float[] a_blendingColor) {
        if (Arrays.equals(currentBlendingColor, a_blendingColor)) {
            return;
        }
        // The array must hold at least 4 floats. Only the first 4 are cached and sent.
        System.arraycopy(a_blendingColor, 0, currentBlendingColor, 0, 4);
        gl.glColor4f(a_blendingColor[0], a_blendingColor[1], a_blendingColor[2], a_blendingColor[3]);
        currentIndex = -1;
    }

    /**
     * Clears currentIndex for the same reason as setBlendingColor.
     */
    public static void setBlendingFactors(GL10 gl, int a_blendingSrcFactor, int a_blendingDstFactor) {
        if (currentBlendingSrcFactor == a_blendingSrcFactor && currentBlendingDstFactor == a_blendingDstFactor) {
            return;
        }
        currentBlendingSrcFactor = a_blendingSrcFactor;
        currentBlendingDstFactor = a_blendingDstFactor;
        gl.glBlendFunc(a_blendingSrcFactor, a_blendingDstFactor);
        currentIndex = -1;
    }

    /**
     * With no textures set, this returns {-1}, a single "no texture" entry.
     */
    public int[] getTextureIndexes() {
        if (textures != null) {
            int[] textureIndexes = new int[textures.length];
            for (int i = 0; i < textures.length; i++) {
                textureIndexes[i] = textures[i].getIndex();
            }
            return textureIndexes;
        } else {
            return new int[] {
                -1
            };
        }
    }

    /**
     * Packs the indexes as decimal digits. For example, indexes 3 and 7 give 37. With no textures
     * it returns -1, and an empty array gives 0.
     */
    public int getTextureIndexesHash() {
        int textureIndexes = -1;
        if (textures != null) {
            textureIndexes = 0;
            for (int i = 0; i < textures.length; i++) {
                textureIndexes = textureIndexes * 10 + textures[i].getIndex();
            }
        }
        return textureIndexes;
    }

    public boolean isTexturingEnabled() {
        return texturingEnabled;
    }

    public void setTexturingEnabled(boolean a_texturingEnabled) {
        texturingEnabled = a_texturingEnabled;
    }

    public int getNumOfTextures() {
        return numOfTextures;
    }

    /**
     * The array must be non-null because its length is read at once.
     */
    public void setTextures(Texture[] a_textures) {
        textures = a_textures;
        numOfTextures = textures.length;
    }

    public Texture[] getTextures() {
        return textures;
    }

    public int[] getTextureEnvironments() {
        return textureEnvironments;
    }

    public void setTextureEnvironments(int[] a_textureEnvironments) {
        textureEnvironments = a_textureEnvironments;
    }

    public void setCulling(boolean a_culling) {
        culling = a_culling;
    }

    public boolean isCulling() {
        return culling;
    }

    public void setDepthTest(boolean a_depthTest) {
        depthTest = a_depthTest;
    }

    public boolean isDepthTest() {
        return depthTest;
    }

    public void setVertexColor(boolean a_vertexColor) {
        vertexColor = a_vertexColor;
    }

    public boolean isVertexColor() {
        return vertexColor;
    }

    /**
     * The array must have at least 4 floats for the copy. put writes the whole array, so more than
     * 4 throws BufferOverflowException. Rewinding to 0 lets glMaterialfv read from the first
     * float. The same applies to the other material setters.
     */
    public void setMaterialAmbientColor(float[] a_materialAmbientColor) {
        System.arraycopy(a_materialAmbientColor, 0, materialAmbientColor, 0, 4);
        materialAmbientColorBuffer.put(a_materialAmbientColor);
        ((Buffer) materialAmbientColorBuffer).position(0);
    }

    public float[] getMaterialAmbientColor() {
        return materialAmbientColor;
    }

    public void setMaterialDiffuseColor(float[] a_materialDiffuseColor) {
        System.arraycopy(a_materialDiffuseColor, 0, materialDiffuseColor, 0, 4);
        materialDiffuseColorBuffer.put(a_materialDiffuseColor);
        ((Buffer) materialDiffuseColorBuffer).position(0);
    }

    public float[] getMaterialDiffuseColor() {
        return materialDiffuseColor;
    }

    public void setMaterialSpecularColor(float[] a_materialSpecularColor) {
        System.arraycopy(a_materialSpecularColor, 0, materialSpecularColor, 0, 4);
        materialSpecularColorBuffer.put(a_materialSpecularColor);
        ((Buffer) materialSpecularColorBuffer).position(0);
    }

    public float[] getMaterialSpecularColor() {
        return materialSpecularColor;
    }

    public void setMaterialEmissionColor(float[] a_materialEmissionColor) {
        System.arraycopy(a_materialEmissionColor, 0, materialEmissionColor, 0, 4);
        materialEmissionColorBuffer.put(a_materialEmissionColor);
        ((Buffer) materialEmissionColorBuffer).position(0);
    }

    public float[] getMaterialEmissionColor() {
        return materialEmissionColor;
    }

    public void setMaterialShininess(float a_materialShininess) {
        materialShininess = a_materialShininess;
    }

    public float getMaterialShininess() {
        return materialShininess;
    }

    public void setBlending(boolean a_blending) {
        blending = a_blending;
    }

    public boolean isBlending() {
        return blending;
    }

    public void setBlendingSrcFactor(int a_blendingSrcFactor) {
        blendingSrcFactor = a_blendingSrcFactor;
    }

    public int getBlendingSrcFactor() {
        return blendingSrcFactor;
    }

    public void setBlendingDstFactor(int a_blendingDstFactor) {
        blendingDstFactor = a_blendingDstFactor;
    }

    public int getBlendingDstFactor() {
        return blendingDstFactor;
    }

    public void setBlendingColor(float[] a_blendingColor) {
        System.arraycopy(a_blendingColor, 0, blendingColor, 0, 4);
    }

    public float[] getBlendingColor() {
        return blendingColor;
    }

    public void setIndex(int a_index) {
        index = a_index;
    }

    public int getIndex() {
        return index;
    }

    public void setUseLighting(boolean a_useLighting) {
        useLighting = a_useLighting;
    }

    public boolean isUseLighting() {
        return useLighting;
    }

    /**
     * Material colours go to GL through direct buffers in native byte order, as the GL10 pointer
     * calls need. Each buffer holds 4 floats (16 bytes).
     */
    public Appearance() {
        ByteBuffer materialAmbientColorByteBuffer = ByteBuffer.allocateDirect(4 * 4);
        materialAmbientColorByteBuffer.order(ByteOrder.nativeOrder());
        materialAmbientColorBuffer = materialAmbientColorByteBuffer.asFloatBuffer();
        ByteBuffer materialDiffuseColorByteBuffer = ByteBuffer.allocateDirect(4 * 4);
        materialDiffuseColorByteBuffer.order(ByteOrder.nativeOrder());
        materialDiffuseColorBuffer = materialDiffuseColorByteBuffer.asFloatBuffer();
        ByteBuffer materialSpecularColorByteBuffer = ByteBuffer.allocateDirect(4 * 4);
        materialSpecularColorByteBuffer.order(ByteOrder.nativeOrder());
        materialSpecularColorBuffer = materialSpecularColorByteBuffer.asFloatBuffer();
        ByteBuffer materialEmissionColorByteBuffer = ByteBuffer.allocateDirect(4 * 4);
        materialEmissionColorByteBuffer.order(ByteOrder.nativeOrder());
        materialEmissionColorBuffer = materialEmissionColorByteBuffer.asFloatBuffer();
        blendingColor = new float[4];
    }

    /**
     * Reapplies state only when a different appearance index was applied last. Only the blend
     * colour, blend factors and texture unit 0 are applied here. Culling, depth, lighting and
     * material state are not touched.
     */
    public void setAppearance(GL10 gl, boolean colorsCoordinateAvailable, boolean textureCoordinatesAvailable) {
        if (currentIndex != index) {
            currentIndex = index;
            setBlending(gl);
            setCurrentTextureIndexes(gl, textureCoordinatesAvailable);
        }
    }

    private void setCurrentCulling(GL10 gl) {
        if (currentCulling != culling) {
            currentCulling = culling;
            if (culling) {
                gl.glEnable(GL10.GL_CULL_FACE);
            } else {
                gl.glDisable(GL10.GL_CULL_FACE);
            }
        }
    }

    private void setCurrentDepthTest(GL10 gl) {
        if (currentDepthTest != depthTest) {
            currentDepthTest = depthTest;
            if (depthTest) {
                gl.glEnable(GL10.GL_DEPTH_TEST);
            } else {
                gl.glDisable(GL10.GL_DEPTH_TEST);
            }
        }
    }

    private void setCurrentMaterialAmbientColor(GL10 gl) {
        if (!Arrays.equals(currentMaterialAmbientColor, materialAmbientColor)) {
            System.arraycopy(materialAmbientColor, 0, currentMaterialAmbientColor, 0, 4);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, materialAmbientColorBuffer);
        }
    }

    private void setCurrentMaterialDiffuseColor(GL10 gl) {
        if (!Arrays.equals(currentMaterialDiffuseColor, materialDiffuseColor)) {
            System.arraycopy(materialDiffuseColor, 0, currentMaterialDiffuseColor, 0, 4);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, materialDiffuseColorBuffer);
        }
    }

    private void setCurrentMaterialSpecularColor(GL10 gl) {
        if (!Arrays.equals(currentMaterialSpecularColor, materialSpecularColor)) {
            System.arraycopy(materialSpecularColor, 0, currentMaterialSpecularColor, 0, 4);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, materialSpecularColorBuffer);
        }
    }

    private void setCurrentMaterialEmisionColor(GL10 gl) {
        if (!Arrays.equals(currentMaterialEmissionColor, materialEmissionColor)) {
            System.arraycopy(materialEmissionColor, 0, currentMaterialEmissionColor, 0, 4);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, materialEmissionColorBuffer);
        }
    }

    private void setCurrentMaterialShininess(GL10 gl) {
        if (currentMaterialShininess != materialShininess) {
            currentMaterialShininess = materialShininess;
            gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, materialShininess);
        }
    }

    /**
     * The colour check and the factor check are independent. A matching factor pair returns early
     * only after the colour has already been handled.
     */
    private void setBlending(GL10 gl) {
        if (!Arrays.equals(currentBlendingColor, blendingColor)) {
            System.arraycopy(blendingColor, 0, currentBlendingColor, 0, 4);
            gl.glColor4f(blendingColor[0], blendingColor[1], blendingColor[2], blendingColor[3]);
        }
        if (currentBlendingSrcFactor == blendingSrcFactor && currentBlendingDstFactor == blendingDstFactor) {
            return;
        }
        currentBlendingSrcFactor = blendingSrcFactor;
        currentBlendingDstFactor = blendingDstFactor;
        gl.glBlendFunc(blendingSrcFactor, blendingDstFactor);
    }

    private void setCurrentUseLighting(GL10 gl) {
        if (currentUseLighting != useLighting) {
            currentUseLighting = useLighting;
            if (useLighting) {
                gl.glEnable(GL10.GL_LIGHTING);
            } else {
                gl.glDisable(GL10.GL_LIGHTING);
            }
        }
    }

    /**
     * textures and textureEnvironments must each have at least one entry, since only element 0 is
     * read. Only unit 0 is bound. textureCoordinatesAvailable is not used here.
     */
    private void setCurrentTextureIndexes(GL10 gl, boolean textureCoordinatesAvailable) {
        int[] textureIndexes = getTextureIndexes();
        if (currentTextureIndexes[0] != textureIndexes[0]) {
            currentTextureIndexes[0] = textureIndexes[0];
            textures[0].putTexuture(gl);
        }
        if (currentTextureEnvironments[0] != textureEnvironments[0]) {
            currentTextureEnvironments[0] = textureEnvironments[0];
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, textureEnvironments[0]);
        }
    }

    private static int numOfAvailableTexturesToPut;

    private static boolean needTexturing;

    /**
     * Moves GL from its cached number of enabled texture units (0, 1 or 2) to exactly one unit, or
     * to none. Any other cached count returns without changing anything.
     */
    private void setParticleSpriteCurrentTextureIndexes(GL10 gl, boolean textureCoordinatesAvailable) {
        needTexturing = texturingEnabled && textureCoordinatesAvailable;
        if (needTexturing) {
            int[] textureIndexes = getTextureIndexes();
            numOfAvailableTexturesToPut = 1;
            // The cases fall through on purpose. From 2, unit 1 is disabled and then unit 0 is
            // enabled. From 0, only unit 0 is enabled. From 1, nothing changes.
            switch(currentNumOfTextures) {
            case 2:
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glClientActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            case 0:
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glClientActiveTexture(GL10.GL_TEXTURE0);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                currentNumOfTextures = 1;
            case 1:
                break;
            default:
                return;
            }
            if (currentTextureIndexes[0] != textureIndexes[0]) {
                currentTextureIndexes[0] = textureIndexes[0];
                textures[0].putTexuture(gl);
            }
            if (currentTextureEnvironments[0] != textureEnvironments[0]) {
                currentTextureEnvironments[0] = textureEnvironments[0];
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, textureEnvironments[0]);
            }
        } else {
            // The cases fall through again. From 2, unit 1 is disabled before unit 0. From 1, only
            // unit 0 is disabled. A count of 0 returns, because nothing is enabled.
            switch(currentNumOfTextures) {
            case 2:
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glClientActiveTexture(GL10.GL_TEXTURE1);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            case 1:
                break;
            default:
                return;
            }
            gl.glActiveTexture(GL10.GL_TEXTURE0);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glClientActiveTexture(GL10.GL_TEXTURE0);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            currentNumOfTextures = 0;
        }
    }
}
