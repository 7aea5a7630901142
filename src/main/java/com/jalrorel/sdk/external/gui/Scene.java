/*
 * Loads a layered sprite animation from a binary stream and works out its bounding boxes. Each
 * Layer reads its frames as Placements and builds a 3x3 transform for each through
 * computeTransform. It then pushes the image's four corners through that transform to get the
 * layer box. Scene.read reads the layers in turn and merges their boxes into the scene's min, max,
 * width and height. Frame rectangles are stored as flat shorts, and findFrameRect tries the layers
 * in order.
 */
package com.jalrorel.sdk.external.gui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

/**
 * Represents a sprite with sub animations and frames
 */
class Scene
{
	/**
	 * One frame of a layer, describing where and how one texture is drawn. transform maps the
	 * image's local corners into layer space, and read resets runtimeX and runtimeY to 0.
	 */
	static class Placement
	{
		public final Point2 sourceOffset = new Point2();
		public int spriteTransform = 0;
		public int textureIndex = 0;
		public short blendMode = 0;
		public float scaleX = 0;
		public float scaleY = 0;
		public int alpha = 0;
		public int rotation = 0;
		public final Point2 pivot = new Point2();

		public int runtimeX = 0, runtimeY = 0;
		public float[] transform = null;

		public Placement()
		{
		}
	}

	/**
	 * A list of frames plus an optional flat table of frame rectangles; bounds is the box around
	 * every frame's transformed corners.
	 */
	static class Layer
	{

		private Placement[] frames = null;
		/**
		 * Five shorts per record; getFrameRect skips the first and reads the next four as x, y,
		 * width and height.
		 */
		private short[] frameRects = null;
		private final Rect2 bounds = new Rect2();
		private int id = 0;
		private int selectedFrame = 0;

		public Layer()
		{
		}

		public int getFrameCount()
		{
			return frames == null ? 0 : frames.length;
		}

		public Placement getFrame(int idx)
		{
			// There is no range check, so an idx outside the frame count throws.
			return frames == null ? null : frames[idx];
		}

		public void getFrameRect(int idx, Rect2 outR)
		{
			if (frameRects == null)
			{
				outR.setBounds(0, 0, 0, 0);
				return;
			}

			// Record idx starts at idx*5, so idx 2 reads shorts 11 to 14 and skips element 10. An
			// idx past the table throws ArrayIndexOutOfBoundsException, which findFrameRect
			// depends on.
			int i = (idx * 5)+1;
			outR.setBounds(frameRects[i], frameRects[i+1],
				frameRects[i+2], frameRects[i+3]);
		}

		public void getBounds( Rect2 outR)
		{
			outR.copyFrom(bounds);
		}

		/**
		 * Stream order for a layer: an int id, a short frame count, then 11 fields per frame, then
		 * an unsigned byte rect count and that many five-short records. Each frame's fields are
		 * offset x and y, texture index, blend byte, sprite transform, scale x and y, alpha,
		 * rotation, and pivot x and y. ii must hold an entry for every masked texture index.
		 */
		public void read(DataInputStream dis, ImageInfo[] ii) throws IOException
		{
			// The box starts inverted, so the first corner sets all four edges.
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;

			id = dis.readInt();
			selectedFrame = 0;// reset selected frame

			// readShort is signed, so a count above 32767 reads as negative and the array
			// allocation throws.
			final int len = dis.readShort();
			frames = new Placement[len];

			for (int i = 0; i < len; ++i)
			{
				frames[i] = new Placement();
				frames[i].sourceOffset.x = dis.readShort();
				frames[i].sourceOffset.y = dis.readShort();
				frames[i].textureIndex = dis.readShort();
				// Masking with 0xff reads the blend byte as 0 to 255.
				frames[i].blendMode = (short) (dis.readByte() & 0xff);
				frames[i].spriteTransform = dis.readShort();
				// Scales are stored in hundredths, so 150 reads as 1.5.
				frames[i].scaleX = dis.readShort() / 100.0f;
				frames[i].scaleY = dis.readShort() / 100.0f;
				frames[i].alpha = dis.readShort();
				frames[i].rotation = dis.readShort();
				frames[i].pivot.x = dis.readShort();
				frames[i].pivot.y = dis.readShort();
				frames[i].runtimeX = 0;
				frames[i].runtimeY = 0;

				// Texture index
				int textureIndex = frames[i].textureIndex & 0x7FFF;

				// Get new transform
				frames[i].transform = Scene.computeTransform(frames[i], ii[textureIndex]);

				// Compute rectangle corners
				int w = ii[textureIndex].width;
				int h = ii[textureIndex].height;

				// The corners form a 3-row by 4-column array: x values, y values, then ones. Using
				// that layout, multiplyNew returns the transformed x values at 0 to 3 and the y
				// values at 4 to 7. The texture index used here has its top bit cleared by 0x7FFF.
				float[] pickPoints = new float[]
				{
					// X
					0, w, w, 0,
					// Y
					0, 0, h, h,
					// Dummy
					1, 1, 1, 1
				};

				// End of points definition
				float[] pickPointsResult = Matrix3.multiplyNew(pickPoints, frames[i].transform);

				// Grows the layer box by the four transformed corners, truncating each coordinate
				// toward zero with the int cast.
				for (int j = 0; j < 4; ++j)
				{
					// left
					if (minX > (int) pickPointsResult[j])
					{
						minX = (int) pickPointsResult[j];
					}

					// top
					if (minY > (int) pickPointsResult[j + 4])
					{
						minY = (int) pickPointsResult[j + 4];
					}

					// right
					if (maxX < (int) pickPointsResult[j])
					{
						maxX = (int) pickPointsResult[j];
					}

					// bottom
					if (maxY < (int) pickPointsResult[j + 4])
					{
						maxY = (int) pickPointsResult[j + 4];
					}
				}

				if (frames[i].rotation != 0)
				{
					maxX *= 1; // Why is this being done when multiplied by 1 anyway
				}
			}

			// The box is stored as position plus size; for example, corners spanning x 5 to 45 and
			// y 5 to 25 give (5, 5, 40, 20).
			bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
			// Unsigned byte, so 1 to 255 frame rects load; with zero, frameRects keeps its
			// previous value.
			final int frameCount = dis.readUnsignedByte();

			if (frameCount > 0)
			{
				// Five shorts per rect, so 3 rects read 15 shorts.
				frameRects = new short[frameCount * 5];
				final int len2 = frameRects.length;

				for (int i = 0; i < len2; ++i)
				{
					frameRects[i] = dis.readShort();
				}
			}
		}

		public int getId()
		{
			return id;
		}

		public void setSelectedFrame(int sel)
		{
			this.selectedFrame = sel;
		}

		public int getSelectedFrame()
		{
			return selectedFrame;
		}
	}


	private Layer[] layers = null;
	private Rect2 bounds = null;
	protected int offsetX = 0;
	protected int offsetY = 0;
	/**
	 * During read, width and height are grown from each layer's far edge minus the minimum found
	 * so far.
	 */
	protected int width = 0;
	protected int height = 0;
	protected int minX = 0;
	protected int minY = 0;
	/**
	 * maxX and maxY start at 0 in read, so they never fall below 0.
	 */
	protected int maxX = 0;
	protected int maxY = 0;
	protected int alpha = 255;

	public Scene()
	{
	}

	/**
	 * Compute the transform matrix of a placement
	 */
	public static float[] computeTransform(Placement plc, ImageInfo inf)
	{
		float angle = 0.0f;

		// Reflection defaults to none. The mirrored 90 and 270 cases flip y, while the other
		// mirrored cases flip x.
		Point2 reflect = new Point2(1, 1);
		int halfWidth = inf.width >> 1;
		int halfHeight = inf.height >> 1;

		int offsetY;
		int offsetX;
		switch (plc.spriteTransform)
		{
			// Quarter turns swap width and height, so the offset back uses halfHeight for x and
			// halfWidth for y. For example, a 40x20 image under TRANS_ROT90 is centred to span -20
			// to 20 by -10 to 10. The turn makes it span x -10 to 10 and y -20 to 20, and the
			// shift by (10, 20) makes it cover 0 to 20 by 0 to 40.
			case Sprite.TRANS_MIRROR_ROT90:
				angle = (float) Math.toRadians(90.0f);
				reflect = new Point2(1, -1);
				offsetY = halfWidth;
				offsetX = halfHeight;
				break;
			case Sprite.TRANS_ROT270:
				angle = (float) Math.toRadians(270.0f);
				offsetY = halfWidth;
				offsetX = halfHeight;
				break;
			case Sprite.TRANS_ROT90:
				angle = (float) Math.toRadians(90.0f);
				offsetY = halfWidth;
				offsetX = halfHeight;
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				angle = (float) Math.toRadians(270.0f);
				reflect = new Point2(1, -1);
				offsetY = halfWidth;
				offsetX = halfHeight;
				break;
			case Sprite.TRANS_ROT180:
				angle = (float) Math.toRadians(180.0f);
				offsetY = halfHeight;
				offsetX = halfWidth;
				break;
			case Sprite.TRANS_MIRROR:
				reflect = new Point2(-1, 1);
				offsetY = halfHeight;
				offsetX = halfWidth;
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				angle = (float) Math.toRadians(180.0f);
				reflect = new Point2(-1, 1);
				offsetY = halfHeight;
				offsetX = halfWidth;
				break;
			case Sprite.TRANS_NONE:
			default:
				offsetY = halfHeight;
				offsetX = halfWidth;
				break;
		}

		// Apply object transform
		float[] transform = Matrix3.translation(-halfWidth, -halfHeight);

		// multiplyNew(a, b) yields b times a, so each step is applied after all the earlier ones.
		// Matrix3 hands back a shared buffer for each kind of matrix, and multiplyNew consumes it
		// before the next call of that kind refills it.
		transform = Matrix3.multiplyNew(transform, Matrix3.rotation(angle));
		transform = Matrix3.multiplyNew(transform, Matrix3.scale(reflect.x, reflect.y));
		// Apply layer transformations
		transform = Matrix3.multiplyNew(transform, Matrix3.translation(offsetX, offsetY));
		// The image's top-left corner now sits at the origin, so scaling grows it from that
		// corner, not from its centre.
		transform = Matrix3.multiplyNew(transform, Matrix3.scale(plc.scaleX, plc.scaleY));
		// The rotation is in degrees around the pivot, applied after the scale.
		transform = Matrix3.multiplyNew(transform, Matrix3.translation(-plc.pivot.x, -plc.pivot.y));
		// The pivot is taken in scaled coordinates, because the scale step came first.
		transform = Matrix3.multiplyNew(transform, Matrix3.rotation((float) Math.toRadians((float) plc.rotation)));
		transform = Matrix3.multiplyNew(transform, Matrix3.translation(plc.pivot.x, plc.pivot.y));
		// The source offset comes last, so it moves the finished shape without being scaled or
		// rotated.
		transform = Matrix3.multiplyNew(transform, Matrix3.translation(plc.sourceOffset.x, plc.sourceOffset.y));

		// The result is a newly allocated 9-element array, not one of Matrix3's shared buffers.
		return transform;
	}

	/**
	 * Throws NullPointerException if read has not run.
	 */
	public int getLayerCount()
	{
		return layers.length;
	}

	/**
	 * Reads an unsigned-short layer count, then reads each layer in stream order using the same
	 * image table.
	 */
	public void read(DataInputStream dis, ImageInfo[] ii) throws IOException
	{
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = 0;
		maxY = 0;

		width = Integer.MIN_VALUE;
		height = Integer.MIN_VALUE;

		final int len = dis.readUnsignedShort();
		layers = new Layer[len];

		// One Rect2 is reused to receive every layer's bounds; it shadows the field until the end
		// of this method.
		Rect2 bounds = new Rect2();

		for (int i = 0; i < len; ++i)
		{
			layers[i] = new Layer();
			layers[i].read(dis, ii);
			layers[i].getBounds(bounds);

			if (minX > bounds.position.x)
				minX = bounds.position.x;

			if (minY > bounds.position.y)
				minY = bounds.position.y;

			if (bounds.position.x + bounds.size.width > maxX)
				maxX = bounds.position.x + bounds.size.width;

			if (bounds.position.y + bounds.size.height > maxY)
				maxY = bounds.position.y + bounds.size.height;

			if (width < bounds.size.width + bounds.position.x - minX)
				width = bounds.size.width + bounds.position.x - minX;

			if (height < bounds.size.height + bounds.position.y - minY)
				height = bounds.size.height + bounds.position.y - minY;
		}

		this.bounds = new Rect2(minX, minY, width, height);
	}

	public void getOffset(Point2 outOff)
	{
		outOff.setPosition(offsetX, offsetY);
	}

	/**
	 * Uses the same layer search as findFrameRect, with index 0.
	 */
	public void getFirstFrameRect(Rect2 outR)
	{
		findFrameRect(0, outR);
	}

	public Layer getLayer(int layerIndex)
	{
		return layers[layerIndex];
	}

	/**
	 * Returns the rect at idx from the first layer that has it. A layer whose table is too short
	 * throws, and the next layer is tried. A layer with no table yields an empty rect at 0,0 and
	 * ends the search. If no layer has the rect, or there are no layers, IndexOutOfBoundsException
	 * is thrown.
	 */
	public void findFrameRect(int idx, Rect2 outR)
	{
		for (int i = 0; i < layers.length; ++i)
		{
			try
			{
				getLayerFrameRect(idx, i, outR);
				return;
			}
			catch (IndexOutOfBoundsException ex)
			{

			}
		}

		throw new IndexOutOfBoundsException();
	}

	public void getLayerFrameRect(int idx, int layerIndex, Rect2 outR)
	{
		layers[layerIndex].getFrameRect(idx, outR);
	}

	public int getWidth()
	{
		return width;
	}

	public void getMin( Point2 outR)
	{
		outR.setPosition(minX, minY);
	}

	public int getHeight()
	{
		return height;
	}

	public void getMax( Point2 outR)
	{
		outR.setPosition(maxX, maxY);
	}
}
