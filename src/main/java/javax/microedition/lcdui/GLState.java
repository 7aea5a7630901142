/*
 * Saves a fixed set of OpenGL ES 1.1 state into fields with save(gl) and pushes the same values
 * back with load(gl), so drawing code can put GL back the way it found it. save reads the
 * viewport, matrix mode, blend factors, perspective hint, shade model, bound 2D texture, front
 * face, texture environment mode, filters, scissor box and the on/off flags of both capability
 * lists. load sends them back with the matching setters. A new instance holds zeros, so calling
 * load before any save sends those zero values to GL.
 */
package javax.microedition.lcdui;

import javax.microedition.khronos.opengles.GL11;

public class GLState {
    /**
     * Server-side capabilities switched with glEnable/glDisable; entry i pairs with
     * enableStates[i], and that array takes its length from this one, so adding a capability here
     * also sizes its flag.
     */
    private static final int[] ENABLE_CAPS = { GL11.GL_BLEND, GL11.GL_TEXTURE_2D, GL11.GL_DEPTH_TEST,
                                               GL11.GL_DITHER, GL11.GL_LIGHTING, GL11.GL_CULL_FACE,
                                               GL11.GL_SCISSOR_TEST };
    /**
     * Vertex array capabilities; save reads them with glIsEnabled and load sets them with
     * glEnableClientState/glDisableClientState, with entry i pairing with clientStates[i].
     */
    private static final int CLIENT_CAPS[] = {GL11.GL_COLOR_ARRAY, GL11.GL_NORMAL_ARRAY, GL11.GL_TEXTURE_COORD_ARRAY, GL11.GL_VERTEX_ARRAY};
    /**
     * These two arrays belong to each instance, so every snapshot keeps its own set of capability
     * flags; a save on one instance does not change what another instance will load.
     */
    private final boolean[] enableStates = new boolean[ENABLE_CAPS.length];
    private final boolean[] clientStates = new boolean[CLIENT_CAPS.length];
    /**
     * x, y, width, height in the order GL_VIEWPORT returns them; scissor below uses the same
     * layout for GL_SCISSOR_BOX.
     */
    private int[] viewport = new int[4];
    private int matrixMode = 0;
    private int blendSrc = 0, blendDst = 0;
    private int perspectiveHint = 0;
    private int shadeModel = 0;
    private int boundTexture = 0;
    private int frontFace = 0;
    private int texEnvMode = 0;
    private int texMinFilter = 0, texMagFilter = 0;
    private int[] scissor = new int[4];

    /**
     * Reused as the out buffer for every query, so save allocates nothing; four ints fit the
     * widest result, the viewport and scissor boxes.
     */
    final int[] scratchInts = new int[4];
    final float[] scratchFloats = new float[16];

    /**
     * Texture parameters act on whatever texture is bound, so the bind on the saved texture must
     * come before the two filter calls, or the filters would land on the texture bound at call
     * time.
     */
    public final void load(GL11 gl) {
        gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        gl.glMatrixMode(matrixMode);
        for (int capIndex = 0; capIndex < ENABLE_CAPS.length; capIndex++) {
            if (enableStates[capIndex])
                gl.glEnable(ENABLE_CAPS[capIndex]);
            else
                gl.glDisable(ENABLE_CAPS[capIndex]);
        }
        for (int capIndex = 0; capIndex < CLIENT_CAPS.length; capIndex++) {
            if (clientStates[capIndex])
            	gl.glEnableClientState(CLIENT_CAPS[capIndex]);
            else
            	gl.glDisableClientState(CLIENT_CAPS[capIndex]);
        }
        gl.glBlendFunc(blendSrc, blendDst);
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, perspectiveHint);
        gl.glShadeModel(shadeModel);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
        gl.glFrontFace(frontFace);
        // The mode is a GL enum stored as an int and passed through the float setter; the enum
        // values are small integers that a float holds exactly.
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, texEnvMode);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, texMinFilter);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, texMagFilter);
        gl.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
    }

    /**
     * Each query writes into scratchInts and the value is copied out at once; viewport and scissor
     * take all four entries, every other query only entry 0.
     */
    public final void save(GL11 gl) {
        gl.glGetIntegerv(GL11.GL_VIEWPORT, scratchInts, 0);
        System.arraycopy(scratchInts, 0, viewport, 0, viewport.length);
        gl.glGetIntegerv(GL11.GL_MATRIX_MODE, scratchInts, 0);
        matrixMode = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_BLEND_SRC, scratchInts, 0);
        blendSrc = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_BLEND_DST, scratchInts, 0);
        blendDst = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_PERSPECTIVE_CORRECTION_HINT, scratchInts, 0);
        perspectiveHint = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_SHADE_MODEL, scratchInts, 0);
        shadeModel = scratchInts[0];
        // The binding is read before the filters because glGetTexParameteriv reports on the
        // currently bound texture, so the saved filters belong to the saved texture.
        gl.glGetIntegerv(GL11.GL_TEXTURE_BINDING_2D, scratchInts, 0);
        boundTexture = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_FRONT_FACE, scratchInts, 0);
        frontFace = scratchInts[0];
        gl.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, scratchInts, 0);
        texEnvMode = scratchInts[0];
        gl.glGetTexParameteriv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, scratchInts, 0);
        texMinFilter = scratchInts[0];
        gl.glGetTexParameteriv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, scratchInts, 0);
        texMagFilter = scratchInts[0];
        gl.glGetIntegerv(GL11.GL_SCISSOR_BOX, scratchInts, 0);
        System.arraycopy(scratchInts, 0, scissor, 0, scissor.length);

        for (int capIndex = 0; capIndex < ENABLE_CAPS.length; capIndex++)
            enableStates[capIndex] = gl.glIsEnabled(ENABLE_CAPS[capIndex]);
        // glIsEnabled also reports the client array capabilities, so both loops use the same
        // query.
        for (int capIndex = 0; capIndex < CLIENT_CAPS.length; capIndex++)
        	clientStates[capIndex] = gl.glIsEnabled(CLIENT_CAPS[capIndex]);
    }
}
