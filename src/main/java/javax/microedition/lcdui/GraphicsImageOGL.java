/*
 * Draws into the bitmap of a TextureImage with the inherited canvas code, and each overridden
 * primitive sets target.changed after the drawing returns, so code that uses the texture can tell
 * that the bitmap has changed. If a call throws, for example drawImage with a null image, the flag
 * is not touched. drawChar and drawChars go through the overridden drawString, so they set the
 * flag too. drawRGB, fillRoundRect and fillTriangle are inherited unchanged and leave the flag as
 * it is.
 */
package javax.microedition.lcdui;

public class GraphicsImageOGL extends GraphicsCanvas {

	protected TextureImage target = null;

	/**
	 * Only a mutable bitmap can back an Android canvas, so any other bitmap is rejected before one
	 * is created.
	 */
	protected GraphicsImageOGL(TextureImage i) {
		if (i.bitmap.isMutable() == false) {
			throw new IllegalStateException("not mutable bmp");
		}
		target = i;
		canvas = new android.graphics.Canvas(target.bitmap);
	}

	public void drawArc(int mX, int mY, int mWidth, int mHeight, int startAngle, int arcAngle) {
		super.drawArc(mX, mY, mWidth, mHeight, startAngle, arcAngle);
		target.changed = true;
	}

	public void drawImage(Image img, int mX, int mY, int anchor) {
		super.drawImage(img, mX, mY, anchor);
		target.changed = true;
	}

	public void drawLine(int startX, int startY, int endX, int endY) {
		super.drawLine(startX, startY, endX, endY);
		target.changed = true;
	}

	public void drawRect(int mX, int mY, int mWidth, int mHeight) {
		super.drawRect(mX, mY, mWidth, mHeight);
		target.changed = true;
	}

	public void drawRegion(Image src, int x_src, int y_src, int width,
			int height, int transform, int x_dest, int y_dest, int anchor) {
		super.drawRegion(src, x_src, y_src, width, height, transform, x_dest,
				y_dest, anchor);
		target.changed = true;
	}

	public void drawRoundRect(int mX, int mY, int mWidth, int mHeight,
			int arcWidth, int arcHeight) {
		super.drawRoundRect(mX, mY, mWidth, mHeight, arcWidth, arcHeight);
		target.changed = true;
	}

	public void drawString(String str, int mX, int mY, int anchor) {
		super.drawString(str, mX, mY, anchor);
		target.changed = true;
	}

	public void fillArc(int mX, int mY, int mWidth, int mHeight,
			int startAngle, int arcAngle) {
		super.fillArc(mX, mY, mWidth, mHeight, startAngle, arcAngle);
		target.changed = true;
	}

	public void fillRect(int mX, int mY, int mWidth, int mHeight) {
		super.fillRect(mX, mY, mWidth, mHeight);
		target.changed = true;
	}

}
