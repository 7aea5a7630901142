/*
 * Feeds Android KeyEvents to a MidletViewCanvas while a recording MIDP Canvas is current on the
 * Display. Each event should reach the canvas as a press, repeat or release with its game action.
 * dispatchKeyEvent should report true for a mapped key and false for one with no canvas code. The
 * Display is static, so tearDown clears the current screen after each test.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.MidpTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(MidpTestRunner.class)
public class CanvasKeyTest {

	/** Records the game action of every key it is given. */
	private static final class KeyCanvas extends Canvas {
		/**
		 * Holds one entry per key callback, in order of arrival, so the test can check both the
		 * mapping and the sequence.
		 */
		final List<String> keys = new ArrayList<String>();

		@Override
		protected void paint(Graphics g) {
		}

		@Override
		protected void keyPressed(int keyCode) {
			keys.add("down " + getGameAction(keyCode));
		}

		@Override
		protected void keyRepeated(int keyCode) {
			keys.add("repeat " + getGameAction(keyCode));
		}

		@Override
		protected void keyReleased(int keyCode) {
			keys.add("up " + getGameAction(keyCode));
		}
	}

	@After
	public void tearDown() {
		// Without this the static Display would keep the canvas as current into the next test.
		Display.getDisplay(null).setCurrent(null);
	}

	@Test
	public void viewKeysReachTheCurrentCanvasAsGameActions() {
		final MidletView view = new MidletViewCanvas(RuntimeEnvironment.getApplication());
		final KeyCanvas canvas = new KeyCanvas();
		Display.getDisplay(null).setCurrent(canvas);
		// The view hands keys to the current canvas, so the canvas must be shown before any event
		// is sent.
		assertTrue(canvas.isShown());

		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		// The same down action with a repeat count of 1 must arrive as keyRepeated, not as a
		// second keyPressed.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1)));
		// A release with no matching press is still delivered; the centre key maps to FIRE.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
		// The digit 8 maps to the DOWN game action.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8)));
		// a key with no canvas code is not taken
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		assertEquals("[down " + Canvas.LEFT + ", repeat " + Canvas.LEFT + ", up " + Canvas.FIRE + ", down " + Canvas.DOWN + "]",
				canvas.keys.toString());
		// a key code with no game action
		assertEquals(0, canvas.getGameAction(Canvas.KEY_STAR));
	}
}
