/*
 * A concrete MidletView that paints the current lcdui Canvas straight onto the SurfaceView surface
 * through one reused GraphicsCanvas. For each frame, draw locks the surface canvas, clips it to
 * the offset canvas area, applies the translation, points graphics at the locked canvas and calls
 * Canvas.paint, then restores the canvas and posts it. Nothing is drawn unless the view is ready,
 * a Canvas is given and AppCtrl.bStatePause is false. The surface canvas is posted in a finally
 * block, so a frame is released even if paint throws.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.jalrorel.sdk.android.AppCtrl;

public class MidletViewCanvas extends MidletView {
    private GraphicsCanvas graphics = null;
    private android.graphics.Canvas surfaceCanvas = null;
    private Bitmap buffer = null;

    long startMillis = System.currentTimeMillis();

    public MidletViewCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MidletViewCanvas(Context context) {
        super(context);
        initView();
    }

    private final void initView() {
        surfHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE); // for hardware acceleration
        // This constructor also resets the static clipNeedsSave flag to true for every
        // GraphicsCanvas.
        graphics = new GraphicsCanvas();
    }

    @Override
    public void draw(javax.microedition.lcdui.Canvas canvas) {
        if (isReady() && canvas != null && AppCtrl.bStatePause == false) {

            android.graphics.Canvas aCanvas = null;
            try {

                synchronized (surfHolder) {
                    aCanvas = surfHolder.lockCanvas();

                    if (aCanvas != null) {

                        aCanvas.save();
                        // The clip is the canvas area shifted by the global offset; for example,
                        // DX 10, DY 0 and a 240 by 320 canvas clip to 10,0 through 250,320.
                        aCanvas.clipRect(iGlobalCanvasDX + 0, iGlobalCanvasDY + 0, iGlobalCanvasDX + iWidth, iGlobalCanvasDY + iHeight);
                        // The translation tracked by graphics is added to the global offset, so
                        // translate calls made on graphics carry into the newly locked canvas.
                        aCanvas.translate(graphics.translateX + iGlobalCanvasDX, graphics.translateY + iGlobalCanvasDY);
                        // Each frame draws onto a newly locked canvas, so graphics must be pointed
                        // at it before paint runs.
                        graphics.canvas = aCanvas;
                        canvas.paint(graphics);
                        // This restore pops the save made just above it for this frame.
                        aCanvas.restore();
                    }
                }
            } finally {
                if (aCanvas != null) {
                    surfHolder.unlockCanvasAndPost(aCanvas);
                }
            }
        }
    }

    @Override
    protected void init() {

        getSize();
    }
}
