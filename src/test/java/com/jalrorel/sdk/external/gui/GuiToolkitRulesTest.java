/*
 * Tests toolkit rules that run without resource files. Each test builds the objects directly,
 * drives them through public calls, and asserts on what comes back. Pools and the screen manager
 * are shared static state, so tests that use them clear or update them first. The sprite test
 * reaches a private static method through reflection.
 */
package com.jalrorel.sdk.external.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The toolkit's own rules that need none of its resource files.
 */
public class GuiToolkitRulesTest {

	@Test
	public void poolsHandBackReleasedObjectsResetAndOnlyOnce() {
		// The pool is static and shared by every test, so it is cleared first so that objects left
		// by other tests are not handed out.
		Size.getPool().clear();
		Size s = Size.getPool().obtain();
		s.set(3, 4);
		Size.getPool().release(s);
		// Releasing twice checks that the pool stores s only once.
		Size.getPool().release(s);
		Size again = Size.getPool().obtain();
		assertSame(s, again);
		// A sum of zero shows that set(3, 4) was undone before the object came back.
		assertEquals(0, again.width + again.height);
		// the double release put it in once, so the next one is new
		assertNotSame(s, Size.getPool().obtain());

		Rect2.getPool().clear();
		Rect2 r = Rect2.getPool().obtain();
		r.setBounds(1, 2, 3, 4);
		Rect2.getPool().release(r);
		assertSame(r, Rect2.getPool().obtain());
		// A zero sum shows that both the position and the size were reset.
		assertEquals(0, r.position.x + r.position.y + r.size.width + r.size.height);

		Point2.getPool().clear();
		Point2 a = Point2.getPool().obtain();
		Point2 b = Point2.getPool().obtain();
		a.setPosition(5, 6);
		// a goes in first and b second, so b is on top.
		Point2.getPool().release(a);
		Point2.getPool().release(b);
		// last in, first out
		assertSame(b, Point2.getPool().obtain());
		Point2 c = Point2.getPool().obtain();
		assertSame(a, c);
		assertEquals(0, c.x + c.y);
	}

	@Test
	public void registryKeysByRunningCountAndRefusesTakenKeys() {
		// An empty anonymous subclass is enough, because only the inherited methods are used.
		Registry reg = new Registry() {};
		Object first = new Object();
		Object second = new Object();
		// With no key given, add returns the count 0 and stores the object under "0", as the get
		// below shows.
		assertEquals(0, reg.add(first));
		assertEquals(1, reg.add("/font", second));
		assertSame(first, reg.get("0"));
		assertSame(second, reg.get("/font"));
		assertNull(reg.get("/none"));
		// The three adds returned 0, 1 and 2, so the counter stands at 3.
		reg.add("3", new Object());
		try {
			// every add counts, so the next generated key is "3", which is taken
			reg.add(new Object());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void eventQueuesKeepOrderAndDropAllOnOverflow() {
		EventQueue keys = new EventQueue();
		// The arguments are the type, the key code and a time.
		keys.push(0, 7, 1L);
		keys.push(1, 7, 2L);
		EventQueue.PendingEvent e = keys.poll();
		assertEquals(0, e.type);
		assertEquals(7, e.keyCode);
		assertEquals(1, keys.poll().type);
		assertNull(keys.poll());
		// Pushing 101 events, for i from 0 to 100, overflows the queue. After that, poll returns
		// null, so the overflow drops every event and not just the newest.
		for (int i = 0; i <= 100; i++) {
			keys.push(0, i, i);
		}
		assertNull(keys.poll());

		EventQueue2 pointer = new EventQueue2();
		pointer.push(0, 10, 20, 1L);
		pointer.push(2, 11, 21, 2L);
		EventQueue2.QueuedEvent q = pointer.poll();
		assertEquals(0, q.type);
		assertEquals(20, q.y);
		assertEquals(11, pointer.poll().x);
		// 300 events still fit, since the oldest one, with x = 0, comes out first.
		for (int i = 0; i < 300; i++) {
			pointer.push(2, i, i, i);
		}
		assertEquals(0, pointer.poll().x);
		// The queue is cleared so that the 301 pushes below start from empty and overflow.
		pointer.clear();
		for (int i = 0; i <= 300; i++) {
			pointer.push(2, i, i, i);
		}
		assertNull(pointer.poll());
	}

	@Test
	public void matrix3AppliesTheSecondMatrixAfterTheFirst() {
		// Points are row vectors multiplied on the left, so the translation applies before the
		// rotation.
		float[] m = Matrix3.multiplyNew(Matrix3.translation(10, 0), Matrix3.rotation((float) Math.toRadians(90)));
		// the point (1, 0, 1): first moved to (11, 0), then turned to (0, 11) on a y-down screen
		float[] p = Matrix3.multiplyNew(new float[] { 1, 0, 1 }, m);
		assertEquals(0f, p[0], 1e-4f);
		assertEquals(11f, p[1], 1e-4f);
		assertEquals(1f, p[2], 1e-4f);
		// Scaling (2, 3) by (2, -1) gives (4, -3) exactly, so the tolerance is zero.
		float[] s = Matrix3.multiplyNew(new float[] { 2, 3, 1 }, Matrix3.scale(2, -1));
		assertEquals(4f, s[0], 0f);
		assertEquals(-3f, s[1], 0f);
	}

	@Test
	public void placementFrameCodeIsTheSpriteTransformItDrawsWith() throws Exception {
		// The method is static, so invoke gets a null receiver below.
		Method toIndex = SpriteSheet.class.getDeclaredMethod("transformToIndex", float[].class);
		toIndex.setAccessible(true);
		ImageInfo img = new ImageInfo();
		img.width = 8;
		img.height = 4;
		// codes 1..7 are the MIDP Sprite TRANS_* values; 0 (none) is drawn without the table
		for (int code = 1; code < 8; code++) {
			Scene.Placement plc = new Scene.Placement();
			plc.spriteTransform = code;
			// With unit scale, the transform carries only the sprite's turn or mirror.
			plc.scaleX = 1;
			plc.scaleY = 1;
			// The matrix built for a placement must map back to the same code.
			float[] t = Scene.computeTransform(plc, img);
			assertEquals("frame " + code, code, ((Integer) toIndex.invoke(null, (Object) t)).intValue());
		}
	}

	@Test
	public void spriteStyleScoreCountsMatchedBits() {
		// 0x01010100 has three set bits. Integer.MAX_VALUE has 31.
		assertEquals(3, LayoutBox.bitCount(0x01010100));
		assertEquals(31, LayoutBox.bitCount(Integer.MAX_VALUE));
	}

	@Test
	public void focusingAChildLeavesThePaddedFrameAsItWas() {
		Widget parent = new Widget();
		parent.setBounds(new Rect2(0, 0, 100, 60));
		parent.setPadding(new Size(5, 5));
		Widget child = parent.addChild(new Widget());
		child.setBounds(new Rect2(10, 10, 20, 20));
		// Focusing the same child twice checks that a repeat leaves the frame unchanged.
		parent.setFocus(child);
		parent.setFocus(child);
		Rect2 frame = parent.getFrame();
		// The frame is compared as one string, so a failure shows all four numbers.
		assertEquals("0 0 100 60", frame.position.x + " " + frame.position.y + " " + frame.size.width + " " + frame.size.height);
	}

	@Test
	public void aScrollThumbAsTallAsItsTrackOverContentThatFitsStaysAtTheTop() {
		Widget track = new Widget();
		track.setBounds(new Rect2(0, 0, 10, 40));
		Widget thumb = track.addChild(new Widget());
		// The thumb fills its 40-high track, and the list's one 40-high child fits the list
		// exactly, so there is nothing to scroll.
		thumb.setBounds(new Rect2(0, 0, 10, 40));
		Widget list = new Widget();
		list.setBounds(new Rect2(0, 0, 100, 40));
		list.addChild(new Widget()).setBounds(new Rect2(0, 0, 100, 40));
		// the list scrolled, then the thumb dragged
		new GuiSpot(25, 0, thumb, null).dispatch(list, 0, null, null);
		Widget.Span drag = new Widget.Span();
		drag.to.setPosition(5, 30);
		new GuiSpot(29, 0, thumb, null).dispatch(list, 17, drag, null);
		// The singleton screen manager is updated once before the positions are read.
		ScreenManager.getInstance().update();
		Point2 at = new Point2();
		thumb.getPosition(at);
		// With content that fits, neither the thumb nor the list moves from y = 0.
		assertEquals(0, at.y);
		assertEquals(0, list.getScrollPos().y);
	}

	@Test
	public void aLinearLayoutPlacesAnEmptySpacerLikeAnyItem() {
		AbstractLayout.LinearLayout2 row = new AbstractLayout.LinearLayout2(-1);
		// A 0 by 0 size goes in before the button.
		row.addSized(new Size(), 0, 0);
		Widget button = new Widget();
		button.setMinSize(new Size(30, 20));
		row.addComponent(button, 0, 0);
		row.markDirty();
		row.refreshLayout();
		Rect2 item = new Rect2();
		((Widget) row.getChildren(0).elementAt(1)).copyBoundsTo(item);
		// the spacer takes the first cell, as wide as the widget's
		assertEquals(30, item.position.x);
		assertEquals(30, item.size.width);
	}

	@Test
	public void stringFilesReadPastBlankAndBadLinesAndTakeHighBytesAsTheyAre() {
		StringManager strings = new StringManager();
		strings.setSeparator(':');
		// The blank line and "bad:" with its empty value are passed over, and "b" is still read.
		strings.parseStream("t.txt", new ByteArrayInputStream("a: 1\n\nbad:\nb: 2\n".getBytes()), 2, true, false);
		assertEquals("2", strings.getTable().get("b"));
		strings = new StringManager();
		// Without setSeparator, '=' splits the line. The leading CR LF is an empty line, and byte
		// 0xE9 becomes the char U+00E9.
		strings.parseStream("t.txt", new ByteArrayInputStream(new byte[] {'\r', '\n', 'k', '=', (byte) 0xE9, '\n'}), 0, true, false);
		assertEquals("\u00e9", strings.getTable().get("k"));
	}
}
