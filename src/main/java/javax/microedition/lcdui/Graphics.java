package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * The MIDP drawing surface: holds the state every port shares (colour and style in the paint a,
 * the translation c/d, the font e); GraphicsCanvas and its subclasses do the drawing.
 */
public abstract class Graphics {
	/**
	 * An anchor is one horizontal (LEFT, HCENTER, RIGHT) ORed with one vertical (TOP, VCENTER,
	 * BOTTOM, BASELINE); TOP | LEFT is 20.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/** The paint every shape is drawn with; its colour is the current colour. */
	protected final Paint paint = new Paint();
	/** The translation of the origin. */
	protected int translateX = 0;
	protected int translateY = 0;
	/** The current font; drawString draws with its paint. */
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	protected Graphics() {
		// Android colours carry alpha in the top byte, so this is opaque black until setColor is
		// called.
		paint.setColor(0xFF000000);
	}

	/** Sets the colour as 0xRRGGBB, fully opaque. */
	public void setColor(int rgb) {
		// Any alpha in rgb is overwritten: 0x80FF0000 and 0xFF0000 both give opaque red.
		paint.setColor(0xFF000000 | rgb);
	}

	/** The current colour as 0xRRGGBB. */
	public int getColor() {
		// The alpha is masked off, so a colour set as 0x123456 reads back as 0x123456.
		return paint.getColor() & 0xFFFFFF;
	}

	public Font getFont() {
		return font;
	}

	/** A null font selects the default font. */
	public void setFont(Font font) {
		// Keeps font non-null here, which drawString depends on.
		this.font = font != null ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/** Moves the origin by x, y; the moves add up. */
	public void translate(int x, int y) {
		// The moves add up: translate(5, 0) twice puts the origin at x 10.
		translateX += x;
		translateY += y;
	}

	/**
	 * clipRect narrows the current clip; setClip replaces it.
	 */
	public abstract void clipRect(int x, int y, int width, int height);

	public abstract void setClip(int x, int y, int width, int height);

	public abstract int getClipX();

	public abstract int getClipY();

	public abstract int getClipWidth();

	public abstract int getClipHeight();

	public abstract void drawImage(Image img, int x, int y, int anchor);

	public abstract void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor);

	public abstract void drawRect(int x, int y, int width, int height);

	public abstract void fillRect(int x, int y, int width, int height);

	public abstract void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

	public abstract void drawString(String str, int x, int y, int anchor);
}
