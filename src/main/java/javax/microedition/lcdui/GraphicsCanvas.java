/*
 * Runs lcdui Graphics drawing calls on an android.graphics.Canvas held in canvas, using the paint
 * and font of the parent class. Outline shapes end one pixel short on the right and bottom edges,
 * while filled shapes cover the full width and height. Anchor flags move images and regions by
 * their size; text uses Paint alignment and the font's ascent and descent instead. Clipping
 * depends on the Canvas save/restore stack, with a static flag that records whether the base save
 * has been made. The rect, path and matrix fields are overwritten on every call, so that no
 * per-call objects are needed.
 */
package javax.microedition.lcdui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.midlet.MidletAppConfig;

public class GraphicsCanvas extends AndroidExtendedGraphics {
	/**
	 * Static, so it is shared by every instance: the first clipRect or setClip on any instance
	 * saves the canvas once and clears it, and the no-argument constructor sets it back to true
	 * for all of them.
	 */
	protected static boolean clipNeedsSave = true;
	/**
	 * Null after the no-argument constructor, so any drawing call made before a canvas is assigned
	 * throws NullPointerException.
	 */
	protected android.graphics.Canvas canvas = null;
	private final RectF rectF = new RectF(); // reusable
	private final Rect rect = new Rect(); // reusable
	private final Rect clipBounds = new Rect(); // reusable
	private final Path path = new Path(); // reusable
	private final Matrix matrix2 = new Matrix(); // reusable matrix
	private final Paint drawPaint = new Paint();

	public GraphicsCanvas() {
		canvas = null;
		clipNeedsSave = true;
	}

	public GraphicsCanvas(android.graphics.Canvas c) {
		canvas = c;
	}

	/**
	 * Intersects with the current clip; for example clipRect(10, 20, 30, 40) clips to left 10, top
	 * 20, right 40, bottom 60, and a negative size is clamped so the clip becomes empty.
	 */
	public void clipRect(int mX, int mY, int mWidth, int mHeight) {
		if (mWidth < 0) {
			mWidth = 0;
		}

		if (mHeight < 0) {
			mHeight = 0;
		}

		// The first clip pushes a save level so that a later setClip has a level to restore back
		// to.
		if (clipNeedsSave == true) {
			canvas.save();
			clipNeedsSave = false;
		}

		canvas.clipRect(mX, mY, mX + mWidth, mY + mHeight);
	}

	public void drawArc(int mX, int mY, int mWidth, int mHeight, int startAngle, int arcAngle)	{
		// A width or height of 1 is drawn as a line from (x, y) to (x+w, y+h); otherwise the oval
		// box ends one pixel short, so drawArc(0, 0, 10, 10, ...) uses an oval from 0,0 to 9,9.
		if (mWidth != 1 && mHeight != 1) {
			rectF.set(mX, mY, mX + mWidth - 1, mY + mHeight - 1);
			// The style is set on the shared paint before each primitive, because fills switch it
			// to FILL.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(rectF, startAngle, arcAngle, false, paint);
		} else {
			canvas.drawLine(mX, mY, mX + mWidth, mY + mHeight, paint);
		}
	}

	public void drawChar(char c, int mX, int mY, int anchor)
			throws IllegalArgumentException {

		drawString(new String(new char[] { c }), mX, mY, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int mX, int mY, int anchor) {
		drawString(new String(data, offset, length), mX, mY, anchor);
	}

	public void drawImage(Image img, int mX, int mY, int anchor) {
		if (img == null) {
			throw new NullPointerException("Image is null");
		}

		if (MidletAppConfig.ENABLE_OPENGL) {
		}

		// HCENTER shifts left by half the width (a 21-pixel image moves 10) and RIGHT by the full
		// width; HCENTER is tested first, so it wins if both are set, and the vertical flags work
		// the same way.
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			mX -= (img.getWidth() >> 1);
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			mX -= img.getWidth();
		}

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			mY -= (img.getHeight() >> 1);
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			mY -= img.getHeight();
		}

		// With a transform matrix, the anchored position is added after the transform through
		// postTranslate, so the transform acts about the image origin.
		Matrix mt = getTransformMatrix();
		if (mt == null) {
			canvas.drawBitmap(img.bitmap, mX, mY, paint);
		} else {
			mt.postTranslate(mX, mY);
			canvas.drawBitmap(img.bitmap, mt, paint);
		}
	}

	/**
	 * Identical endpoints are drawn as a single point.
	 */
	public void drawLine(int startX, int startY, int endX, int endY) {
		if (startX == endX && startY == endY)
			canvas.drawPoint(startX, startY, paint);
		else
			canvas.drawLine(startX, startY, endX, endY, paint);
	}

	/**
	 * processAlpha is passed as the hasAlpha flag, and the paint is null, so the current color
	 * does not tint the pixels.
	 */
	public void drawRGB(int[] rgb, int offset, int scanlength, int mX, int mY, int width, int height, boolean processAlpha) throws ArrayIndexOutOfBoundsException, NullPointerException {
		canvas.drawBitmap(rgb, offset, scanlength, mX, mY, width, height,
				processAlpha, null);
	}

	/**
	 * Outlines end one pixel short like drawArc: drawRect(0, 0, 10, 5) draws the rectangle from
	 * 0,0 to 9,4.
	 */
	public void drawRect(int mX, int mY, int mWidth, int mHeight) {
		if (mWidth != 1 && mHeight != 1) {
			paint.setStyle(Paint.Style.STROKE);
			rect.set(mX, mY, mX + mWidth - 1, mY + mHeight - 1);
			canvas.drawRect(rect, paint);
		} else {
			canvas.drawLine(mX, mY, mX + mWidth, mY + mHeight, paint);
		}
	}

	public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		if (src == null) {
			throw new NullPointerException("src is null");
		}

		if (width < 0)
			width = 0;
		if (height < 0)
			height = 0;

		// Transforms 4 to 7 swap the axes, so the anchor uses the turned size.
		int anchorW = ((transform & 4) != 0) ? height : width;
		int anchorH = ((transform & 4) != 0) ? width : height;

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x_dest -= (anchorW >> 1);
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x_dest -= anchorW;
		}

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y_dest -= (anchorH >> 1);
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y_dest -= anchorH;
		}

		// The region transform is built about the origin and then followed by the Graphics
		// transform, so both act on the source bitmap before it is placed.
		AndroidUtils.fillTransformMatrix(matrix2, transform, 0, 0);

		final Matrix mt = getTransformMatrix();
		if (mt != null) {
			matrix2.postConcat(mt);
		}

		// Mapping the source rectangle gives where the region lands after transforming; for
		// example, a source left edge of 16 under the identity maps to 16, so translating by
		// x_dest - 16 puts source pixel 16 at x_dest.
		rectF.set((float) x_src, (float) y_src, (float) (x_src + width),
				(float) (y_src + height));
		matrix2.mapRect(rectF);
		matrix2.postTranslate(x_dest - rectF.left, y_dest - rectF.top);

		// The temporary clip to the mapped size keeps the rest of the source bitmap from being
		// drawn, and restore removes that clip again afterwards.
		canvas.save();
		canvas.clipRect(x_dest, y_dest, x_dest + rectF.width(), y_dest
				+ rectF.height());
		canvas.drawBitmap(src.bitmap, matrix2, paint);
		canvas.restore();
	}

	public void drawRoundRect(int mX, int mY, int mWidth, int mHeight, int arcWidth, int arcHeight) {
		if (mWidth != 1 && mHeight != 1) {
			rectF.set((float) mX, (float) mY, (float) (mX + mWidth - 1), (float) (mY + mHeight - 1));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rectF, arcWidth, arcHeight, paint);
		} else {
			canvas.drawLine(mX, mY, mX + mWidth, mY + mHeight, paint);
		}
	}

	/**
	 * Horizontal anchoring uses Paint.Align, so x is never moved; TOP subtracts the negative
	 * ascent, which moves the baseline down, and BOTTOM subtracts the positive descent, which
	 * moves it up; any other vertical flag leaves mY as the baseline.
	 */
	public void drawString(String str, int mX, int mY, int anchor) {
		Paint.Align align = Paint.Align.LEFT;

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			align = Paint.Align.CENTER;
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			align = Paint.Align.RIGHT;
		}

		if ((anchor & Graphics.TOP) == Graphics.TOP) {
			mY -= font.paint.ascent();
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			mY -= font.paint.descent();
		}

		// Text is drawn with font.paint rather than paint, so the current color is copied over on
		// every call.
		font.paint.setColor(paint.getColor());
		font.paint.setTextAlign(align);
		canvas.drawText(str, mX, mY, font.paint);
	}

	/**
	 * Fills use the full width and height, unlike drawArc; useCenter true makes a pie wedge.
	 */
	public void fillArc(int mX, int mY, int mWidth, int mHeight, int startAngle, int arcAngle) {
		rectF.set(mX, mY, (float) (mX + mWidth), (float) (mY + mHeight));

		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(rectF, startAngle, arcAngle, true, paint);
	}

	public void fillRect(int mX, int mY, int mWidth, int mHeight) {
		// Android fills stop before the right and bottom edges, so fillRect(0, 0, 10, 5) covers
		// exactly 10 by 5 pixels.
		rect.set(mX, mY, mX + mWidth, mY + mHeight);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, paint);
	}

	public void fillRoundRect(int mX, int mY, int mWidth, int mHeight, int arcWidth, int arcHeight) {
		rectF.set((float) mX, (float) mY, (float) (mX + mWidth),
				(float) (mY + mHeight));

		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rectF, arcWidth, arcHeight, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// reset clears the previous triangle, and the last lineTo closes the outline back to the
		// first point.
		path.reset();
		path.moveTo((float) x1, (float) y1);
		path.lineTo((float) x2, (float) y2);
		path.lineTo((float) x3, (float) y3);
		path.lineTo((float) x1, (float) y1);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	public android.graphics.Canvas getCanvas() {
		return canvas;
	}

	public int getClipHeight() {
		// Each clip getter asks the canvas again, so the result reflects the clip and translate in
		// force at the time of the call.
		canvas.getClipBounds(clipBounds);
		return clipBounds.height();
	}

	public int getClipWidth() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.width();
	}

	public int getClipX() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.left;
	}

	public int getClipY() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.top;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Replaces the clip instead of intersecting it: it makes sure a base save exists, pops the
	 * latest save level to drop the old clip, then saves again and applies the new rectangle.
	 */
	public void setClip(int mX, int mY, int mWidth, int mHeight) {
		if (mWidth < 0) {
			mWidth = 0;
		}

		if (mHeight < 0) {
			mHeight = 0;
		}

		if (clipNeedsSave == true) {
			canvas.save();
			clipNeedsSave = false;
		}

		// restore also undoes any canvas translate made since that save level; the catch covers a
		// canvas with no save level left.
		try {
			canvas.restore();
		} catch (IllegalStateException e) {
			// nothing left to restore
		}

		canvas.save();
		canvas.clipRect(mX, mY, mX + mWidth, mY + mHeight);
	}

	public void setTransformMatrix(Matrix matrix) {
		super.setTransformMatrix(matrix);
	}

	public void setTransformMatrixF(float[] floats) {
		super.setTransformMatrixF(floats);
	}

	/**
	 * The offset is tracked by the parent as well as applied to the canvas, so both stay in step.
	 */
	public void translate(int x, int y) {
		super.translate(x, y);
		canvas.translate(x, y);
	}
}
