package javax.microedition.lcdui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

import javax.microedition.midlet.MidletAppConfig;

/**
 * A MIDP font over an Android text paint (a). The sizes are scaled text sizes, moved by the
 * config's DEFAULT_FONT_SIZE_ADD (all sizes) and FONT_SIZE_DIFF (the step between sizes).
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	/** The text paint; GraphicsCanvas sets its colour and alignment before each draw. */
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font(int face, int style, int size) {
		// Any face other than MONOSPACE or PROPORTIONAL, FACE_SYSTEM included, gets the default
		// typeface.
		final Typeface family = face == FACE_MONOSPACE ? Typeface.MONOSPACE : (face == FACE_PROPORTIONAL ? Typeface.SANS_SERIF : Typeface.DEFAULT);
		// Typeface.BOLD (1) and ITALIC (2) equal STYLE_BOLD and STYLE_ITALIC, so the masked bits
		// pass straight through. Underline is set on the paint instead.
		paint.setTypeface(Typeface.create(family, style & (STYLE_BOLD | STYLE_ITALIC)));
		paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
		// Any size other than SMALL or LARGE counts as MEDIUM.
		final int step = size == SIZE_SMALL ? -1 : (size == SIZE_LARGE ? 1 : 0);
		// With both config values 0 this gives small 14, medium 16 and large 18 sp. With
		// FONT_SIZE_DIFF 1 it gives small 13 and large 19.
		final float sp = 16 + step * (2 + MidletAppConfig.FONT_SIZE_DIFF) + MidletAppConfig.DEFAULT_FONT_SIZE_ADD;
		// scaledDensity turns sp into pixels, including the user's font scale: at 2.0, 16 sp is 32
		// px.
		paint.setTextSize(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Each call makes a new Font; fonts are not cached.
	 */
	public static Font getFont(int face, int style, int size) {
		return new Font(face, style, size);
	}

	/** The line height: ascent plus descent, in pixels. */
	public int getHeight() {
		final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	public int stringWidth(String str) {
		// Rounded up so the width covers all of the text: 10.2 px gives 11.
		return (int) Math.ceil(paint.measureText(str));
	}
}
