/*
 * Renders a Canvas through OpenGL on a dedicated high-priority thread, while the thread calling
 * draw blocks until its frame has been painted. draw puts the canvas into the shared PaintLoop
 * under that object's monitor, then waits on its lock object. PaintLoop sets up GraphicsOGL once
 * the view is ready, paints each pending canvas and signals paintDone back through lock. Surface
 * callbacks start the thread on the first creation; otherwise they set GraphicsOGL.bNeedReinitGL
 * so the loop tears down and rebuilds GL before its next frame. destroy clears the flags, wakes
 * the loop and joins the thread.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.android.AppCtrl;

public class MidletViewOGL extends MidletView {

    private final PaintLoop renderLoop = new PaintLoop();
    private Thread renderThread = null;
    private GraphicsOGL graphics = null;

    public MidletViewOGL(Context context) {
        super(context);
        initView();
    }

    public MidletViewOGL(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private final void initView() {
        surfHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        graphics = new GraphicsOGL();
    }

    @Override
    public void destroy() {
        if (renderLoop != null) {
            // Clearing framePending and running before notify makes a waiting loop skip painting,
            // leave its while loop and destroy GL, so the join below can return.
            synchronized (renderLoop) {
                renderLoop.framePending = false;
                renderLoop.running = false;
                renderLoop.notify();
            }
            try {
                renderThread.join();
            } catch (Exception e) {
            }
            renderThread = null;
        }
    }

    @Override
    public void draw(Canvas c) {
        // When the view is not ready, there is no canvas or the app is paused, sleep 30 ms so the
        // caller is throttled instead of spinning.
        if (!isReady() || c == null || AppCtrl.bStatePause) {
            Utils.sleep(30);
            return;
        }

        // Holding surfHolder serializes callers of draw, so only one frame is in flight at a time.
        synchronized (surfHolder) {
            // wait until the previous frame has been handed off
            synchronized (renderLoop.lock) {
                if (renderLoop.framePending) {
                    try {
                        renderLoop.lock.wait();
                    } catch (Exception e) {
                    }
                }
            }
           
            // Publishes under the loop's own monitor, which the loop waits on while framePending
            // is false; paintDone is reset so the wait below blocks until this frame is painted.
            synchronized (renderLoop) {
                renderLoop.canvas = c;
                renderLoop.framePending = true;
                renderLoop.paintDone = false;
                renderLoop.notify();
            }
            // The loop sets paintDone right after paint and before endPaint, so this wait can
            // return while the render thread is still finishing the frame.
            synchronized (renderLoop.lock) {
                if (!renderLoop.paintDone) {
                    try {
                        renderLoop.lock.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected void init() {
        ;
    }

    /**
     * The object's monitor carries "new frame" signals from draw to the loop, and lock carries
     * "frame done" signals back to draw.
     */
    private class PaintLoop implements Runnable {

        public boolean running = true;
        public boolean framePending = false;
        public boolean paintDone = false;
        public Object lock = new Object();
        public Canvas canvas = null;
        private long lastFrameTime = 0;

        @Override
        public void run() {
            // After a 500 ms start delay, polls every 50 ms until the view is ready, so GL is
            // initialized with the size getSize reports.
            Utils.sleep(500);
            while (!isReady()) {
                Utils.sleep(50);
            }

            GraphicsOGL.bNeedReinitGL = false;
            final int[] wh = getSize();
            GraphicsOGL.init(getHolder(), wh[0], wh[1]);

            while (running) {
                if (AppCtrl.bStatePause) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    // While paused, each pass reports the slot as painted and empty, so a draw
                    // waiting on lock is released instead of blocking.
                    synchronized (lock) {
                        paintDone = true;
                        canvas = null;
                        framePending = false;
                        lock.notify();
                    }
                    continue;
                }

                // Set by the surface callbacks; after a 500 ms pause GL is destroyed and rebuilt
                // at the current size before the next frame.
                if (GraphicsOGL.bNeedReinitGL) {
                    Utils.sleep(500);
                    GraphicsOGL.destroy();
                    GraphicsOGL.bNeedReinitGL = false;
                    final int[] wh2 = getSize();
                    GraphicsOGL.init(getHolder(), wh2[0], wh2[1]);
                }

                synchronized (this) {
                    // A single wait: the destroy path wakes it with running false, and the check
                    // below then skips painting.
                    if (!framePending) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                try {
                    if (running) {
                        GraphicsOGL.beginPaint();
                        canvas.paint(graphics);
                        synchronized (lock) {
                            paintDone = true;
                            lock.notify();
                        }
                        GraphicsOGL.endPaint();
                    }
                } finally {
                    // Runs even if paint throws, so the slot is cleared and any waiting draw is
                    // released.
                    synchronized (lock) {
                        canvas = null;
                        framePending = false;
                        paintDone = true;
                        lock.notify();
                    }
                }
            }
            
            // Reached once running is false; GL is released on the same thread that created it.
            GraphicsOGL.destroy();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        init();        
        // Marks GL for a rebuild on the next loop pass, so the new width and height are picked up.
        GraphicsOGL.bNeedReinitGL = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        init();

        // The first surface creation starts the render thread; a later one reuses the running
        // thread and asks it to rebuild GL on the new surface.
        if (renderThread == null) {
            renderThread = new Thread(renderLoop);
            renderThread.setPriority(Thread.MAX_PRIORITY);
            renderThread.start();
        } else {
            GraphicsOGL.bNeedReinitGL = true;
        }
    }
}
