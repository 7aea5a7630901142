package javax.microedition.lcdui;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A MIDP canvas: the view (MidletView) paints it and hands it its keys (as canvas key codes, see
 * MidletView.getCanvasKey) and touches.
 */
public abstract class Canvas extends Displayable {
	/**
	 * Game action codes that getGameAction returns; 0 there means the key has no game action.
	 */
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;
	/**
	 * The keypad codes are the characters' own codes: '0' to '9' are 48 to 57, '*' is 42 and '#'
	 * is 35.
	 */
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	/** A touch event as the view hands it on, in canvas pixels. */
	public interface TouchEvent {
		int getAction();

		int getPointerId(int pointerIndex);

		float getX();

		float getX(int pointerIndex);

		float getY();

		float getY(int pointerIndex);

		int getPointerCount();
	}

	/** The size the view gives this canvas (MidletView.setCanvasSize). */
	protected int iWidth = 0;
	protected int iHeight = 0;

	public int getWidth() {
		return iWidth;
	}

	public int getHeight() {
		return iHeight;
	}

	/**
	 * The game action of a canvas key code: the view's d-pad codes (19 to 23) and the keypad's 2,
	 * 4, 6, 8 and 5; 0 for any other key.
	 */
	public int getGameAction(int keyCode) {
		// 19 to 23 match Android's KEYCODE_DPAD_UP, DOWN, LEFT, RIGHT and CENTER. A digit key maps
		// through the same table, so 50 ('2') gives UP.
		switch (keyCode) {
			case 19:
			case KEY_NUM2:
				return UP;
			case 20:
			case KEY_NUM8:
				return DOWN;
			case 21:
			case KEY_NUM4:
				return LEFT;
			case 22:
			case KEY_NUM6:
				return RIGHT;
			case 23:
			case KEY_NUM5:
				return FIRE;
			default:
				return 0;
		}
	}

	protected abstract void paint(Graphics g);

	/** Has the view paint this canvas now, if it is the current one. */
	public final void repaint() {
		final MidletView view = AndroidUtils.midletview;
		// Only the current canvas paints. A repaint on a hidden canvas, or before the view exists,
		// does nothing.
		if (view != null && AndroidUtils.currentCanvas == this) {
			view.draw(this);
		}
	}

	/** Takes the view's size and paints. */
	@Override
	protected void onSetCurrent() {
		final MidletView view = AndroidUtils.midletview;
		if (view != null) {
			// The size is set before sizeChanged and repaint, so both see the view's size. Without
			// a view the last size stays, which is 0 x 0 at first.
			final int[] wh = view.getSize();
			iWidth = wh[0];
			iHeight = wh[1];
			sizeChanged(iWidth, iHeight);
		}
		repaint();
	}

	protected void sizeChanged(int w, int h) {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/**
	 * Hands an Android key event to keyPressed, keyRepeated or keyReleased.
	 *
	 * @return false for keys that have no canvas key code
	 */
	boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = MidletView.getCanvasKey(event.getKeyCode());
		// false tells the caller that the canvas did not take the key.
		if (keyCode == MidletView.CANVAS_KEY_UNDEF) {
			return false;
		}

		// Up is checked first, so an up event always ends up in keyReleased whatever its repeat
		// count. A down event with a repeat count above 0 is auto-repeat.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			keyReleased(keyCode);
		} else if (event.getRepeatCount() > 0) {
			keyRepeated(keyCode);
		} else {
			keyPressed(keyCode);
		}
		return true;
	}

	/**
	 * Hands the first pointer of a touch event to pointerPressed, pointerDragged or
	 * pointerReleased, relative to the canvas' place in the view.
	 */
	public boolean dispatchTouchEvent(TouchEvent event) {
		// The float is cut to an int before the canvas offset is taken away: 100.7 with an offset
		// of 20 gives 80. A touch left of or above the canvas gives a negative value.
		final int x = (int) event.getX() - MidletView.iGlobalCanvasDX;
		final int y = (int) event.getY() - MidletView.iGlobalCanvasDY;
		// The mask drops the pointer index bits. Other fingers' POINTER_DOWN and POINTER_UP fall
		// to default and are ignored.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
			// A cancelled gesture counts as a release, so every press gets its end.
			case MotionEvent.ACTION_CANCEL:
				pointerReleased(x, y);
				break;
			default:
				break;
		}
		// Touch events are always reported as taken, even ones that fall to default.
		return true;
	}
}
