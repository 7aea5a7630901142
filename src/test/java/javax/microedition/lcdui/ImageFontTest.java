/*
 * Checks how Image is built from encoded bytes, an asset and an ARGB array, and how Font takes its
 * height, widths, size and style from its Android Paint. Font sizes follow the static
 * MidletAppConfig values, and assets are read through AppCtrl.context, so tearDown puts these
 * statics back.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.jalrorel.sdk.android.AppCtrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.MidpTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MidletAppConfig;

@RunWith(MidpTestRunner.class)
public class ImageFontTest {

	@After
	public void tearDown() {
		AppCtrl.context = null;
		MidletAppConfig.FONT_SIZE_DIFF = 0;
		MidletAppConfig.DEFAULT_FONT_SIZE_ADD = 0;
	}

	@Test
	public void createImageDecodesBytesFromTheOffset() {
		final Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One extra byte comes before the PNG, so the decode works only if createImage starts at
		// offset 1 and reads data.length - 1 bytes.
		png.write(7);
		src.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] data = png.toByteArray();

		final Image img = Image.createImage(data, 1, data.length - 1);
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		assertEquals(Color.BLUE, img.bitmap.getPixel(2, 1));
	}

	@Test
	public void createImageReadsAnAssetAndFailsOnAMissingOne() throws IOException {
		// Assets are read through AppCtrl.context, so a set-up activity is put there first.
		AppCtrl.context = Robolectric.buildActivity(Activity.class).setup().get();

		final Image img = Image.createImage("/prov.png");
		assertTrue(img.getWidth() > 0 && img.getHeight() > 0);

		try {
			Image.createImage("/no_such.png");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void createRGBImageKeepsAlpha() {
		// The first pixel has alpha 0x00; with processAlpha true it must come back fully
		// transparent, not opaque.
		final int[] px = { 0x00FF0000, 0x80FF0000 };
		assertEquals(0, Color.alpha(Image.createRGBImage(px, 2, 1, true).bitmap.getPixel(0, 0)));
	}

	@Test
	public void fontMetricsFollowTheTextPaint() {
		final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		final Paint.FontMetricsInt fm = f.paint.getFontMetricsInt();
		// Android gives ascent as a negative offset above the baseline, so descent - ascent is the
		// full line height.
		assertEquals(fm.descent - fm.ascent, f.getHeight());
		assertEquals((int) Math.ceil(f.paint.measureText("Wide")), f.stringWidth("Wide"));
		assertTrue(f.stringWidth("Wide") > f.stringWidth("W"));
	}

	@Test
	public void sizesStepByTheConfigAndStylesSetThePaint() {
		final float medium = size(Font.SIZE_MEDIUM);
		final float step = medium - size(Font.SIZE_SMALL);
		assertTrue(step > 0);
		assertEquals(medium + step, size(Font.SIZE_LARGE), 0.01f);

		// FONT_SIZE_DIFF widens the step, DEFAULT_FONT_SIZE_ADD moves every size
		MidletAppConfig.FONT_SIZE_DIFF = 3;
		MidletAppConfig.DEFAULT_FONT_SIZE_ADD = 2;
		// step is two scale units, measured while both config values were still 0.
		final float scale = step / 2;
		assertEquals(medium + 2 * scale, size(Font.SIZE_MEDIUM), 0.01f);
		// With ADD = 2 and DIFF = 3, medium moves up by ADD units and large by ADD + the base step
		// of 2 + DIFF units. If step were 4 px (scale 2), medium would rise by 4 px, and large
		// would go from medium + 4 to medium + 14.
		assertEquals(medium + (2 + 2 + 3) * scale, size(Font.SIZE_LARGE), 0.01f);

		final Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		assertTrue(f.paint.isUnderlineText());
		assertEquals(Typeface.BOLD, f.paint.getTypeface().getStyle());
	}

	private static float size(int size) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size).paint.getTextSize();
	}
}
