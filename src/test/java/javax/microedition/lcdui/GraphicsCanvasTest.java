/*
 * Each test builds a fresh RecordingCanvas and GraphicsCanvas and sets the static clipNeedsSave,
 * then makes MIDP drawing calls. The recorded Android calls are compared as one string. ops()
 * clears the record as it reads it, so every assertion covers only the calls made since the one
 * before.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.MidpTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * What GraphicsCanvas asks an Android canvas to draw (the canvas records the calls, so this holds
 * whatever graphics Robolectric runs with).
 */
@RunWith(MidpTestRunner.class)
public class GraphicsCanvasTest {

	/** Records the canvas calls GraphicsCanvas makes. */
	private static final class RecordingCanvas extends android.graphics.Canvas {
		/**
		 * One entry per recorded call; only the overridden calls appear, with their arguments
		 * reduced to what the tests compare.
		 */
		final List<String> ops = new ArrayList<String>();

		@Override
		public int save() {
			ops.add("save");
			// The value returned here is not used by the recorder.
			return 1;
		}

		@Override
		public void restore() {
			ops.add("restore");
		}

		@Override
		public boolean clipRect(int left, int top, int right, int bottom) {
			ops.add("clip " + left + "," + top + "," + right + "," + bottom);
			return true;
		}

		@Override
		public boolean clipRect(float left, float top, float right, float bottom) {
			// The float clip is forwarded to the int form so both overloads are recorded the same
			// way.
			return clipRect((int) left, (int) top, (int) right, (int) bottom);
		}

		@Override
		public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint p) {
			ops.add("arc " + (int) startAngle + "," + (int) sweepAngle + (useCenter ? " wedge" : " chord"));
		}

		@Override
		public void translate(float dx, float dy) {
			ops.add("translate " + (int) dx + "," + (int) dy);
		}

		@Override
		public void drawRect(Rect r, Paint p) {
			// The colour is logged in hex with its alpha, so a colour set without alpha shows
			// whether it was made opaque.
			ops.add("rect " + r.left + "," + r.top + "," + r.right + "," + r.bottom + " " + p.getStyle() + " " + Integer.toHexString(p.getColor()));
		}

		@Override
		public void drawBitmap(Bitmap b, float x, float y, Paint p) {
			ops.add("bitmap " + (int) x + "," + (int) y);
		}

		@Override
		public void drawText(String s, float x, float y, Paint p) {
			// y stays a float so the baseline the test expects can be compared exactly.
			ops.add("text " + s + " " + (int) x + "," + y + " " + p.getTextAlign() + " " + Integer.toHexString(p.getColor()));
		}
	}

	private RecordingCanvas canvas;
	private GraphicsCanvas g;

	@Before
	public void setUp() {
		canvas = new RecordingCanvas();
		g = new GraphicsCanvas(canvas);
		// Static, so it is set again for every test; with it on, setClip goes through the save and
		// restore steps the clip tests expect.
		GraphicsCanvas.clipNeedsSave = true;
	}

	private String ops() {
		final String s = canvas.ops.toString();
		canvas.ops.clear();
		return s;
	}

	@Test
	public void drawsInTheColourAtTheTranslatedOrigin() {
		g.setColor(0xFF0000);
		g.translate(5, 5);
		g.translate(1, 0);
		g.fillRect(0, 0, 2, 2);
		g.drawRect(0, 0, 10, 10);

		// 0xFF0000 comes back from getColor without alpha but reaches the paint as ffff0000, and
		// the two translations add up to 6,5.
		assertEquals(0xFF0000, g.getColor());
		assertEquals(6, g.translateX);
		assertEquals(5, g.translateY);
		// an outline of 10 covers pixels 0 to 9, a fill of 2 pixels 0 and 1
		assertEquals("[translate 5,5, translate 1,0, rect 0,0,2,2 FILL ffff0000, rect 0,0,9,9 STROKE ffff0000]", ops());
	}

	@Test
	public void setClipReplacesTheClipAndClipRectNarrowsIt() {
		g.setClip(0, 0, 3, 3);
		// the first clip saves once more, so each setClip can go back to the clip before it
		assertEquals("[save, restore, save, clip 0,0,3,3]", ops());

		// The width gives right = 1 + 10 = 11, while the height of -5 leaves bottom at top, giving
		// 1.
		g.clipRect(1, 1, 10, -5);
		assertEquals("[clip 1,1,11,1]", ops());

		// Restoring first drops both the earlier clip and the clipRect narrowing before the new
		// clip is applied.
		g.setClip(20, 20, 5, 5);
		assertEquals("[restore, save, clip 20,20,25,25]", ops());
	}

	@Test
	public void drawImageAnchorsOnCentreOrCorner() {
		final Image img = Image.createRGBImage(new int[8], 4, 2, true);

		// Traced for the 4x2 image: centred on (10, 10) its corner is 10 - 2, 10 - 1 = (8, 9);
		// anchored bottom right at (30, 30) it is (26, 28).
		g.drawImage(img, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(img, 30, 30, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawImage(img, 30, 30, Graphics.LEFT | Graphics.TOP);

		assertEquals("[bitmap 8,9, bitmap 26,28, bitmap 30,30]", ops());
	}

	@Test
	public void aTurnedRegionAnchorsOnItsTurnedSizeAndAFilledArcIsAWedge() {
		final Image img = Image.createRGBImage(new int[8], 4, 2, true);

		g.drawRegion(img, 0, 0, 4, 2, 5, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
		// A filled arc is drawn with its centre, so it comes out as a wedge.
		g.fillArc(0, 0, 10, 10, 0, 90);

		// turned a quarter, the 4x2 region is 2 wide and 4 high around (10, 10)
		assertEquals("[save, clip 9,8,11,12, restore, arc 0,90 wedge]", ops());
	}

	@Test
	public void drawStringAlignsAndMovesTheBaseline() {
		// The expected baselines come from this font's own paint metrics.
		final Font f = g.getFont();
		g.setColor(0x00FF00);

		g.drawString("Hg", 100, 50, Graphics.TOP | Graphics.LEFT);
		g.drawString("Hg", 100, 50, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("Hg", 100, 50, Graphics.BASELINE | Graphics.HCENTER);

		// A top anchor moves the baseline down by the ascent, which Android gives as a negative
		// number. A bottom anchor moves it up by the descent. The values are cut to whole pixels
		// before being drawn.
		assertEquals("[text Hg 100," + (float) (int) (50 - f.paint.ascent()) + " LEFT ff00ff00, "
				+ "text Hg 100," + (float) (int) (50 - f.paint.descent()) + " RIGHT ff00ff00, "
				+ "text Hg 100,50.0 CENTER ff00ff00]", ops());
	}
}
