/*
 * Abstract SurfaceView that hosts the MIDlet display and hands input to whatever Canvas
 * AndroidUtils.getCurrentCanvas returns at that moment. Android key codes are turned into Canvas
 * codes through a fixed table plus an optional remap table, and touch events pass through an
 * adapter that scales the coordinates by the configured resolution factors. The view counts as
 * ready only once a size has been accepted and the surface exists. Each accepted size is offset,
 * scaled and stored under a lock, then pushed to the current Canvas, after which the subclass init
 * hook runs and a repaint is requested. Subclasses supply draw and init.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.midlet.MidletAppConfig;

public abstract class MidletView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int CANVAS_KEY_UNDEF = 0;
    /**
     * DX and DY are offsets the canvas subclass uses when drawing; DW and DH are added to the view
     * size in setCanvasSize before scaling.
     */
    public static int iGlobalCanvasDX = 0;
    public static int iGlobalCanvasDY = 0;
    public static int iGlobalCanvasDW = 0;
    public static int iGlobalCanvasDH = 0;
    public SurfaceHolder surfHolder;
    /**
     * Optional {from, to} pairs checked after KEY_MAP, with the first match winning; volatile, so
     * a replaced array is seen by the input thread.
     */
    protected static volatile int[][] keyRemap = null;

    /**
     * Rows of {Android key code, Canvas key code}; getCanvasKey scans them in order and takes the
     * first match.
     */
    private static final int[][] KEY_MAP = { {KeyEvent.KEYCODE_0, Canvas.KEY_NUM0},
                                             {KeyEvent.KEYCODE_1, Canvas.KEY_NUM1},
                                             {KeyEvent.KEYCODE_2, Canvas.KEY_NUM2},
                                             {KeyEvent.KEYCODE_3, Canvas.KEY_NUM3},
                                             {KeyEvent.KEYCODE_4, Canvas.KEY_NUM4},
                                             {KeyEvent.KEYCODE_5, Canvas.KEY_NUM5},
                                             {KeyEvent.KEYCODE_6, Canvas.KEY_NUM6},
                                             {KeyEvent.KEYCODE_7, Canvas.KEY_NUM7},
                                             {KeyEvent.KEYCODE_8, Canvas.KEY_NUM8},
                                             {KeyEvent.KEYCODE_9, Canvas.KEY_NUM9},
                                             {KeyEvent.KEYCODE_STAR, Canvas.KEY_STAR},
                                             {KeyEvent.KEYCODE_POUND, Canvas.KEY_POUND},
                                             {KeyEvent.KEYCODE_DPAD_UP, 19},
                                             {KeyEvent.KEYCODE_DPAD_DOWN, 20},
                                             {KeyEvent.KEYCODE_DPAD_LEFT, 21},
                                             {KeyEvent.KEYCODE_DPAD_RIGHT, 22},
                                             {KeyEvent.KEYCODE_DPAD_CENTER, 23},
                                             {KeyEvent.KEYCODE_BACK, AndroidCanvas.KEY_BACK},
                                             {KeyEvent.KEYCODE_MENU, AndroidCanvas.KEY_MENU},
                                             {KeyEvent.KEYCODE_A, AndroidCanvas.KEY_A},
                                             {KeyEvent.KEYCODE_B, AndroidCanvas.KEY_B},
                                             {KeyEvent.KEYCODE_X, AndroidCanvas.KEY_X},
                                             {KeyEvent.KEYCODE_Y, AndroidCanvas.KEY_Y} };
    // touch
    private final TouchAdapter touchAdapter = new TouchAdapter();
    /**
     * Set only by the first accepted size in onSizeChanged and cleared by destroy; it has to be
     * true, together with surfaceReady, for isReady to return true.
     */
    private boolean sized = false;
    private boolean surfaceReady = false;
    protected boolean bInitializing = true;
    /**
     * Guards iWidth and iHeight as a pair, so that getSize never returns a width from one update
     * and a height from another.
     */
    protected final Object SIZE_SYNCH = new Object();
    protected int iWidth = 0;
    protected int iHeight = 0;
    protected final Paint paint = new Paint();
    private Canvas keyCanvas = null;
    private Canvas touchCanvas = null;

    public MidletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MidletView(Context context) {
        super(context);
        initView();
    }

    private final void initView() {
        sized = false;
        setFocusable(true); // need to get the key events
        setFocusableInTouchMode(true); // need to get the key events
        surfHolder = getHolder();
        // Registering as the callback is what lets surfaceCreated and surfaceDestroyed keep
        // surfaceReady current.
        surfHolder.addCallback(this);
        // The touch scale uses the same factors as setCanvasSize, so touch points line up with the
        // scaled canvas size.
        touchAdapter.setScale(MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y);
    }

    /**
     * KEYCODE_5 becomes KEY_NUM5, and if keyRemap holds {KEY_NUM5, k} the result is k instead; a
     * code with no match in either table gives CANVAS_KEY_UNDEF.
     */
    public static final int getCanvasKey(int keyAndroidCode) {
        int kC = CANVAS_KEY_UNDEF;
        for (int i = 0; i < KEY_MAP.length; i++) {
            if (KEY_MAP[i][0] == keyAndroidCode) {
                kC = KEY_MAP[i][1];
                break;
            }
        }

        if (keyRemap != null) {
            // When KEY_MAP has no entry, the raw Android code is looked up instead, so the remap
            // table can also map keys that KEY_MAP lacks.
            int checkDefCode = (kC != CANVAS_KEY_UNDEF ? kC : keyAndroidCode);
            for (int i = 0; i < keyRemap.length; i++) {
                if (keyRemap[i][0] == checkDefCode) {
                    return keyRemap[i][1];
                }
            }
        }
        return kC;
    }

    public void destroy() {
        sized = false;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // The event goes to the current Canvas only; when there is none, the thread sleeps 10 ms
        // and then falls back to the default SurfaceView handling.
        keyCanvas = AndroidUtils.getCurrentCanvas();

        if (keyCanvas != null) {
            result = keyCanvas.dispatchKeyEvent(event);
            keyCanvas = null;
        } else {
            SystemClock.sleep(10);
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        touchCanvas = AndroidUtils.getCurrentCanvas();

        if (touchCanvas != null) {
            // The single adapter is reused and keeps only the latest event, so the Canvas must
            // read it during this call, because the next touch replaces it.
            touchAdapter.setEvent(event);
            result = touchCanvas.dispatchTouchEvent(touchAdapter);
            touchCanvas = null;
        } else {
            SystemClock.sleep(10);
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    public abstract void draw(Canvas canvas);

    public int[] getSize() {
        synchronized (SIZE_SYNCH) {
            // A new array on every call, so callers cannot change the stored size.
            return new int[] {iWidth, iHeight };
        }
    }

    protected abstract void init();

    public boolean isReady() {
        return sized && surfaceReady;
    }

    /**
     * During initialization, a size taller than wide is skipped when iForcedOrientation is 0, and
     * a size wider than tall is skipped when it is 1; for example, 480 by 800 is skipped with 0.
     * After the first accepted size, every later size is accepted.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // while initializing, ignore sizes that contradict the forced orientation
        if (bInitializing && ((AndroidUtils.iForcedOrientation == 0 && w < h) || (AndroidUtils.iForcedOrientation == 1 && w > h))) {
            Log.d("ROOT_MIDLVW", "skip wrong orientation");
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
            setCanvasSize(w, h);
            if (bInitializing == true) {
                bInitializing = false;
                sized = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus == true) {
            requestFocus();
        }
        // notify the current state
        Canvas c = AndroidUtils.getCurrentCanvas();
        if (c != null) {
            c.setStateCurrent(hasWindowFocus);
        }
        // initiate repaint
        repaintCurrent();
    }

    /**
     * Exceptions thrown by repaint are caught here and ignored, so callers always continue.
     */
    protected void repaintCurrent() {
        try {
            Canvas c = AndroidUtils.getCurrentCanvas();
            if (c != null) {
                c.repaint();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A value of -1 or less means the view's own size is used; for example, width 800 with DW 0
     * and scale 0.5 gives 400, with the cast cutting off any fraction. The Canvas is notified
     * outside the lock, before init runs.
     */
    public void setCanvasSize(int width, int height) {
        synchronized (SIZE_SYNCH) {
            iWidth = (width <= -1 ? getWidth() : width) + iGlobalCanvasDW;
            iHeight = (height <= -1 ? getHeight() : height) + iGlobalCanvasDH;
            iWidth = (int) (iWidth * MidletAppConfig.RESOLUTION_SCALE_FACTOR_X);
            iHeight = (int) (iHeight * MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y);
        }
        // notify the application
        Canvas c = AndroidUtils.getCurrentCanvas();
        if (c != null) {
            c.iWidth = iWidth;
            c.iHeight = iHeight;
            c.sizeChanged(iWidth, iHeight);
        }
        init();
        repaintCurrent();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    // exposes a MotionEvent to the canvas, scaled to the canvas resolution
    private static final class TouchAdapter implements Canvas.TouchEvent {
        private MotionEvent event;
        private float scaleX = 1f;
        private float scaleY = 1f;
        /**
         * When both factors are 1, the multiply is skipped and the raw coordinates are returned.
         */
        private boolean scaled = false;

        @Override
        public int getAction() {
            // Every getter reads the stored event, so calling one before setEvent throws
            // NullPointerException; the action is passed through unscaled, including any pointer
            // index bits.
            return event.getAction();
        }

        @Override
        public int getPointerId(int pointerIndex) {
            return event.getPointerId(pointerIndex);
        }

        public void setScale(float x, float y) {
            scaleX = x;
            scaleY = y;
            scaled = (scaleX != 1f || scaleY != 1f);
        }

        public void setEvent(MotionEvent event) {
            this.event = event;
        }

        @Override
        public float getX() {
            return scaled ? event.getX() * scaleX : event.getX();
        }

        @Override
        public float getX(int pointerIndex) {
            return scaled ? event.getX(pointerIndex) * scaleX : event.getX(pointerIndex);
        }

        @Override
        public float getY() {
            return scaled ? event.getY() * scaleY : event.getY();
        }

        @Override
        public float getY(int pointerIndex) {
            return scaled ? event.getY(pointerIndex) * scaleY : event.getY(pointerIndex);
        }

        @Override
        public int getPointerCount() {
            return event.getPointerCount();
        }
    }
}
