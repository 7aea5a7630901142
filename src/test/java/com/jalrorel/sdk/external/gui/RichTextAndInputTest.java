package com.jalrorel.sdk.external.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * RichText's line breaking with a fixed-width renderer, and key and pointer input through
 * GUIController as HCLib hands them on.
 */
public class RichTextAndInputTest {

	/** Every character 10 pixels wide, lines 10 pixels high. */
	private static TextRenderer monospace() {
		// Only the two metrics the tests read are overridden, so sizes here are whole multiples of
		// 10.
		return new TextRenderer((BitmapFont) null) {
			public int getHeight() {
				return 10;
			}

			public int measureWidth(String s) {
				return 10 * s.length();
			}
		};
	}

	@Test
	public void richTextBreaksBetweenWordsThatDoNotFit() {
		RichText text = new RichText();
		text.setDefaultFont(monospace());
		text.setSource("aaa bbb ccc");
		// "aaa bbb" takes 70 of 75; "ccc" goes to the second line
		assertEquals(20, text.getHeight(75));
		// The width is the widest line: "aaa bbb" gives 70. With room for everything, all 11
		// characters give 110.
		assertEquals(70, text.getWidth(75));
		assertEquals(10, text.getHeight(1000));
		assertEquals(110, text.getWidth(1000));

		// a word wider than the line still takes a line of its own
		text.setSource("abcdefghij k");
		assertEquals(20, text.getHeight(50));
		// The lone long word gives 100 even though only 50 was offered, so the width is not
		// clamped to the limit.
		assertEquals(100, text.getWidth(50));

		// <br> breaks the line; a break at the very end adds no empty line
		text.setSource("a<br>b<br>");
		assertEquals(20, text.getHeight(1000));

		// a font flag with no value, before an attribute that has one
		text.setSource("<font bold color=ff0000>ab</font>");
		// Only "ab" is measured (2 x 10); the tags add no width.
		assertEquals(20, text.getWidth(1000));
	}

	@Test
	public void backKeyReachesTheToolkitOnlyWhileTheGuiIsShowing() {
		GUIController gui = new GUIController();
		// flushes the key replay queue once
		gui.onUpdate();
		assertFalse(gui.isActive());
		// While the GUI is not active, neither event is taken, so both stay with the host.
		assertFalse(gui.onKeyEvent(0, 7));
		assertFalse(gui.onPointerEvent(0, 5, 5));

		gui.setAppOnBackground(true);
		assertTrue(gui.isActive());
		assertTrue(gui.onKeyEvent(0, 7));
		assertTrue(gui.onPointerEvent(0, 5, 5));
		// Reset so the check after onUpdate can only pass if the queued key was delivered on that
		// update.
		KeyState.lastKeyCode = -1;
		gui.onUpdate();
		assertEquals(7, KeyState.lastKeyCode);
		// A second event type for the same key is taken too, and 7 stays the last key code.
		assertTrue(gui.onKeyEvent(1, 7));
		gui.onUpdate();
		assertEquals(7, KeyState.lastKeyCode);
		gui.setAppOnBackground(false);
		assertFalse(gui.isActive());
	}
}
