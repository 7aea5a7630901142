package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Graphics for GL: it draws into a screen-sized bitmap layer (as GraphicsImageOGL, which marks the
 * layer changed), and at the end of the frame the layer goes to a texture that is drawn over the
 * whole screen. Two modes: MidletViewOGL's own EGL surface (init, beginPaint/endPaint, destroy),
 * and an overlay on a GL frame someone else draws (setScreenSize_LIB, beginGLFrame_ /
 * endGLFrame_NoMIDPLayerMode). One GraphicsOGL is made per view or library; the last one made
 * is the one the frames set up.
 */
public class GraphicsOGL extends GraphicsImageOGL {
	/** Set when the surface changed; the MIDP render thread then makes GL anew. */
	public static volatile boolean bNeedReinitGL = false;
	/** The overlay mode draws only while this is set. */
	public static volatile boolean bStateReady = false;

	/**
	 * Starts at 1 x 1 until setSize sizes it.
	 */
	private static TextureImage layer = new TextureImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
	/**
	 * startLayer sets up only this instance, so GraphicsOGL objects made earlier stop being
	 * prepared for new frames.
	 */
	private static GraphicsOGL current = null;
	private static GL11 gl = null;
	/** The layer's (canvas) size and the size of the GL viewport it is stretched over. */
	private static int width = 1, height = 1, viewWidth = 1, viewHeight = 1;
	/** Whether the overlay saves the frame's GL state first and puts it back after. */
	private static boolean bInitFrame = true;
	private static final GLState glState = new GLState();
	private static final FloatBuffer vertices = floats(8), texCoords = floats(8);
	private static EGL10 egl = null;
	private static EGLDisplay eglDisplay = null;
	private static EGLContext eglContext = null;
	private static EGLSurface eglSurface = null;

	public GraphicsOGL() {
		// The new object draws on the layer as it is now. After a later setSize, only current is
		// moved to the new layer.
		super(layer);
		current = this;
	}

	private static FloatBuffer floats(int n) {
		// GL reads client arrays from direct buffers in native byte order. 8 floats hold 4 corners
		// as x, y pairs.
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Sizes the layer to w x h (its bitmap rounded up to powers of two, as GL ES 1 textures
	 * need) and the viewport to viewW x viewH.
	 */
	private static synchronized void setSize(int w, int h, int viewW, int viewH) {
		width = Math.max(w, 1);
		height = Math.max(h, 1);
		viewWidth = viewW;
		viewHeight = viewH;
		// Rounds up to a power of two. Width 240 gives highestOneBit(479) = 256, and width 256
		// stays 256 (511 gives 256).
		final int tw = Integer.highestOneBit(width * 2 - 1), th = Integer.highestOneBit(height * 2 - 1);
		// The bitmap is made anew only when the rounded size changes, so a resize within the same
		// power of two keeps what was painted.
		if (layer.getWidth() != tw || layer.getHeight() != th) {
			layer = new TextureImage(Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888));
		}
		// Corners in canvas pixels in triangle-strip order: top-left, top-right, bottom-left,
		// bottom-right.
		vertices.put(new float[] { 0, 0, width, 0, 0, height, width, height }).rewind();
		// Only the used part of the texture is sampled: 240 x 320 in a 256 x 512 bitmap gives u
		// 0.9375 and v 0.625.
		final float u = width / (float) tw, v = height / (float) th;
		texCoords.put(new float[] { 0, 0, u, 0, 0, v, u, v }).rewind();
	}

	/** Sets the overlay's screen size; initFrame: save and restore the frame's GL state. */
	public static void setScreenSize_LIB(int w, int h, boolean initFrame) {
		bInitFrame = initFrame;
		setSize(w, h, w, h);
	}

	/** Makes an EGL context on the holder's surface for a w x h canvas (MIDP mode). */
	public static void init(SurfaceHolder holder, int w, int h) {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The EGL version numbers written here are not kept.
		egl.eglInitialize(eglDisplay, new int[2]);
		final EGLConfig[] configs = new EGLConfig[1];
		// The attribute list holds only the terminating EGL_NONE, so EGL's defaults choose the
		// configs; the first one is used.
		egl.eglChooseConfig(eglDisplay, new int[] { EGL10.EGL_NONE }, configs, 1, new int[1]);
		eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, null);
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, configs[0], holder, null);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		gl = (GL11) eglContext.getGL();
		// The viewport is the surface's full size, and the w x h layer is stretched over it.
		final Rect frame = holder.getSurfaceFrame();
		setSize(w, h, frame.width(), frame.height());
		// A new context holds no texture. tex 0 marks it as not yet made, as onStart does.
		layer.tex = 0;
	}

	/** Releases the EGL context and surface that init made. */
	public static void destroy() {
		if (egl != null) {
			// The context is released from this thread before the surface and the context are
			// destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
			egl.eglTerminate(eglDisplay);
			// Cleared so that a second destroy skips the EGL calls.
			egl = null;
		}
		gl = null;
		layer.tex = 0;
	}

	/** Starts a MIDP frame: the layer keeps what was painted before, as a canvas does. */
	public static void beginPaint() {
		// Cleared to opaque black, so the transparent parts of the layer show black.
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
		startLayer();
	}

	/** Draws the layer and shows the frame. */
	public static void endPaint() {
		drawLayer();
		// Reset every frame, so changed reports only what was painted since the last frame.
		layer.changed = false;
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	/**
	 * Starts an overlay frame on gl11: the layer is cleared of the last frame's drawing.
	 *
	 * @return false while the overlay is not ready; then draw nothing and do not end the frame
	 */
	public static boolean beginGLFrame_NoMIDPLayerMode(GL11 gl11) {
		// Also false when no GraphicsOGL has been made yet, because startLayer needs current.
		if (!bStateReady || current == null) {
			return false;
		}
		// The frame's GL replaces the one held; drawLayer and getGL use it from now on.
		gl = gl11;
		if (bInitFrame) {
			// Saved before anything here changes the state; endGLFrame_NoMIDPLayerMode loads it
			// back.
			glState.save(gl);
		}
		if (layer.changed) {
			// Erased only when the last frame painted something. eraseColor(0) leaves the layer
			// fully transparent.
			layer.bitmap.eraseColor(0);
			layer.changed = false;
		}
		startLayer();
		return true;
	}

	/** Draws the layer over the frame if something was painted on it. */
	public static void endGLFrame_NoMIDPLayerMode() {
		if (layer.changed) {
			drawLayer();
		}
		if (bInitFrame) {
			glState.load(gl);
		}
	}

	/** The GL context has gone: the texture is made anew with the next frame. */
	public static void onStart() {
		layer.tex = 0;
		bStateReady = true;
	}

	public static void onStop() {
		bStateReady = false;
	}

	/** Points the current GraphicsOGL at the layer, with no translation and the layer's clip. */
	private static synchronized void startLayer() {
		// Synchronized with setSize, so the layer, width and height are read as one set.
		final GraphicsOGL g = current;
		g.target = layer;
		// A new android Canvas each frame, so no clip or matrix carries over from the last frame.
		g.canvas = new android.graphics.Canvas(layer.bitmap);
		// Clipped to the canvas size, not the bitmap's power-of-two size, so nothing is painted in
		// the padding that texCoords leave out.
		g.canvas.clipRect(0, 0, width, height);
		g.translateX = 0;
		g.translateY = 0;
		clipNeedsSave = true;
	}

	/** Draws the layer's texture over the viewport, y pointing down. */
	private static synchronized void drawLayer() {
		gl.glViewport(0, 0, viewWidth, viewHeight);
		gl.glMatrixMode(GL11.GL_PROJECTION);
		// Both matrices are pushed here and popped at the end, so the frame's own transforms
		// survive.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Top is 0 and bottom is height, so canvas y runs down the screen and coordinates stay in
		// layer pixels whatever the viewport size.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL11.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// These switches are not undone here; in overlay mode glState.load puts them back when
		// bInitFrame is set.
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glDisable(GL11.GL_CULL_FACE);
		gl.glDisable(GL11.GL_SCISSOR_TEST);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnable(GL11.GL_BLEND);
		// The source is not multiplied by alpha again, which suits premultiplied pixels. A fully
		// transparent texel leaves the frame as it was.
		gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// REPLACE takes the texel as it is and ignores the current GL colour.
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		layer.bind(gl);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL11.GL_MODELVIEW);
	}

	/** The GL the current frame draws with. */
	public GL11 getGL() {
		// null before init or the first overlay frame, and after destroy.
		return gl;
	}
}
