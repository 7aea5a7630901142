/*
 * Abstract base for the game's scenes, which shares the per-frame input and hint handling that
 * concrete scenes build on. update runs once per frame and, in order: raises a pending win dialog,
 * resumes or fires hints, runs effects, sends a button tap (Main.lastPath) through processHint to
 * the subclass's processPressed, then moves queued motion events from events1 (guarded by lock1)
 * to processMotionEvent. Hint state is static and shared by all scenes; currentHints is a queue
 * whose head is the hint on screen, and an open hint blocks taps until it is dismissed. initScene
 * applies per-scene node visibility from sceneData and reloads the atlas bitmap only when the
 * needed atlas indexes change.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.constants.PathConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.game.kingdom.games.mach3game.utils.EffectManager;
import com.jalrorel.game.kingdom.importers.ObjectImporter;
import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.game.kingdom.loaders.BitmapsLoader;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.sdk.ServerAd;
import com.jalrorel.sdk.ServerArticles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class BaseScene implements PathConstants {

    public static final int ACTION_AUTH = 0;
    public static final int ACTION_SCORES = 2;
    public static final int ACTION_SYNCH_ACHEIVEMENTS = 3;
    /**
     * Passed to showQueryDialog by update when Main.bayWinGame is set.
     */
    public static final int WIN_GAME = -10;
    protected static final int MOVE_STUCK_ZONE = 5;
    /**
     * DL, DR, UL, UR and ACHIV serve both as pointer styles in hintDescription column 0 and as
     * child IDs inside hintObect that showHint toggles.
     */
    public static final int DL = 5000;
    public static final int DR = 3000;
    public static final int UL = 4000;
    public static final int UR = 2000;
    /**
     * Child ID of the text area inside hintObect that receives the hint text.
     */
    public static final int TA_HINT = 6 * 1000;
    public static final int ACHIV = 1000;

    // { направление подсказки, ID текста, путь для закрытия (-1 - любой тап), объект, к которому привязана подсказка (0 - центр) }
    public static int[][] hintDescription = {
            {UR, 676, -1, 3013 * 1000},//0
            {DL, 677, -1, 5011 * 1000},//1
            {UL, 678, -1, 3016 * 1000},//2
            {UL, 679, -1, 5003 * 1000},//3
            {UL, 680, -1, 3002 * 1000},//4
            {UL, 681, -1, 3001 * 1000},//5
            {ACHIV, 682, -1, 2000 * 1000},//6
            {DL, 684, -1, 10015 * 1000},//7
            {DR, 683, -1, 10001 * 1000},//8
            {UL, 685, -1, 6016 * 1000},//9
            {DR, 686, -1, 2022 * 1000},//10
            {UR, 687, -1, 2022 * 1000},//11
            {DL, 688, -1, 2021 * 1000},//12
            {DL, 696, 0, 0},//13
            {UL, 697, 0, 0},//14
            {DL, 698, 0, 0},//15
            {DL, 699, 0, 0},//16
            {DL, 700, -1, 4003 * 1000},//17
            {UL, 701, -1, 5001 * 1000},//18
            {UL, 702, -1, 6010 * 1000},//19
            {DR, 703, -1, 4005 * 1000},//20
            {DR, 704, -1, 0},//21
            {UR, 705, -1, 5002 * 1000},//22
            {DL, 706, 0, 0},//23
            {ACHIV, 707, -1, 0},//24
            {DL, 710, -1, 0},//25
            {UR, 712, -1, 0},//26
            {UR, 708, -1, 0},//27
            {UR, 709, -1, 0},//28

            {UL, 711, -1, 5001 * 1000},//29
            {UL, 46, -1, 6011 * 1000},//30
            {UL, 47, -1, 6012 * 1000},//31
            {UR, 48, -1, 6013 * 1000},//32
            {UR, 49, -1, 6014 * 1000},//33
            {UR, 50, -1, 6015 * 1000},//34
            {UR, 51, -1, 6016 * 1000},//35
            {DL, 693, -1, 1001 * 1000},//36
            {DL, 692, -1, 1007 * 1000},//37
            {DR, 694, -1, 1002 * 1000},//38
            {DL, 690, -1, 1006 * 1000},//39
            {DL, 691, -1, 2030 * 1000},//40
            {DL, 713, 1034*1000, 1001*1000},//41
            {DL, 714,2012*1000, 1005*1000},//42
            {DR, 715, -1, 15011 * 1000},//43
            {DL, 716, 2012*1000, 1005*1000},//44
            {DR, 717,-1, 11001 * 1000},//45
            {DR, 718, 2011*1000, 1004*1000},//46
            {DR, 719, 2018*1000, 1011*1000},//47
            {DR, 720, -1, 1002 * 1000},//48
            {DR, 721, -1, 11004 * 1000},//49
            {ACHIV, 724, -1, 2000 * 1000},//50
            {DR, 725, -1, 9000000},//51
            {DR, 726, -1, 9000000},//52
            {UL, 727, -1, 3002 * 1000},//53
            {ACHIV, 728, -1, 0},//54
            {DR, 729, -1, 0},//55
            {UL, 730, -1, 0},//56
            {ACHIV, 731, -1, 0},//57
            {DL, 722, 16017*1000, 16042*1000},//58
            {ACHIV, 723, -1, 0},//59
            {ACHIV, 320, -1, 0},//60
            {ACHIV, 794, -1, 0},//61
    };


    /**
     * The one hint node shared by every scene, built by loadHint; showHint and removeHint use it
     * without a null check, so loadHint must run first.
     */
    public static GenaNode hintObect;
    /**
     * A pending delayed hint: hintDelay is its ID, or -1 for none, and hintDelayTime is when
     * update fires it.
     */
    public static long hintDelayTime = 0;
    public static int hintDelay = -1;
    public static ArrayList<Integer> currentHints = new ArrayList<Integer>();
    /**
     * Set by pauseHint; update re-shows the hint once no dialog or tutorial is active.
     */
    private static boolean hintPaused = false;
    /**
     * lock1 guards events1, which collects motion events; events is the copy that one frame works
     * on.
     */
    public static final Object lock1 = new Object();
    public static List<MotionEvent> events1 = new ArrayList<MotionEvent>();
    protected static List<MotionEvent> events = new ArrayList<MotionEvent>();
    /**
     * Time the current hint was shown; processHint uses it to block taps for a short time after a
     * hint appears.
     */
    public static long lastPressed = 0;
    public static long averDifTime;

    public int curScene;
    public boolean gameEnd = false;
    /**
     * While true, no tap is filtered by hints, delayed hints wait, motion events are dropped and
     * onResume keeps the timer paused.
     */
    public boolean showQurey = false;
    public boolean isTutorial = false;
    private int exitButtonID = -1;
    /**
     * One-shot flag: skips the tap sound for a single processed tap, then resets.
     */
    protected boolean bIgnoreTapSound = false;
    /**
     * One-shot request, handled in the next update, to close the visible hint.
     */
    protected boolean bForceRemoveHint = false;
    /**
     * One row of atlas indexes per scene index; a single row is used for every scene.
     */
    protected int[][] atlasIndexesToLoadOnStart;
    /**
     * Per scene, a flat row of {node ID, visibility} pairs; a single row serves every scene.
     */
    public int[][] sceneData = {};
    /**
     * Flat triples {node ID, text ID, app value} for initTextForLevel.
     */
    public int[] levelText = {};
    public int[][] glowButtons = {};// { ID в пикинге, ID в сцене }

    public ArrayList<String> sounds = new ArrayList<String>();
    private boolean prev_gameEnd = false;

    public abstract String getLevelFileName();

    public abstract String getAtlasFileName();

    public abstract void onBack(GL10 gl);

    public abstract boolean isInterfacePath(int path);

    public abstract void processPressed(int path, GL10 gl);

    /**
     * Clears the static hint queue and any pending delayed hint, so a new scene starts without
     * hints left over from the last one.
     */
    public BaseScene() {
        removeHints();
    }

    public void hintRemoved(int ID) {}

    /**
     * Imports the hint node, tags it with user ID 99999999, adds it to the world and hides it
     * until showHint is called.
     */
    public void loadHint() {
        hintObect = ObjectImporter.load(0, "oHnt", "font/");
        hintObect.setUserID(99999999);
        CurrentData.gameWorld.addChild(hintObect);
        hintObect.setRenderingEnable(false);
    }

    public void initTextForLevel() {
        // Steps by 3 through the triples; IDs that are missing or not text areas are skipped.
        for (int i = 0; i < levelText.length; i += 3) {
            int ID = levelText[i];
            GenaNode element = find(ID);
            if (element != null && element instanceof GenaTextarea) {
                String text = FontManager.getText(levelText[i + 1]);
                int app = levelText[i + 2];
                ((GenaTextarea) element).setText(text, app);
            }
        }
    }

    public void redrawText(int id, String txt, int app) {
        GenaNode element = find(id);
        if (element != null && element instanceof GenaTextarea) {
            ((GenaTextarea) element).setText(txt, app);
        }
    }

    public void initScene(int scene, GL10 gl) {
        ServerAd.stop(0, true);
        ServerArticles.hideButton(0);
        // Checking the first row's length avoids indexing into empty rows.
        if (glowButtons.length != 0 && glowButtons[0].length != 0) {
            for (int i = 0; i < glowButtons.length; i++) {
                GenaNode node = find(glowButtons[i][1]);
                if (node != null) {
                    node.setRenderingEnable(false);
                }
            }
        }
        // All visibility and atlas setup below is skipped when sceneData is empty.
        if (sceneData.length != 0) {
            int data = scene;
            if (sceneData.length == 1) {
                data = 0;
            }
            hideObjects(data);

            // если атласы для текущей сцены не загружены - грузим
            int[] currentAtlasIndexes = new int[CurrentData.atlasIndexesToLoad.size()];
            for (int i = 0; i < currentAtlasIndexes.length; i++) {
                currentAtlasIndexes[i] = CurrentData.atlasIndexesToLoad.get(i);
            }

            data = scene;
            if (atlasIndexesToLoadOnStart.length == 1) {
                data = 0;
            }
            if (!Arrays.equals(currentAtlasIndexes, atlasIndexesToLoadOnStart[data])) {
                // The previous bitmap is freed before the new atlas is loaded.
                if (LoadData.sceneBitmap != null && !LoadData.sceneBitmap.isRecycled()) {
                    LoadData.sceneBitmap.recycle();
                }
                // The index list is rebuilt, the bitmap is loaded and passed to
                // Texture.prepareGLTexture with 2, then the bitmap is recycled straight after.
                prepareCurrentDataAtlasIndexes(data);
                LoadData.sceneBitmap = BitmapsLoader.load(LoadData.atlases.get(0), CurrentData.atlasIndexesToLoad);
                Texture.prepareGLTexture(gl, 2);
                LoadData.sceneBitmap.recycle();
            }
            // Touches queued while loading are dropped so they don't reach the new scene.
            synchronized (lock1) {
                events1.clear();
            }
            curScene = scene;
        }
    }

    public void hideObjects(int data) {
        for (int i = 0; i < sceneData[data].length; i += 2) {
            int ID = sceneData[data][i];
            GenaNode node = find(ID);
            if (node != null) {
                // A nonzero flag shows the node and zero hides it.
                node.setRenderingEnable(sceneData[data][i + 1] != 0);
            }
        }
    }

    public void update(GL10 gl) {
        // The win flag is consumed once, so the dialog opens a single time.
        if (Main.bayWinGame) {
            showQueryDialog(WIN_GAME);
            Main.bayWinGame = false;
        }

        if (hintPaused && !showQurey && !isTutorial) {
            hintPaused = false;
            if (hintObect != null && !BaseScene.currentHints.isEmpty()) {
                hintObect.setRenderingEnable(true);
            }
        }
        // A delayed hint fires once its time has passed, but waits while a dialog is open; addHint
        // may still refuse it if it was already seen.
        if (hintDelay != -1 && System.currentTimeMillis() > hintDelayTime && !showQurey) {
            addHint(hintDelay);
            hintDelay = -1;
        }

        EffectManager.processEffects();
        processDefenceTick(null);

        if (bForceRemoveHint) {
            try {
                // Closes the hint only if it is visible; an exception, such as a null hintObect,
                // is printed, and the flag is cleared either way.
                if (hintObect.isRenderingEnabled()) {
                    removeHint();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            bForceRemoveHint = false;
        }

        if (Main.lastPath != -1) {
            // A tap runs only when lastPath equals lastGlow, and then only if processHint lets it
            // through or it is the exit button.
            if (Main.lastGlow == Main.lastPath) {
                if (processHint(Main.lastPath) || (Main.lastPath == exitButtonID)) {
                    processPressed(Main.lastPath, gl);
                    if (bIgnoreTapSound) {
                        bIgnoreTapSound = false;
                    } else {
                        playTapSound(Main.lastPath);
                    }
                }
            }
            // Resetting lastPath and turning off the glow (which also sets lastGlow to -1) means
            // each tap is handled in a single frame.
            Main.lastPath = -1;
            glowElement(Main.lastGlow, false);
        }

        // Motion events are dropped once the game has ended or while an interface button is
        // glowing; a hint that blocks the tap also drops them.
        if (!gameEnd && !isInterfacePath(Main.lastGlow)) {
            if (!events1.isEmpty()) {
                if (processHint(-1)) {
                    processEvent();
                } else {
                    synchronized (lock1) {
                        events1.clear();
                    }
                }
            }
        } else {
            synchronized (lock1) {
                events1.clear();
            }
        }
        prev_gameEnd = gameEnd;
    }

    /**
     * Clears both tap paths and queued events together under the lock.
     */
    public static final void clearControlEvents() {
        synchronized (lock1) {
            Main.lastGlow = -1;
            Main.lastPath = -1;
            events1.clear();
        }
    }

    private void processEvent() {
        // Only the swap is done under lock1, so the other side that fills events1 is held up only
        // briefly.
        synchronized (lock1) {
            events.addAll(events1);
            events1.clear();
        }

        // With a dialog open, the events are still drained but discarded.
        if (!showQurey) {
            processMotionEvent();
        }
        events.clear();
    }

    public void processMotionEvent() {}

    public void glowElement(int lastGlow, boolean visible) {
        // Every row whose picking ID matches is toggled; hiding also clears Main.lastGlow.
        for (int i = 0; i < glowButtons.length; i++) {
            if (lastGlow == glowButtons[i][0]) {
                int ID = glowButtons[i][1];
                GenaNode element = find(ID);
                if (element != null) {
                    element.setRenderingEnable(visible);
                }
            }
        }
        if (!visible) {
            Main.lastGlow = -1;
        }
    }

    public void glowElementAll(boolean visible) {
        for (int i = 0; i < glowButtons.length; i++) {
            int ID = glowButtons[i][1];
            GenaNode element = find(ID);
            if (element != null) {
                element.setRenderingEnable(visible);
            }
        }
    }

    /**
     * Splits a composite ID into levels and looks each one up under the last: 3013005 finds
     * 3000000 in the world, then 13000, then 5. For 2044000 it finds 2000000, then 44000, and the
     * remainder 0 is skipped. Zero parts are skipped, so 0 returns gameWorld itself; a level that
     * is not found yields null.
     */
    public static GenaNode find(int id) {
        GenaNode element = CurrentData.gameWorld;
        if (id / 1000000 > 0) {
            element = element.find(id / 1000000 * 1000000);
        }
        int i = id % 1000000;
        if (i / 1000 > 0 && element != null) {
            element = element.find(i / 1000 * 1000);
        }
        int remainder = i % 1000;
        if (remainder > 0 && element != null) {
            element = element.find(remainder);
        }
        return element;
    }

    // Преобразует экранную x-координату в координату текущей 3D-сцены
    protected static float get3DX(float screenX) {
        return RectanglesManager.scaleX * screenX;
    }

    // Преобразует экранную y-координату в координату текущей 3D-сцены
    protected static float get3DY(float screenY) {
        return RectanglesManager.scaleY * screenY;
    }

    /**
     * Replaces CurrentData.atlasIndexesToLoad with the scene's row, or the single shared row.
     */
    public void prepareCurrentDataAtlasIndexes(int numOfScene) {
        CurrentData.atlasIndexesToLoad.clear();
        int data = numOfScene;
        if (atlasIndexesToLoadOnStart.length == 1) {
            data = 0;
        }
        int[] startAtlasIndexes = atlasIndexesToLoadOnStart[data];

        for (int i = 0; i < startAtlasIndexes.length; i++) {
            CurrentData.atlasIndexesToLoad.add(startAtlasIndexes[i]);
        }
    }

    public void loadSounds() {
        if (sounds != null) {
            Main.sounds.initSounds(sounds);
        }
    }

    /**
     * The default plays the same sound for every path.
     */
    public void playTapSound(int i) {
        SoundManager.playSound("btn_down.ogg");
    }

    /**
     * Returns whether a tap may proceed. A dialog lets it through; a tap within 500 ms of a hint
     * being shown is blocked. With a hint open, the tap closes it if its close path is -1 and 1200
     * ms have passed, or if the path matches, or if the close target is no longer rendered after
     * 1000 ms. Otherwise the tap is blocked. Example: hint 41 closes on 1034000, so tapping
     * 1034000 600 ms later calls removeHint, which returns true if no hint follows.
     */
    private boolean processHint(int lastPath) {
        boolean result = true;
        if (!showQurey) {
            if (Math.abs(System.currentTimeMillis() - lastPressed) < 500) {
                result = false;
            } else {
                if (!currentHints.isEmpty()) {
                    result = (hintDescription[currentHints.get(0)][2] == -1 && Math.abs(System.currentTimeMillis() - lastPressed) > 1200)
                            || (hintDescription[currentHints.get(0)][2] == lastPath) ? removeHint()
                            : (!find(hintDescription[currentHints.get(0)][2]).isRenderingEnabled()
                            && Math.abs(System.currentTimeMillis() - lastPressed) > 1000 ? removeHint() : false);
                }
            }
        }
        return result;
    }

    /**
     * Schedules hint ID to fire after delay ms; asking again for the pending ID keeps the first
     * deadline. Returns false if the hint was already seen, but it is marked seen only when it
     * fires.
     */
    public boolean addHint(int ID, int delay) {
        boolean result = true;
        if (ID == hintDelay) {
            if (Profile.curProfile.hints[ID]) {
                result = false;
            }
        } else {
            hintDelay = ID;
            hintDelayTime = System.currentTimeMillis() + delay;
            if (Profile.curProfile.hints[ID]) {
                result = false;
            }
        }
        return result;
    }

    public boolean addHint(int ID) {
        boolean result = true;
        // Shown only if not yet seen, hints are on and the game is not completed; it is marked
        // seen at once.
        if (!Profile.curProfile.hints[ID] && Profile.curProfile.isHintsOn && !Profile.curProfile.bGameCompleted) {
            Profile.curProfile.hints[ID] = true;
            // With an empty queue it shows immediately and becomes the head; otherwise it waits
            // its turn.
            if (currentHints.isEmpty()) {
                showHint(ID);
            }
            currentHints.add(ID);
        } else {
            result = false;
        }
        return result;
    }

    public void showHint(int ID) {
        // Hint 57 (new award) is skipped when there is no award to show.
        if (ID != 57 || Profile.curProfile.lastAward != -1) {
            // Resets the timer that processHint uses to block taps just after a hint appears.
            lastPressed = System.currentTimeMillis();
            hintObect.setRenderingEnable(true);
            hintObect.find(UR).setRenderingEnable(false);
            hintObect.find(UL).setRenderingEnable(false);
            hintObect.find(DR).setRenderingEnable(false);
            hintObect.find(DL).setRenderingEnable(false);
            hintObect.find(ACHIV).setRenderingEnable(false);
            float x = 0;
            float y = 0;
            float[] transform = new float[16];
            // Column 3 equal to 0 centres the hint; otherwise it sits at the target's world
            // translation.
            if (hintDescription[ID][3] == 0) {
                hintObect.setTranslation(0, 0);
            } else {
                GenaNode obj = find(hintDescription[ID][3]);
                if (obj == null) {
                    hintObect.setTranslation(0, 0);
                    // A missing target rewrites this row for good into a centred ACHIV hint that
                    // closes on any tap.
                    hintDescription[ID][0] = ACHIV;
                    hintDescription[ID][2] = -1;
                    hintDescription[ID][3] = 0;
                } else {
                    obj.getTransformTo(CurrentData.gameWorld, transform);
                    hintObect.setTranslation(transform[12], transform[13]);
                    x = transform[12];
                    y = transform[13];
                }
            }
            int needObject = 0;
            // Column 0 only matters when it is ACHIV; any other pointer is picked from the
            // quadrant. Example: x=-50, y=30 gives UL, shifted by (200, -80); the centre (0, 0)
            // gives UR.
            if (hintDescription[ID][0] == ACHIV) {
                needObject = ACHIV;
            } else {
                if (x >= 0) {
                    if (y >= 0) {
                        needObject = UR;
                    } else {
                        needObject = DR;
                    }
                } else {
                    if (y >= 0) {
                        needObject = UL;
                    } else {
                        needObject = DL;
                    }
                }
            }
            switch (needObject) {
                case BaseScene.UR:
                    hintObect.translate(-200, -80);
                    break;
                case BaseScene.UL:
                    hintObect.translate(200, -80);
                    break;
                case BaseScene.DR:
                    hintObect.translate(-200, 80);
                    break;
                case BaseScene.DL:
                    hintObect.translate(200, 80);
                    break;
                case BaseScene.ACHIV:
                    hintObect.translate(0, -120);
                    break;
            }
            hintObect.find(needObject).setRenderingEnable(true);

            String text = FontManager.getText(hintDescription[ID][1]);
            if (ID == 57) {
                // The award hint joins text 731 with the text at 732 plus lastAward.
                text = FontManager.getText(731) + "\n" + FontManager.getText(Profile.curProfile.lastAward + 732);
            }
            ((GenaTextarea) hintObect.find(BaseScene.TA_HINT)).setText(text, 0);

        }
    }

    /**
     * Hides a visible hint without dequeuing it, so update can restore it later.
     */
    protected void pauseHint() {
        if (hintObect != null && hintObect.isRenderingEnabled()) {
            hintPaused = true;
            hintObect.setRenderingEnable(false);
        }
    }

    /**
     * Dequeues the head and reports it through hintRemoved; if another hint follows and no dialog
     * is open, it is shown and false is returned so the current tap stays blocked.
     */
    protected boolean removeHint() {
        hintObect.setRenderingEnable(false);
        if (!currentHints.isEmpty()) {
            hintRemoved(currentHints.remove(0));
        }
        boolean result = true;
        if (!currentHints.isEmpty() && !showQurey) {
            showHint(currentHints.get(0));
            result = false;
        }
        return result;
    }

    /**
     * Hides the hint node, empties the queue and cancels any delayed hint.
     */
    public void removeHints() {
        if (hintObect != null) {
            hintObect.setRenderingEnable(false);
        }
        currentHints.clear();
        hintDelay = -1;
    }

    /**
     * Shows the award hint ahead of the queue without checking the seen flags or isHintsOn; any
     * hint that was open is shown again after it.
     */
    public void newAchiev() {
        if (Profile.curProfile.lastAward != -1) {
            showHint(57);
            BaseScene.currentHints.add(0, 57);
        }
    }

    /**
     * Like newAchiev, but always pushes hint 60.
     */
    public void wellDone() {
        showHint(60);
        BaseScene.currentHints.add(0, 60);
    }

    // OVERRIDE ME!
    public void showQueryDialog(int lastPath) {}

    // OVERRIDE ME!
    public void onEndYourCraftAction(int action, String errorMessage, Object obj) {}


    // OVERRIDE ME!
    public void onEndPurchase(String status) {}

    // OVERRIDE ME!
    public void processApplyProduct(int id) {}

    // Кнопка выхода срабатывает даже тогда, когда открытая подсказка блокирует остальные тапы
    protected final void setExitButtonID(int id) {
        exitButtonID = id;
    }

    public final void onPause() {
        GenaTimer.startPause();
    }

    /**
     * The game timer stays paused while a dialog is open.
     */
    public final void onResume() {
        if (!showQurey) {
            GenaTimer.endPause();
        }
    }

    protected void processDefenceTick(String[] strDEFENCE_KEYS_REF) {
        // Called every frame from update.
        EffectManager.defenceSetEffects(EffectManager.effectsTMP);
    }

    public boolean isPriorityTap(int tapId) {
        return true;
    }
    
    // OVERRIDE ME!
    public void hideQueryDialog(int lastPath, GL10 gl) {}
}
