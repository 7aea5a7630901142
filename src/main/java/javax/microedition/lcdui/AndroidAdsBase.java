/*
 * Drives an ad banner from a background thread. Subclasses supply the view, rotation and teardown
 * through getView, setNextBanner and onDestroy, and report loading through received. prepare
 * stores the settings and starts the thread; its body (run with ACTION_INIT) creates the banner,
 * waits for received, then shows, hides and rotates it as the static flags set by show, hide and
 * rotate dictate, until deinit clears running. Every view change goes to the UI thread through
 * runOnUiThread(this), with pendingAction as a one-slot mailbox that run clears when done.
 */
package javax.microedition.lcdui;

import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.jalrorel.sdk.android.AppCtrl;

public abstract class AndroidAdsBase implements Runnable, Animation.AnimationListener {

    /**
     * Auto show and hide durations, in seconds; a show time above zero turns on automatic
     * toggling.
     */
    protected static int ads_auto_show_time = 0;
    protected static int ads_auto_hide_time = 0;
    protected static int ads_auto_refresh_seconds = 3 * 60;
    protected static boolean ads_location_top = true;
    protected static boolean ads_overlay = true;
    private static Animation showAnimation = null;
    private static Animation hideAnimation = null;
    private static View bannerView = null;
    /**
     * bannerVisible is the caller's wish, bannerShown the state the loop should reach, and
     * currentShown the state it last applied; under auto timing the loop flips only bannerShown.
     */
    private static volatile boolean bannerVisible = false;
    private static volatile boolean bannerShown = false;
    private static volatile boolean currentShown = false;
    private static volatile boolean rotateRequested = false;
    /**
     * Measured on the first non-overlay show and reused afterwards to shift the canvas.
     */
    private static volatile int bannerHeight = 0;
    private static volatile boolean running = false;
    private static LinearLayout addLayout = null;
    /**
     * 0 means idle; any other value is an action waiting for run on the UI thread.
     */
    private volatile int pendingAction = 0;
    /**
     * Stays 0 until received is called, then holds CALLBACK_RECEIVED or CALLBACK_FAILED.
     */
    private volatile int callbackResult = 0;
    private static final int ACTION_INIT = -1;
    private static final int ACTION_SHOW = 1;
    private static final int ACTION_HIDE = 2;
    private static final int ACTION_ROTATE = 3;
    private static final int ACTION_CREATE = 4;
    private static final int ACTION_DESTROY = 5;
    private static final int CALLBACK_FAILED = 1;
    private static final int CALLBACK_RECEIVED = 2;

    /**
     * Must run off the UI thread. It waits for any earlier action, posts this one and, except for
     * ACTION_CREATE, blocks until run has reset pendingAction, so a call from the UI thread would
     * spin forever. Being synchronized keeps two callers from overwriting the slot.
     */
    private final synchronized void postAction(final int action) {

        waitIdle();

        pendingAction = action;
        AppCtrl.context.runOnUiThread(this);

        Thread.yield();

        if (action != ACTION_CREATE) {
            waitIdle();
        }
    }

    private boolean waitForResult() {
        // Polls every 40 ms with no timeout, so the banner thread stays here until the subclass
        // calls received.
        while (callbackResult == 0) {
            SystemClock.sleep(40);
        }

        return (callbackResult == CALLBACK_RECEIVED);
    }

    private final void waitIdle() {
        while (pendingAction != 0) {
            SystemClock.sleep(10);
        }
    }

    public void run() {
        try {
            // This method serves both as the banner thread's body and as each UI-thread action,
            // told apart by pendingAction.
            switch (pendingAction) {
                case ACTION_INIT:
                    // Cleared first, because the loop's own postAction calls wait for an idle slot
                    // and would otherwise never proceed.
                    pendingAction = 0;
                    runBannerLoop();
                    break;
                case ACTION_SHOW:
                    setVisibility(View.VISIBLE);
                    if (ads_overlay) {
                        // In overlay mode the banner fades in over 800 ms; otherwise it appears at
                        // once.
                        bannerView.startAnimation(showAnimation);
                    }
                    break;
                case ACTION_HIDE:
                    if (ads_overlay) {
                        // While fading out the banner stays visible until onAnimationEnd sets it
                        // GONE.
                        bannerView.startAnimation(hideAnimation);
                    } else {
                        setVisibility(View.GONE);
                    }
                    break;
                case ACTION_ROTATE:
                    setNextBanner(bannerView);
                    break;
                case ACTION_CREATE:
                    // The view is built once. A non-overlay banner gets an opaque black
                    // background, and the container is aligned top or bottom before the banner is
                    // added hidden.
                    if (bannerView == null) {
                        bannerView = getView();
                        if (ads_overlay) {
                            showAnimation = new AlphaAnimation(0, 1);
                            showAnimation.setDuration(800);
                            showAnimation.setAnimationListener(this);
                            hideAnimation = new AlphaAnimation(1, 0);
                            hideAnimation.setDuration(800);
                            hideAnimation.setAnimationListener(this);
                        } else {
                            bannerView.setBackgroundColor(0xFF000000);
                        }
                        addLayout.setGravity((ads_location_top ? Gravity.TOP : Gravity.BOTTOM));
                        setVisibility(View.GONE);
                        addLayout.addView(bannerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                case ACTION_DESTROY:
                    setVisibility(View.GONE);
                    if ((bannerView != null) && (addLayout != null)) {
                        addLayout.removeView(bannerView);
                        onDestroy(bannerView);
                    }
                    break;
            }
        } finally {
            // Reset even if a case throws, so threads waiting in waitIdle are released.
            pendingAction = 0;
        }
    }

    protected abstract View getView();

    protected abstract void setNextBanner(View view);

    protected abstract void onDestroy(View view);

    private void runBannerLoop() {

        postAction(ACTION_CREATE);
        // On a failed load the banner is removed, and callbackResult, running and bannerView are
        // reset, so prepare can start again.
        if (!waitForResult()) {
            postAction(ACTION_DESTROY);
            callbackResult = 0;
            running = false;
            bannerView = null;
            return;		// banner has failed to initialize
        }

        long showTime = 0;
        while (running) {
            // banner rotation handling
            if (rotateRequested) {
                rotateRequested = false;
                // Rotation runs under the surface holder's lock, as showing and hiding do.
                synchronized (AndroidUtils.midletview.surfHolder) {
                    postAction(ACTION_ROTATE);
                }
            }

            // Each change requested by show, hide or the timer is applied once. Under auto timing
            // the next switch is then scheduled: a show time of 30 and a hide time of 60 keep the
            // banner up 30 s and down 60 s.
            if (currentShown != bannerShown) {
                if (bannerShown) {
                    showBanner();
                    if (ads_auto_show_time > 0) {
                        showTime = System.currentTimeMillis() + ads_auto_show_time * 1000;
                    }
                } else {
                    hideBanner();
                    if (ads_auto_show_time > 0) {
                        showTime = System.currentTimeMillis() + ads_auto_hide_time * 1000;
                    }
                }
                currentShown = bannerShown;
            }
            // Polls every 100 ms until the wanted state changes, running is cleared or a rotation
            // is requested. Under auto timing with bannerVisible set, passing showTime flips
            // bannerShown here.
            while (currentShown == bannerShown && running && !rotateRequested) {
                if (ads_auto_show_time > 0 && currentShown == bannerShown && bannerVisible && System.currentTimeMillis() >= showTime) {
                    bannerShown = !bannerShown;
                    break;
                } else {
                    SystemClock.sleep(100);
                }
            }
        }
        // A non-overlay banner that is still shown is hidden first, so the canvas gets its space
        // back.
        if (currentShown && !ads_overlay) {
            hideBanner();
            currentShown = false;
        }
        postAction(ACTION_DESTROY);

        // Cleared last; deinit watches this field to know teardown has finished.
        bannerView = null;
    }

    private void showBanner() {
        if (AndroidUtils.midletview == null) {
            return;
        }
        // The canvas offsets and the show action change together under the surface holder's lock.
        synchronized (AndroidUtils.midletview.surfHolder) {
            postAction(ACTION_SHOW);
            if (!ads_overlay) {
                if (bannerHeight == 0) {
                    // Sleeps 40 ms at a time until the view has been laid out with a height of at
                    // least 1.
                    while (bannerView.getHeight() < 1) {
                        SystemClock.sleep(40);
                    }
                    bannerHeight = bannerView.getHeight();
                    Log.i("Activity", "ViewCode: " + bannerHeight);
                }
                // A top banner moves the canvas down by its height, and every non-overlay banner
                // shortens it. A 50-pixel top banner adds 50 to iGlobalCanvasDY and takes 50 from
                // iGlobalCanvasDH.
                if (ads_location_top) {
                    MidletView.iGlobalCanvasDY += bannerHeight;
                }
                MidletView.iGlobalCanvasDH -= bannerHeight;
                AndroidUtils.midletview.setCanvasSize(-1, -1);
            }
        }
    }

    private void hideBanner() {
        if (AndroidUtils.midletview == null) {
            return;
        }
        synchronized (AndroidUtils.midletview.surfHolder) {
            // Undoes showBanner's offsets with the same bannerHeight before posting the hide.
            if (!ads_overlay) {
                if (ads_location_top) {
                    MidletView.iGlobalCanvasDY -= bannerHeight;
                }
                MidletView.iGlobalCanvasDH += bannerHeight;
                AndroidUtils.midletview.setCanvasSize(-1, -1);
            }
            postAction(ACTION_HIDE);
        }
    }

    public static void init(int onTime, int offTime, int refreshTime, boolean atTop, boolean overlay) {
        throw new RuntimeException("empty init()");
    }

    public static final void rotate() {
        rotateRequested = true;
    }

    public static final boolean isBannerShown() {
        // Under auto timing this reports bannerVisible, the caller's request, rather than the
        // phase the timer is in.
        return (ads_auto_show_time > 0) ? bannerVisible : bannerShown;
    }

    public static final void show() {
        if (!isBannerShown()) {
            bannerVisible = true;
            bannerShown = true;
        }
    }

    public static final void hide() {
        if (isBannerShown()) {
            bannerVisible = false;
            bannerShown = false;
        }
    }

    /**
     * Do not call prepare() from multiple threads!!!
     */
    protected static final void prepare(AndroidAdsBase obj, int autoShowTime, int autoHideTime, int autoRefreshTime, boolean locationTop, boolean overlay) {

        // Ignored while a banner exists or the thread is running, so settings change only after
        // deinit has finished.
        if (bannerView == null && !running) {
            ads_auto_show_time = autoShowTime;
            ads_auto_hide_time = autoHideTime;
            ads_auto_refresh_seconds = autoRefreshTime;
            ads_location_top = locationTop;
            ads_overlay = overlay;

            addLayout = AppCtrl.getAddLayout();

            if (ads_auto_show_time < 1) {
                bannerVisible = true;
            }
            // The new thread's run sees ACTION_INIT and enters runBannerLoop.
            obj.pendingAction = ACTION_INIT;
            running = true;
            new Thread(obj).start();
            Thread.yield();
        }
    }

    /**
     * Stop and destroy the ads.
     */
    public static final void deinit() {
        running = false;
        Thread.yield();

        // Waits at most 90 × 30 ms = 2.7 s for the banner thread to clear bannerView, then returns
        // either way.
        for (int i = 0; bannerView != null && i < 90; i++) {
            SystemClock.sleep(30);
        }
    }

    protected void received(boolean success) {
        // Subclasses call this once the ad loads or fails; runBannerLoop waits for it after
        // ACTION_CREATE.
        callbackResult = (success) ? CALLBACK_RECEIVED : CALLBACK_FAILED;
    }

    public void setVisibility(int visibility) {
        if (addLayout != null) {
            addLayout.setVisibility(visibility);
        }
        if (bannerView != null) {
            bannerView.setVisibility(visibility);
        }
    }

    public void onAnimationEnd(Animation animation) {
        // Only the end of the fade-out hides the views; the end of the fade-in changes nothing.
        if (ads_overlay && animation == hideAnimation) {
            setVisibility(View.GONE);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
