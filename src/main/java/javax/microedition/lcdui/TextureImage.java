package javax.microedition.lcdui;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

/**
 * An image that GL draws: its bitmap (b) is uploaded to a GL texture when it has changed (i).
 */
public class TextureImage extends Image {
	/** Set by GraphicsImageOGL when something was drawn on b since the last upload. */
	public boolean changed = false;
	/** The texture name, 0 while there is none in the current GL context. */
	int tex = 0;
	private final int[] names = new int[1];
	private final ByteBuffer pixels;

	TextureImage(Bitmap bitmap) {
		super(bitmap);
		// One direct buffer in native order, the size of the bitmap's bytes, reused for every
		// upload.
		pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
	}

	/**
	 * Binds the texture, making it first if there is none, and uploads the bitmap when the
	 * texture is new or the bitmap has changed.
	 */
	final void bind(GL11 gl) {
		// tex 0 means no texture in this context, so a new one is made and must be uploaded even
		// when changed is false.
		final boolean fresh = tex == 0;
		if (fresh) {
			gl.glGenTextures(1, names, 0);
			tex = names[0];
		}
		gl.glBindTexture(GL11.GL_TEXTURE_2D, tex);
		if (fresh || changed) {
			// Rewound before the copy so it starts at 0, and after it so GL reads from the start.
			pixels.rewind();
			bitmap.copyPixelsToBuffer(pixels);
			pixels.rewind();
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			// ARGB_8888 bitmaps hold their bytes as R, G, B, A (alpha premultiplied).
			gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		}
	}
}
