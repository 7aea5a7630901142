/*
 * Binds the inherited canvas drawing to an Image by wrapping its bitmap in an Android canvas; an
 * immutable bitmap is rejected with IllegalStateException.
 */
package javax.microedition.lcdui;

public class GraphicsImage extends GraphicsCanvas {
	protected Image image = null;

	protected GraphicsImage(Image i) {
		if (i.bitmap.isMutable() == false) {
			throw new IllegalStateException("not mutable bmp");
		}

		image = i;
		canvas = new android.graphics.Canvas(image.bitmap);
	}
}
