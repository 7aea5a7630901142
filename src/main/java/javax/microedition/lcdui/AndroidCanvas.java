/*
 * Extends the canvas with multi-touch tracking, key remapping, device detection and asset loading.
 * When enableMultiTouch succeeds, dispatchTouchEvent turns touch events into Pointer objects kept
 * in pointers, shifted by MidletView's canvas offsets, and calls the pointerPressed,
 * pointerDragged and pointerReleased hooks; otherwise events go to Canvas. openAsset reads an
 * asset and, when asked, decodes it byte by byte with a key obtained from the static item set
 * through dfnc_set_ii.
 */
package javax.microedition.lcdui;

import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class AndroidCanvas extends Canvas {

    public static final int DEVICE_TYPE_COMMON = 0;
    public static final int DEVICE_TYPE_ODROID = 1;
    public static final int DEVICE_TYPE_SE_XPERIA_PLAY = 2;
    public static final int DEVICE_TYPE_KINDLE_FIRE = 3;
    public static final int KEY_BACK = 1048560;
    public static final int KEY_MENU = 1048561;
    public static final int KEY_A = 1048562;
    public static final int KEY_B = 1048563;
    public static final int KEY_X = 1048564;
    public static final int KEY_Y = 1048565;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;

    /*
     * Key codes of the Xperia Play gamepad
     */
    public static final int KEYCODE_XPERIAPLAY_O = 4;
    public static final int KEYCODE_XPERIAPLAY_SQUARE = 99;
    public static final int KEYCODE_XPERIAPLAY_TRIANGLE = 100;
    public static final int KEYCODE_XPERIAPLAY_L = 102;
    public static final int KEYCODE_XPERIAPLAY_R = 103;
    public static final int KEYCODE_XPERIAPLAY_START = 108;
    public static final int KEYCODE_XPERIAPLAY_SELECT = 109;
    public static final int KEYCODE_XPERIAPLAY_X = 23;
    /**
     * Shared across calls: openAsset replaces it for each asset and shifts part of it after each
     * decode.
     */
    private static byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static Item item = null;
    /**
     * Set only by enableMultiTouch; while it is false, touch handling stays with Canvas.
     */
    private boolean multiTouch = false;
    private final Vector<Pointer> pointers = new Vector<Pointer>(10);
    /**
     * Scratch fields, overwritten on every dispatchTouchEvent call.
     */
    private int rawAction = 0;
    private int action = 0;
    private boolean handled = false;
    private Pointer currentPointer = null;
    private int pointerId = 0;
    private int pointerIndex = 0;
    private int pointerCount = 0;
    private int tempX = 0;
    private int tempY = 0;

    /**
     * One tracked touch: id is the platform pointer id, x/y the latest canvas position, and
     * down_x/down_y where it first touched. tag is not used in this class.
     */
    public static final class Pointer {

        public int id = -1;
        public int x = -1;
        public int y = -1;
        public int down_x = -1;
        public int down_y = -1;
        public Object tag = null;

        public Pointer(int id, int x, int y) {
            set(id, x, y);
            down_x = x;
            down_y = y;
        }

        public void set(int id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Callback invoked when a pointer is pressed
     */
    protected void pointerPressed(Pointer pointer) {
    }

    /**
     * Callback invoked when a pointer is released
     */
    protected void pointerReleased(Pointer pointer) {
    }

    /**
     * Callback invoked when a pointer is dragged
     */
    protected void pointerDragged(Pointer pointer) {
    }

    private final Pointer findPointer(int id) {

        // Searches by pointer id and returns null when that id was never pressed or is already
        // released.
        final int count = pointers.size();
        for (int i = 0; i < count; ++i) {
            Pointer p = pointers.get(i);
            if (p.id == id) {
                return p;
            }
        }

        return null;
    }

    private final void releaseAllPointers() {
        // Calls pointerReleased for each tracked pointer in press order, then empties the list.
        final int count = pointers.size();
        for (int i = 0; i < count; ++i) {
            pointerReleased(pointers.get(i));
        }

        pointers.removeAllElements();
    }

    /**
     * Enables multi-touch on devices android 2.1 and newer
     *
     * @return true if multi-touch was enabled successfully, false otherwise
     */
    protected boolean enableMultiTouch() {
        try {
            // Needs API level 7 and the multitouch system feature; any failure while checking
            // leaves multi-touch off.
            if ((Build.VERSION.SDK_INT >= 7)
                    && AppCtrl.context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
                multiTouch = true;
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        multiTouch = false;
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(Canvas.TouchEvent event) {
        handled = false;
        if ((Build.VERSION.SDK_INT >= 7) && multiTouch) {
            rawAction = event.getAction();
            // The low bits give the action kind; the pointer-index bits say which pointer went
            // down or up.
            action = (rawAction & MotionEvent.ACTION_MASK);
            pointerIndex = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            pointerCount = event.getPointerCount();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh first touch releases any pointers left from an earlier gesture
                    // before it is tracked.
                    if (pointers.size() > 0) {
                        releaseAllPointers();
                    }
                    // fall through
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerId = event.getPointerId(pointerIndex);
                    // Coordinates move from view to canvas space: with iGlobalCanvasDY at 50 from
                    // a top banner, a touch at y 120 arrives as 70. pointerPressed runs before the
                    // pointer joins the list.
                    currentPointer = new Pointer(pointerId, (int) event.getX(pointerIndex) - MidletView.iGlobalCanvasDX, (int) event.getY(pointerIndex) - MidletView.iGlobalCanvasDY);
                    pointerPressed(currentPointer);
                    pointers.add(currentPointer);
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Every pointer in the event is checked, but pointerDragged fires only for
                    // tracked pointers whose position actually changed.
                    for (int i = 0; i < pointerCount; ++i) {
                        currentPointer = findPointer(event.getPointerId(i));
                        if (currentPointer != null) {
                            tempX = (int) event.getX(i) - MidletView.iGlobalCanvasDX;
                            tempY = (int) event.getY(i) - MidletView.iGlobalCanvasDY;
                            if ((Math.abs(currentPointer.x - tempX) > 0)
                                    || (Math.abs(currentPointer.y - tempY) > 0)) {
                                currentPointer.x = tempX;
                                currentPointer.y = tempY;
                                pointerDragged(currentPointer);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (pointers.size() > 0) {
                        releaseAllPointers();
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    pointerId = event.getPointerId(pointerIndex);
                    currentPointer = findPointer(pointerId);
                    if (currentPointer != null) {
                        // Position is taken from the lifted pointer's index.
                        currentPointer.set(currentPointer.id, (int) event.getX(pointerIndex) - MidletView.iGlobalCanvasDX, (int) event.getY(pointerIndex) - MidletView.iGlobalCanvasDY);
                        // The pointer leaves the list before pointerReleased runs, so findPointer
                        // no longer sees it during the callback.
                        pointers.remove(currentPointer);
                        pointerReleased(currentPointer);
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    pointerId = event.getPointerId(pointerIndex);
                    currentPointer = findPointer(pointerId);
                    if (currentPointer != null) {
                        currentPointer.set(currentPointer.id, (int) event.getX(pointerIndex) - MidletView.iGlobalCanvasDX, (int) event.getY(pointerIndex) - MidletView.iGlobalCanvasDY);
                    }
                    // The last pointer's final position is stored first; then every remaining
                    // pointer is released and the list cleared.
                    releaseAllPointers();
                    handled = true;
                    break;
                default:
                    break;
            }

            // Each multi-touch event blocks the calling thread for 10 ms before returning.
            SystemClock.sleep(10);
        } else {
            handled = super.dispatchTouchEvent(event);
        }

        return handled;
    }

    protected int[][] getKeyMap() {
        return MidletView.keyRemap;
    }

    protected void setKeyMap(int[][] map) {
        // Rows must be pairs. Only the first row's length is checked, and a null or empty map is
        // accepted.
        if (map != null && map.length > 0 && map[0].length != 2) {
            throw new IllegalArgumentException();
        }

        MidletView.keyRemap = map;
    }

    public static int getDeviceType() {
        int result = DEVICE_TYPE_COMMON;
        try {
            // Matched against Build.MODEL and Build.BRAND; any exception leaves
            // DEVICE_TYPE_COMMON.
            if ("ODROID1".equals(Build.MODEL)) {
                result = DEVICE_TYPE_ODROID;
            } else if (Build.BRAND.startsWith("SE") && Build.MODEL.startsWith("R800")) {
                result = DEVICE_TYPE_SE_XPERIA_PLAY;
            } else if ("Kindle Fire".equalsIgnoreCase(Build.MODEL)) {
                result = DEVICE_TYPE_KINDLE_FIRE;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * @return true if action was handled, false otherwise
     */
    public boolean onBackPressed() {
        return false;
    }

    public static Object dfnc_set_ii(Object value) {
        // Stores the argument as the shared item and returns it; a non-Item value throws
        // ClassCastException.
        return item = (Item) value;
    }

    public static Object dfnc_get_ii() {
        return item;
    }

    public static Object dfnc_get_xorer() {
        return xorKey;
    }

    static InputStream openAsset(String name, boolean crypted) throws IOException {
        InputStream in = AppCtrl.context.getAssets().open(name);
        // Plain assets are returned as opened; crypted ones are read fully into memory and
        // decoded.
        if (!crypted) {
            return in;
        }

        try {
            // Fetched for each asset. If item is unset or the call throws, the key from the
            // previous call is used again.
            AndroidCanvas.xorKey = AndroidCanvas.item.dfnc_getResourceXorer(name);
        } catch (Exception e) {
        }
        if (AndroidCanvas.xorKey != null) {
            int keyIndex = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());

            int value = 0;
            // Each byte goes through item.dfnc_xor with the key byte at keyIndex, which wraps at
            // the key's length; with an 8-byte key, the ninth byte uses the first key byte again.
            while ((value = in.read()) != -1) {
                out.write(item.dfnc_xor((byte) (value & 0xFF), xorKey[keyIndex]));
                if (++keyIndex >= xorKey.length) {
                    keyIndex = 0;
                }
            }

            in.close();
            // After decoding, key bytes 4 to 6 are copied down to positions 3 to 5 of the shared
            // array.
            for (int i = 3; i < 6; i++) {
                AndroidCanvas.xorKey[i] = AndroidCanvas.xorKey[i + 1];
            }

            // The decoded bytes are wrapped in a stream and passed through item.dfnc_cut7 before
            // being returned.
            return item.dfnc_cut7(new ByteArrayInputStream(out.toByteArray()));
        } else {
            // A null key gives null instead of a stream.
            return null;
        }
    }
}
