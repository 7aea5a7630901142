/*
 * Holds a block of text as a group node and turns it into flat triangle data for drawing. setText
 * hands the text to LetterMeshManager and GenaLetterMesh, which fill the per-letter arrays sized
 * by createArrays. generateBuffers then transforms the positions by the cached composite transform
 * into direct buffers. When GL11 is supported it also sets regenGL11Buffer, and regenGL11Buffers
 * uploads the four buffers as vertex buffer objects. These are tracked in a static list so clear
 * and reset can delete or rebuild all of them. Set height, width and alignment before the text,
 * since setText reads them.
 */
package com.jalrorel.game.kingdom.m3g;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.LetterMeshManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class GenaTextarea extends GenaGroup {
    /**
     * Slots in indexInGLBuffer: positions, normals, texture coordinates, indices.
     */
    public static final int VERTEX_ID = 0;
    public static final int NORMAL_ID = 1;
    public static final int TEXTURES_ID = 2;
    public static final int INDEX_ID = 3;

    public float[] vertexArray;
    public FloatBuffer vertexBuffer;
    public float[] normalArray;
    public FloatBuffer normalBuffer;
    public float[] texturesArray;
    public FloatBuffer texturesBuffer;
    public short[] indexesArray;
    public ShortBuffer indexesBuffer;
    public short[] parsed;

    /**
     * Four GL buffer names in VERTEX_ID to INDEX_ID order; the same array object is registered in
     * VBOBuffers.
     */
    public int[] indexInGLBuffer;
    private static ArrayList<int[]> VBOBuffers = new ArrayList<int[]>();

    protected float[] textAreaRenderTransform;
    protected float textwidth;
    protected float textheight;
    protected String text;
    protected int app;
    protected int textalign;
    protected boolean needParse = false;
    private int scroll;
    protected int[] rect = new int[4];
    public boolean regenGL11Buffer = false;
    protected static float[] tempF16 = new float[16];

    public GenaTextarea() {
        super();
        textAreaRenderTransform = new float[16];
    }

    public void setTextalign(int textalign) {
        this.textalign = textalign;
    }

    public void setTextheight(float textheight) {
        // Heights above 35 turn on parsing in setText, which wraps the text to the width and
        // resets scroll.
        needParse = (textheight > 35f);
        this.textheight = textheight;
    }

    public void setTextwidth(float textwidth) {
        this.textwidth = textwidth;
    }

    public int getScroll() {
        return scroll;
    }

    /**
     * Redraws the letters for the new offset and rebuilds the buffers.
     */
    public void setScroll(int scroll) {
        this.scroll = scroll;
        GenaLetterMesh.drawWord(this);
        generateBuffers();
    }

    @Override
    protected void calculate(GL11 gl, boolean newParentTransform) {
        if (isRenderingEnabled()) {
            // childComTrChanged also triggers a rebuild, because generateBuffers bakes this
            // transform into the vertex positions.
            if (newParentTransform || renderTransChanged || childComTrChanged) {
                gl.glPushMatrix();
                getCompositeTransform(gl);
                gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, textAreaRenderTransform, 0);
                childComTrChanged = false;
                renderTransChanged = false;
                gl.glPopMatrix();
                generateBuffers();
            }
        } else if (newParentTransform) {
            renderTransChanged = true;
        }
    }

    @Override
    protected void calculate(float[] compositeParentTransform, boolean newParentTransform) {
        if (isRenderingEnabled()) {
            if (newParentTransform || renderTransChanged || childComTrChanged) {
                getCompositeTransform(tempF16);
                // Same result as the GL path, computed on the CPU: the node transform times the
                // parent composite, stored in textAreaRenderTransform.
                MatrixUtils.multiplyMatrixes(tempF16, compositeParentTransform, textAreaRenderTransform);
                childComTrChanged = false;
                renderTransChanged = false;
                generateBuffers();
            }
        } else if (newParentTransform) {
            renderTransChanged = true;
        }
    }

    public void setText(String text, int app) {
        boolean isChanged = false;
        // Null-to-null and equal text count as unchanged; app is stored either way, but nothing is
        // redrawn.
        isChanged = (text == null) ? (this.text != null) : !text.equals(this.text);
        this.app = app;
        if (isChanged) {
            this.text = text;
            if (needParse) {
                // Example: width 200 and height 50 give rect {-100, -25, 100, 25}, centred on the
                // origin. The cast applies before negation and integer division, so a width of 201
                // gives -100 and 100.
                rect = new int[]{-(int) textwidth / 2, -(int) textheight / 2, (int) textwidth / 2, (int) textheight / 2};
                parsed = FontManager.parseText(text, 0, text.length(), (int) textwidth);
                scroll = 0;
            }
            LetterMeshManager.setText(this);
            GenaLetterMesh.drawWord(this);
            generateBuffers();
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public GenaNode duplicate() {
        // Copies placement, alignment and size only; text and mesh arrays stay empty until setText
        // is called on the copy.
        GenaTextarea duplicatedGroup = new GenaTextarea();
        duplicatedGroup.setUserID(userID);
        duplicatedGroup.setTranslation3F(translation);
        duplicatedGroup.setOrientation(orientationMatrix);
        duplicatedGroup.setScale(scale[0], scale[1], scale[2]);
        duplicatedGroup.setTextalign(textalign);
        duplicatedGroup.setTextheight(textheight);
        duplicatedGroup.setTextwidth(textwidth);
        return duplicatedGroup;
    }

    public float getTextWidth() {
        return textwidth;
    }

    /**
     * Six vertices per letter with sequential indices, so no vertex is shared, and every normal is
     * (0, 0, 1). Example: 2 letters give 36 position floats, 24 texture floats and indices 0 to
     * 11.
     */
    public void createArrays(int lettCnt) {
        vertexArray = new float[lettCnt * 6 * 3];
        normalArray = new float[lettCnt * 6 * 3];
        texturesArray = new float[lettCnt * 6 * 2];
        indexesArray = new short[lettCnt * 6];
        for (short i = 0; i < indexesArray.length; i++) {
            indexesArray[i] = i;
        }
        for (int i = 0; i < normalArray.length / 3; i++) {
            normalArray[i * 3] = 0;
            normalArray[i * 3 + 1] = 0;
            normalArray[i * 3 + 2] = 1;
        }
    }

    public void generateBuffers() {
        // Nothing is built until createArrays has run.
        if (normalArray == null || texturesArray == null || indexesArray == null || vertexArray == null) {
            return;
        }
        // On GL11 the upload is left to regenGL11Buffers, which needs the GL context.
        if (GlRenderer.gl11Supported) {
            regenGL11Buffer = true;
        }
        normalBuffer = null;
        normalBuffer = wrapDirect(normalArray);

        texturesBuffer = null;
        texturesBuffer = wrapDirect(texturesArray);

        indexesBuffer = null;
        // Indices are wrapped in a heap buffer, not copied into a direct one like the float data.
        indexesBuffer = ShortBuffer.wrap(indexesArray);

        ByteBuffer positionsByteBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4);
        positionsByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = positionsByteBuffer.asFloatBuffer();
        float[] temp = null;
        // Each xyz becomes (x, y, z, 1), goes through textAreaRenderTransform, and its first three
        // values are written. The buffer therefore goes stale whenever that transform changes,
        // which is why calculate calls this.
        for (int i = 0; i < vertexArray.length / 3; i++) {
            temp = new float[4];
            System.arraycopy(vertexArray, i * 3, temp, 0, 3);
            temp[3] = 1.0f;
            MatrixUtils.multiplyMatrixesOnVecSafe(temp, textAreaRenderTransform, temp);
            vertexBuffer.put(temp, 0, 3);
        }
        // Rewinds so readers start at the first vertex.
        vertexBuffer.position(0);
    }

    /**
     * Native byte order lets GL read the floats directly; the position is reset so the whole array
     * is read from the start.
     */
    private static final FloatBuffer wrapDirect(float[] array) {
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(array);
        fb.position(0);
        return fb;
    }

    public void regenGL11Buffers(GL11 gl) {
        // Reuses the name array only if it is still registered. After clear has deleted those
        // names, a fresh array is made so the old names are not deleted twice.
        if (indexInGLBuffer != null && VBOBuffers.contains(indexInGLBuffer)) {
            gl.glDeleteBuffers(4, indexInGLBuffer, 0);
        } else {
            indexInGLBuffer = new int[4];
        }
        gl.glGenBuffers(4, indexInGLBuffer, 0);
        if (!VBOBuffers.contains(indexInGLBuffer)) {
            VBOBuffers.add(indexInGLBuffer);
        }
        int index;
        int bufferSize;
        index = indexInGLBuffer[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
        // Sizes are in bytes: 4 per float, and 2 per short for the index buffer. Each buffer is
        // unbound after upload so later calls start with nothing bound.
        bufferSize = vertexBuffer.capacity() * 4;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, vertexBuffer, GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

        index = indexInGLBuffer[1];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
        bufferSize = normalBuffer.capacity() * 4;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, normalBuffer, GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

        index = indexInGLBuffer[2];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
        bufferSize = texturesBuffer.capacity() * 4;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, texturesBuffer, GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

        index = indexInGLBuffer[3];
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, index);
        bufferSize = indexesBuffer.capacity() * 2;
        gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferSize, indexesBuffer, GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        regenGL11Buffer = false;
    }

    /**
     * Deletes every registered buffer set and empties the list. Instances keep their arrays but
     * get new ones on their next regenGL11Buffers.
     */
    public static void clear(GL11 gl11) {
        for (int[] buffer : VBOBuffers) {
            if (buffer != null) {
                gl11.glDeleteBuffers(4, buffer, 0);
            }
        }
        VBOBuffers.clear();
    }

    /**
     * Re-uploads the buffers of every text area that LetterMeshManager returns.
     */
    public static void reset(GL11 gl11) {
        ArrayList<GenaTextarea> words = LetterMeshManager.getWords();
        for (GenaTextarea textArea : words) {
            textArea.regenGL11Buffers(gl11);
        }
    }
}
