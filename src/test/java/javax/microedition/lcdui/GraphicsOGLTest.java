/*
 * Checks GraphicsOGL's overlay mode, in which MIDP drawing is painted into a layer that
 * endGLFrame_NoMIDPLayerMode draws over the GL frame. GLStub logs every GL call, and the tests
 * read each frame's work from that log. beginGLFrame_NoMIDPLayerMode returns false until
 * bStateReady is set or onStart has run, and returns false again after onStop.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.stubs.GLStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.MidpTestRunner;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL11;

@RunWith(MidpTestRunner.class)
public class GraphicsOGLTest {

	@After
	public void tearDown() {
		// The first test sets this static flag, so it is cleared after each test; otherwise a
		// later test that expects begin to fail would find it still set.
		GraphicsOGL.bStateReady = false;
	}

	@Test
	public void overlayFrameUploadsThePaintedLayerAndDrawsItOverTheScreen() {
		GraphicsOGL.setScreenSize_LIB(100, 50, true);
		final GraphicsOGL g = new GraphicsOGL();
		final GLStub stub = GLStub.create();

		assertFalse(GraphicsOGL.beginGLFrame_NoMIDPLayerMode(stub.gl));
		GraphicsOGL.bStateReady = true;
		assertTrue(GraphicsOGL.beginGLFrame_NoMIDPLayerMode(stub.gl));
		g.fillRect(2, 3, 4, 4);
		GraphicsOGL.endGLFrame_NoMIDPLayerMode();

		// the frame's state is read first and put back last
		assertEquals("glGetIntegerv", stub.calls.get(0).name);
		assertEquals("glScissor", stub.calls.get(stub.calls.size() - 1).name);
		// A 100 x 50 screen gives left 0, right 100, bottom 50, top 0, so y grows downward as in
		// MIDP, with depth from -1 to 1.
		assertArrayEquals(new Object[] { 0f, 100f, 50f, 0f, -1f, 1f }, stub.calls("glOrthof").get(0).args);
		// the painted layer goes up as a 128 x 64 texture (powers of two), its pixels in one buffer
		assertTrue(g.target.changed);
		final Object[] tex = stub.calls("glTexImage2D").get(0).args;
		assertArrayEquals(new Object[] { GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 128, 64, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE },
				java.util.Arrays.copyOf(tex, 8));
		// Four bytes per RGBA pixel: 128 * 64 * 4 = 32768.
		assertEquals(128 * 64 * 4, ((ByteBuffer) tex[8]).capacity());
		assertArrayEquals(new Object[] { 2, GL11.GL_FLOAT, 0 }, java.util.Arrays.copyOf(stub.calls("glVertexPointer").get(0).args, 3));
		assertArrayEquals(new Object[] { GL11.GL_TRIANGLE_STRIP, 0, 4 }, stub.calls("glDrawArrays").get(0).args);

		// a frame the SDK paints nothing in draws no layer
		stub.calls.clear();
		// By the time begin returns, the changed flag left by the last frame is clear, so a frame
		// with no drawing uploads and draws nothing.
		assertTrue(GraphicsOGL.beginGLFrame_NoMIDPLayerMode(stub.gl));
		assertFalse(g.target.changed);
		GraphicsOGL.endGLFrame_NoMIDPLayerMode();
		assertTrue(stub.calls("glDrawArrays").isEmpty());
		assertTrue(stub.calls("glTexImage2D").isEmpty());
	}

	@Test
	public void overlayWithoutInitFrameLeavesTheFrameStateAlone() {
		// 64 x 64 is already a power of two on both sides; with false, the frame skips reading and
		// restoring GL state, as the check on glGetIntegerv below shows.
		GraphicsOGL.setScreenSize_LIB(64, 64, false);
		final GraphicsOGL g = new GraphicsOGL();
		final GLStub stub = GLStub.create();
		GraphicsOGL.onStart();

		assertTrue(GraphicsOGL.beginGLFrame_NoMIDPLayerMode(stub.gl));
		g.drawString("x", 1, 1, Graphics.TOP | Graphics.LEFT);
		GraphicsOGL.endGLFrame_NoMIDPLayerMode();
		assertTrue(stub.calls("glGetIntegerv").isEmpty());
		assertEquals(1, stub.calls("glDrawArrays").size());

		GraphicsOGL.onStop();
		assertFalse(GraphicsOGL.beginGLFrame_NoMIDPLayerMode(stub.gl));
	}
}
