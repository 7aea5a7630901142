/*
 * Routes touch and key input for the game's GL surface. Each event goes to HCLib first, and only
 * events it does not consume reach the popup menu and the scene. Touches that pass are copied into
 * BaseScene.events1 under BaseScene.lock1. Press and release also set and clear the glow on the
 * rectangle under the finger.
 */
package com.jalrorel.game.kingdom;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.sdk.HCLib;

import javax.microedition.lcdui.MidletView;

public class AppSurface extends GLSurfaceView {

	public static int dragDeadZone = 0;
	public static boolean bPointerPressed = false;

	/**
	 * Position of the last press, used as the origin for the drag dead zone; -100 is an off-screen
	 * value meaning no pending press.
	 */
	private int lastDownX = -100, lastDownY = -100;

	private int touchEventAction = 0, touchEventX = 0, touchEventY = 0;

	public AppSurface() {
		super(Main.context);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Input is refused until the app has started and a level exists, since later steps call
		// SceneProcessor.curLevel.
		if (!Main.bStarted || event == null || SceneProcessor.curLevel == null) {
			return false;
		}
		try {
			touchEventAction = event.getAction();
			touchEventX = (int) event.getX();
			touchEventY = (int) event.getY();

			switch (touchEventAction) {
				case MotionEvent.ACTION_DOWN:
					if (HCLib.pointerEvent(HCLib.POINTER_EVENT_PRESSED, touchEventX, touchEventY)) {
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (HCLib.pointerEvent(HCLib.POINTER_EVENT_RELEASED, touchEventX, touchEventY)) {
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (HCLib.pointerEvent(HCLib.POINTER_EVENT_DRAGGED, touchEventX, touchEventY)) {
						return true;
					}
					break;
			}

			// A press the popup menu takes for itself is reported as unhandled and never reaches
			// the scene queue.
			if (touchEventAction == MotionEvent.ACTION_DOWN
					&& PopupMenu.backPressed()) {
				return false;
			}

			if (touchEventAction == MotionEvent.ACTION_UP) {
				bPointerPressed = false;
				if (PopupMenu.backPressed()) {
					return true;
				}

				lastDownX = lastDownY = -100;

				Main.lastPath = RectanglesManager.getRectanglePath(
						event.getX(), event.getY());
				SceneProcessor.curLevel.glowElementAll(false);
			}

			synchronized (BaseScene.lock1) {
				// A move is dropped only if both axes stay inside the dead zone; with height 480
				// the zone is 13 px, so a move from (200,300) to (205,310) is swallowed. The first
				// move past it resets the origin, so later moves of that drag are queued.
				if (touchEventAction == MotionEvent.ACTION_MOVE) {
					if (Math.abs(lastDownX - touchEventX) < dragDeadZone
							&& Math.abs(lastDownY - touchEventY) < dragDeadZone) {
						return true;
					}

					lastDownX = lastDownY = -100;
				}

				// The event is copied because Android recycles the MotionEvent passed to this
				// method once it returns.
				BaseScene.events1.add(MotionEvent.obtain(event));
			}

			if (touchEventAction == MotionEvent.ACTION_DOWN) {
				lastDownX = touchEventX;
				lastDownY = touchEventY;

				Main.lastGlow = RectanglesManager.getRectanglePath(
						event.getX(), event.getY());
				if (Main.lastGlow != -1)
					SceneProcessor.curLevel.glowElement(Main.lastGlow, true);

				bPointerPressed = true;
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		if (!Main.bStarted) return false;

		if (HCLib.keyEvent(HCLib.KEY_EVENT_PRESSED, MidletView.getCanvasKey(keyCode))) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.getRepeatCount() > 0) {
				return true;
			} else {
				PopupMenu.menuPressed();

				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Repeats of a held Back key are swallowed, and a first press the popup does not
			// handle sets Main.backKey.
			if (event.getRepeatCount() > 0) {
				return true;
			} else {
				if (!PopupMenu.backPressed()) {
					Main.backKey = true;
				}

				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (HCLib.keyEvent(HCLib.KEY_EVENT_RELEASED, MidletView.getCanvasKey(keyCode))) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
