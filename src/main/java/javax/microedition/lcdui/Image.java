package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A MIDP image over an Android bitmap (b).
 */
public class Image {
	/** The pixels. */
	public Bitmap bitmap;

	protected Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Decodes an image resource (an asset, see AndroidUtils.getResourceAsStream).
	 *
	 * @throws IOException when there is no such resource or it is no image
	 */
	public static Image createImage(String name) throws IOException {
		final InputStream in = AndroidUtils.getResourceAsStream(name);
		if (in == null) {
			// A missing resource throws IOException rather than giving a null image.
			throw new IOException("no resource " + name);
		}

		try {
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot decode; that is turned into an
			// IOException.
			if (bitmap == null) {
				throw new IOException("not an image: " + name);
			}
			return new Image(bitmap);
		} finally {
			// The stream is closed on every path, including when decoding fails.
			in.close();
		}
	}

	/**
	 * Decodes an image file held in data[offset .. offset+length).
	 *
	 * @throws IllegalArgumentException when the bytes are no image
	 */
	public static Image createImage(byte[] data, int offset, int length) {
		// An offset or length outside data makes decodeByteArray throw
		// ArrayIndexOutOfBoundsException.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
		return new Image(bitmap);
	}

	/**
	 * Makes an image of 0xAARRGGBB pixels, row by row; without processAlpha every pixel is
	 * opaque.
	 */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		// With processAlpha, the caller's array goes to createBitmap as it is.
		int[] pixels = rgb;
		if (!processAlpha) {
			// A new array, so rgb is not changed; rgb must hold at least width * height values.
			// 0x00112233 becomes 0xFF112233.
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0xFF000000 | rgb[i];
			}
		}
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
