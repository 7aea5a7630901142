/*
 * Switches the game between levels and scenes. It also runs per-frame housekeeping on the thread
 * that owns the GL context. A call to loadLevel(int, int) only records the requested level and
 * scene. The next update builds the matching BaseScene, loads its assets, queues music and
 * initialises it, while a full-screen waiting dialog is posted to the UI thread. Each update
 * handles wake-up, pending music and registered actions, then any pending load, and finally the
 * current scene's update and back-key handling, in that order. Splash logos are handed out one at
 * a time, and lifecycle and purchase callbacks are forwarded to the current scene through shared
 * static fields.
 */
package com.jalrorel.game.kingdom.scene;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.R;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.Appearance;
import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.game.kingdom.loaders.BitmapsLoader;
import com.jalrorel.game.kingdom.loaders.GameLoader;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SceneProcessor {


    /**
     * Scene that receives update, back-key and lifecycle calls. It is null until the first load
     * and is replaced by every non-reload load.
     */
    public static BaseScene curLevel;
    /**
     * A value of -1 means no load is pending. loadLevel(int, int) sets both values, and update
     * resets levelToLoad to -1 once the load has run.
     */
    private static int levelToLoad = -1, sceneToLoad = -1;
    /**
     * Holds the level number, not the scene number, of the last request. loadLevel compares it
     * with the next request to decide whether that request is a reload.
     */
    public static int currentScene = -1;
    /**
     * When set, the next load keeps the current scene object and only re-reads bitmaps, textures
     * and GL buffers.
     */
    private static boolean reload = false;
    /**
     * While true, every update calls processWakeUp, which clears the flag once the app is started,
     * unpaused and unblocked.
     */
    public static boolean bWakeUp = false;

    /**
     * Dialog shown while a level loads. A later update dismisses it once no load is pending.
     */
    public static Dialog d;

    /**
     * Makes the next loading dialog use createPassed instead of create. It is cleared after one
     * use.
     */
    public static boolean passed = false;

    public static boolean dataLoaded = true;

    /**
     * The dialog is built and shown asynchronously on the UI thread, so the load below starts
     * without waiting for it. While the logo is showing, no dialog is posted at all.
     */
    public static void update(GL10 gl) {
        if (bWakeUp) processWakeUp();
        processMusic();
        processUpdateActions();
        if (levelToLoad != -1) {
            if (!GlRenderer.logo)
                Main.context.runOnUiThread(new Runnable() {
                    public void run() {
                        // The passed flag is read on the UI thread when the posted Runnable runs,
                        // not when update posts it.
                        if (passed) {
                            d = createPassed();
                        } else {
                            d = create();
                        }
                        passed = false;
                        d.show();
                    }
                });
            loadLevel(gl);
            // The request is consumed here, after the load. Because of this, a request stored
            // while loadLevel(gl) is running is cleared together with it.
            levelToLoad = -1;
        } else {
            // update keeps running, so this dismiss is posted on every frame for as long as the
            // dialog still reports isShowing.
            if (d != null && d.isShowing()) {
                Main.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        d.dismiss();
                    }
                });
            }
        }
        if (curLevel != null) {
            curLevel.update(gl);
            // Main.backKey is consumed only when a scene exists. Otherwise the flag stays set
            // until a scene is loaded.
            if (Main.backKey) {
                curLevel.onBack(gl);
                Main.backKey = false;
            }
        }
    }

    /**
     * Only stores the request; the actual work happens on the next update on the GL thread. Asking
     * again for the level already in currentScene, while GlRenderer.firstTime is true and a scene
     * exists, turns the request into a reload.
     */
    public static void loadLevel(int numOfLevel, int numOfScene) {
        if (numOfLevel == currentScene && GlRenderer.firstTime && curLevel != null) {
            reload = true;
        }
        // While the profile asks for the achievement screen, any request (except a reload or
        // during the logo) is redirected to the main menu's achievement scene, and the requested pair is remembered
        // in achievmentsFromMap.
        if ((Profile.curProfile.goToAchievmentScreen == 1) && !reload && !GlRenderer.logo) {
            MainMenuScene.achievmentsFromMap = new int[]{numOfLevel, numOfScene};
            levelToLoad = SceneConstants.LEVEL_MAINMENU;
            sceneToLoad = MainMenuScene.SCENE_MAINMENU_ACHIEVMENTS;
            currentScene = SceneConstants.LEVEL_MAINMENU;
        } else {
            levelToLoad = numOfLevel;
            sceneToLoad = numOfScene;
            currentScene = numOfLevel;
        }
    }

    /**
     * Has two paths. A reload rebuilds GPU resources for the existing scene. Any other request
     * creates a new scene object and initialises it.
     */
    private static void loadLevel(GL10 gl) {
        if (reload) {
            try {
                // Re-decodes the scene atlas (atlas 0) with the indexes in
                // CurrentData.atlasIndexesToLoad. For the global map it also decodes atlas 1 with
                // the one-element index list [1], then uploads the textures. A failure is printed,
                // and the buffer rebuild below still runs.
                LoadData.sceneBitmap = BitmapsLoader.load(LoadData.atlases.get(0), CurrentData.atlasIndexesToLoad);
                if (levelToLoad == SceneConstants.LEVEL_GLOBALMAP) {
                    List<Integer> globalmapItemsAtlasIndexes = new ArrayList<Integer>(1);
                    globalmapItemsAtlasIndexes.add(1);
                    LoadData.globalmapItemsBitmap = BitmapsLoader.load(LoadData.atlases.get(1), globalmapItemsAtlasIndexes);
                }
                Texture.loadTextures(gl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The text area calls need a GL11 cast, so buffers are rebuilt only when GL11 is
            // supported.
            if (GlRenderer.gl11Supported) {
                GenaTextarea.clear((GL11) gl);
                GlDataManager.prepareBuffers(gl);
                GenaTextarea.reset((GL11) gl);
            }
            // Clears the flag so the next request builds a new scene, unless the reload condition
            // is met again.
            reload = false;

            Appearance.reset();
        } else {
            // Each case creates the scene before GameLoader loads that level's assets. A level
            // number with no case leaves curLevel unchanged, and the steps after the switch then
            // run on that previous scene.
            switch (levelToLoad) {
                case SceneConstants.LEVEL_MAINMENU:
                    curLevel = new MainMenuScene();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_GLOBALMAP:
                    curLevel = new GlobalMapScene();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_MACH3GAME:
                    curLevel = new MachGameStarter();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    ((MachGameStarter) curLevel).startGame(GlobalMapScene.levelFileName);
                    break;
                case SceneConstants.LEVEL_STORY:
                    curLevel = new SceneStory(sceneToLoad);
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_BALANCE:
                    curLevel = new SceneBalance(sceneToLoad);
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_ISPY:
                    curLevel = new SceneISpy(sceneToLoad);
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_PUZZLE:
                    curLevel = new ScenePazzle(sceneToLoad);
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_WORDS:
                    curLevel = new SceneWords();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_TOWN:
                    curLevel = new SceneTown();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
                case SceneConstants.LEVEL_HELP:
                    curLevel = new HelpScene();
                    GameLoader.loadLevel(levelToLoad, sceneToLoad, gl);
                    break;
            }


            // The story level keeps the music already playing; every other level queues music1.ogg, which
            // processMusic starts later.
            if (levelToLoad != SceneConstants.LEVEL_STORY && !GlRenderer.logo) {
                setMusic("music1.ogg");
            }
            // Order matters here: GL buffers are prepared first, then the level's text, then
            // initScene for the requested scene.
            GlDataManager.prepareBuffers(gl);
            curLevel.initTextForLevel();
            curLevel.initScene(sceneToLoad, gl);

            // Both Main values are reset to -1 for the new scene.
            Main.lastPath = Main.lastGlow = -1;
        }
    }

    /**
     * Index of the next entry in STR_LOGOS. It only increases, so each logo file is tried at most
     * once per process.
     */
    private static int iLogoBmpNum = 0;

    /**
     * Logo files in display order. The last entry is treated as the full-screen splash, and
     * entries 2 and 3 get integer upscaling.
     */
    public static final String[] STR_LOGOS =
            {
                    "prov.png",
                    "prov2.png",
                    "menu/logo1.png",
                    "menu/logo2.png",
                    "menu/splash.jpg",
            };


    /**
     * Background colour per logo. A nonzero value centres the logo on a screen-sized bitmap filled
     * with that colour. Since every entry here is 0, logos take the splash or scaling branches
     * instead.
     */
    public static final int[] I_LOGOS_BG =
            {
                    0x00000000,
                    0x00000000,
                    0x00000000,
                    0x00000000,
                    0x00000000,
            };


    /**
     * Walks the remaining entries and skips files that fail to load. It returns the first bitmap
     * it gets, or null once every entry has been tried.
     */
    public static final Bitmap getNextLogoBitmap() {
        Bitmap ret_val = null;
        while (iLogoBmpNum < STR_LOGOS.length) {
            try {
                ret_val = loadBimap(STR_LOGOS[iLogoBmpNum]);
                if (ret_val != null && I_LOGOS_BG[iLogoBmpNum] != 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    Main.context.getWindowManager().getDefaultDisplay().getMetrics(dm);

                    Bitmap bmpTmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                    Canvas canvTmp = new Canvas(bmpTmp);
                    canvTmp.drawColor(I_LOGOS_BG[iLogoBmpNum]);
                    canvTmp.drawBitmap(ret_val, (bmpTmp.getWidth() - ret_val.getWidth()) / 2, (bmpTmp.getHeight() - ret_val.getHeight()) / 2, new Paint());
                    ret_val.recycle();
                    ret_val = bmpTmp;

                } else
                    // the last logo (splash) is stretched manually to fill the screen
                    if (ret_val != null && iLogoBmpNum == (STR_LOGOS.length - 1)) {
                        DisplayMetrics dm = new DisplayMetrics();
                        Main.context.getWindowManager().getDefaultDisplay().getMetrics(dm);

                        // Stretches the splash so it covers the screen, cropping the overflow
                        // evenly on both sides. For example, an 800x480 screen (ratio 1.667) and a
                        // 1024x768 splash (ratio 1.333): the screen is wider, so delta_k =
                        // (800/1.333 - 480)/2 = 60. dst becomes (0, -60, 800, 540), which crops 60
                        // px at the top and the bottom.
                        float ar_screen = (float) dm.widthPixels / (float) dm.heightPixels;
                        float ar_bmp = (float) ret_val.getWidth() / (float) ret_val.getHeight();

                        // Ratios within 0.004 of each other count as equal, and the splash is then
                        // returned unscaled.
                        if (Math.abs(ar_screen - ar_bmp) > 0.004f) {
                            boolean screen_widther = ar_screen > ar_bmp;
                            int delta_k = (int) (screen_widther ? ((dm.widthPixels / ar_bmp - dm.heightPixels) / 2.0f) : ((dm.heightPixels * ar_bmp - dm.widthPixels) / 2.0f));

                            Bitmap tmpBmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                            Canvas tmpCanv = new Canvas(tmpBmp);
                            Rect dst = new Rect(screen_widther ? 0 : -delta_k, screen_widther ? -delta_k : 0, screen_widther ? dm.widthPixels : dm.widthPixels + delta_k, screen_widther ? dm.heightPixels + delta_k : dm.heightPixels);
                            tmpCanv.drawBitmap(ret_val, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG));
                            ret_val.recycle();
                            ret_val = tmpBmp;
                        }
                    } else if (ret_val != null && (iLogoBmpNum == 2 || iLogoBmpNum == 3)) {
                        //scale
                        DisplayMetrics dm = new DisplayMetrics();
                        Main.context.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Largest whole factor that keeps the logo within three quarters of the
                        // screen in both directions. For example, a 1280x720 screen and a 300x200
                        // logo give min(960/300, 540/200) = min(3, 2) = 2, so the logo becomes
                        // 600x400. A factor of 0 or 1 leaves the logo as loaded.
                        int scale = Math.min((dm.widthPixels - (dm.widthPixels >> 2)) / ret_val.getWidth(), (dm.heightPixels - (dm.heightPixels >> 2)) / ret_val.getHeight());
                        if (scale > 1) {

                            Bitmap tmpBmp = Bitmap.createBitmap(ret_val.getWidth() * scale, ret_val.getHeight() * scale, Bitmap.Config.ARGB_8888);
                            Canvas tmpCanv = new Canvas(tmpBmp);
                            Rect dst = new Rect(0, 0, ret_val.getWidth() * scale, ret_val.getHeight() * scale);
                            tmpCanv.drawBitmap(ret_val, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG));
                            ret_val.recycle();
                            ret_val = tmpBmp;
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Advances even when loading failed, so a missing or broken file is skipped rather
            // than retried.
            ++iLogoBmpNum;
            if (ret_val != null) {
                break;
            }
        }

        return ret_val;
    }


    /**
     * Returns null when the stream cannot be opened or decoding throws. It also returns null when
     * BitmapFactory cannot decode the data.
     */
    public static Bitmap loadBimap(String file) {
        Bitmap bmp = null;
        try {
            InputStream is = Utils.getResourceAsStream(file);
            bmp = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {
        }

        return bmp;
    }

    /**
     * Pending track name. processMusic plays it on the first update where that is allowed, then
     * clears it.
     */
    private static String music = null;


    /**
     * A null name stops the music at once. Any other name is only queued until processMusic runs.
     */
    public static final void setMusic(String name) {
        music = name;
        if (music == null) {
            SoundManager.stopMusic();
        }
    }

    /**
     * Music is held back during the logo and while the app is paused or blocked. The name stays
     * queued, and a later update retries it.
     */
    private static final void processMusic() {
        if (music != null && !GlRenderer.logo && !Main.bPaused && !Main.bBlocked) {
            SoundManager.playMusic(music);
            music = null;
        }
    }

    /**
     * Actions run on every update until removeUpdateAction is called for them. Vector keeps add
     * and remove from other threads synchronized.
     */
    private static final Vector<Runnable> UPDATE_ACTIONS = new Vector<Runnable>();

    /**
     * The size check outside the lock only skips the empty case cheaply. Under the lock the list
     * is copied first, so an action that adds or removes actions changes only the next pass. An
     * exception from one action is printed and does not stop the others.
     */
    private static final void processUpdateActions() {
        if (UPDATE_ACTIONS.size() > 0) {
            synchronized (UPDATE_ACTIONS) {
                int size = UPDATE_ACTIONS.size();
                Runnable[] ACTS = new Runnable[size];

                for (int i = 0; i < size; i++) {
                    ACTS[i] = (UPDATE_ACTIONS.elementAt(i));
                }

                for (int i = 0; i < size; i++) {
                    try {
                        ACTS[i].run();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static final void addUpdateAction(Runnable act) {
        UPDATE_ACTIONS.add(act);
    }

    public static final void removeUpdateAction(Runnable act) {
        UPDATE_ACTIONS.remove(act);
    }

    /**
     * While the app is not ready, this sleeps 10 ms inside the GL update and leaves bWakeUp set,
     * so the next update tries again. Once ready, it restarts the current music (except during the
     * logo) and forwards onResume to the scene.
     */
    private static final void processWakeUp() {
        if (Main.bStarted && !Main.bPaused && !Main.bBlocked) {
            bWakeUp = false;
            if (!GlRenderer.logo)
                SoundManager.playCurrenMusic();

            onResume();
        } else {
            SystemClock.sleep(10);
        }
    }

    /**
     * Forwards the result to the current scene. It does nothing without a scene, and any exception
     * the scene throws is printed.
     */
    public static final void onEndYourCraftAction(int action, String message, Object data) {
        try {
            if (null != curLevel) {
                curLevel.onEndYourCraftAction(action, message, data);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    public static final void onEndPurchase(String message) {
        try {
            if (null != curLevel) {
                curLevel.onEndPurchase(message);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static final void processApplyProduct(int id) {
        try {
            // Both recheck flags are set before forwarding, even when no scene is loaded.
            GlobalMapScene.bForceRecheckLevelComplete = true;
            SceneTown.bForceRecheckLevelComplete = true;

            if (null != curLevel) {
                curLevel.processApplyProduct(id);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static final void onPause() {
        try {
            if (null != curLevel) {
                curLevel.onPause();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static final void onResume() {
        try {
            if (null != curLevel) {
                curLevel.onResume();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    public static final void hardHideDialog() {

    }

    /**
     * Loading dialog separate from d. It is shown and hidden through pdSYNCH so the two calls
     * never overlap.
     */
    public static Dialog pd = null;

    public static final Object pdSYNCH = new Object();

    /**
     * Blocks its caller until the dialog is showing. It must not be called on the UI thread,
     * because the wait loop depends on the posted Runnable running there. If the dialog is already
     * showing, it returns at once without touching the start time.
     */
    public static final void showLoadingDialog() {

        synchronized (pdSYNCH) {
            if (pd == null || !pd.isShowing()) {
                Main.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd = SceneProcessor.create();
                        pd.show();
                    }
                });
                Thread.yield();
                while (pd == null || !pd.isShowing()) {
                    SystemClock.sleep(20);
                }
                // Start time used by hideLoadingDialog to enforce the minimum display time.
                lWaitDialogStartTime = System.currentTimeMillis();
            }
        }
    }

    private static long lWaitDialogStartTime = 0;


    /**
     * If the dialog has been visible for 400 ms, this first sleeps the remaining 1100 ms. It then
     * posts the dismiss and waits up to 50 × 20 ms = 1 second for the UI thread to clear pd.
     */
    public static final void hideLoadingDialog() {
        synchronized (pdSYNCH) {

            // keep the dialog visible for at least 1.5 seconds
            long dT = Math.abs(System.currentTimeMillis() - lWaitDialogStartTime);
            if (dT < 1500) SystemClock.sleep(1500 - dT);

            Main.context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pd.dismiss();
                        pd = null;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                }
            });
            Thread.yield();
            int show = 0;
            while (pd != null && ((show++) < 50)) {
                SystemClock.sleep(20);
            }
        }
    }

    /**
     * Builds a full-screen translucent dialog with an icon that turns once every 5 seconds,
     * forever. Any dialog still held in d is dismissed first. If building throws, a plain
     * ProgressDialog is returned instead. Both callers shown run this on the UI thread.
     */
    public static Dialog create() {
        Dialog dialog = null;

        try {
            if (d != null) d.dismiss();
            dialog = new Dialog(Main.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            LinearLayout lay = new LinearLayout(Main.context);

            lay.setOrientation(LinearLayout.VERTICAL);
            lay.setGravity(Gravity.CENTER);
            lay.setBackgroundResource(R.drawable.waitbg);
            lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;

            ImageView iw = new ImageView(Main.context);
            iw.setImageResource(R.drawable.waiticon);
            RotateAnimation ra = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(5000);
            ra.setRepeatCount(Animation.INFINITE);
            ra.setInterpolator(new LinearInterpolator());

            iw.startAnimation(ra);

            lay.addView(iw, lp);

            // The dialog cannot be cancelled, and the key listener consumes every key except
            // volume up and down. Back therefore cannot close it, and only code can dismiss it.
            dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        return false;
                    else
                        return true;
                }
            });

            dialog.setContentView(lay);
        } catch (Exception e) {
            dialog = new ProgressDialog(Main.context);
        }
        return dialog;
    }


    /**
     * Same as create except for the night-sky background and a different icon. Its icon turns
     * once, a full 360 degrees over 4 seconds, and does not repeat.
     */
    public static Dialog createPassed() {
        Dialog dialog = null;

        try {
            if (d != null) d.dismiss();
            dialog = new Dialog(Main.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            LinearLayout lay = new LinearLayout(Main.context);

            lay.setOrientation(LinearLayout.VERTICAL);
            lay.setGravity(Gravity.CENTER);
            lay.setBackgroundResource(R.drawable.nightsky);
            lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;

            ImageView iw = new ImageView(Main.context);
            iw.setImageResource(R.drawable.loadicon);
            RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(4000);
            iw.startAnimation(ra);
            lay.addView(iw, lp);

            dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        return false;
                    else
                        return true;
                }
            });

            dialog.setContentView(lay);
        } catch (Exception e) {
            dialog = new ProgressDialog(Main.context);
        }
        return dialog;
    }
}
