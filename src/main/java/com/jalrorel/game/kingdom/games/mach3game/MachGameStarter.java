/*
 * Runs one match-3 level as a scene. The constructor resets the shared static state, registers
 * sounds and loads the bonus stock from the profile. startGame then loads the level file, builds
 * the field class that fits the game and cell type, and may restore saved progress. initScene
 * binds the scene nodes and must run after startGame, since redrawTexts reads game.mMach3Field.
 * Each frame, update either advances the timer, hints, cooldowns and field, or, once gameEnd is
 * set, fills the result panel and pays the level's gains into the profile once. Saved progress is
 * read and written under a lock on PROGRESS_RMS_PREFIX.
 */
package com.jalrorel.game.kingdom.games.mach3game;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.BQuadMach3Field;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.BRhombMach3Field;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.MHexMach3Field;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.MQuadMach3Field;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Game;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Level;
import com.jalrorel.game.kingdom.games.mach3game.utils.EffectManager;
import com.jalrorel.game.kingdom.games.mach3game.utils.Timer;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.GlobalMapScene;
import com.jalrorel.game.kingdom.scene.MainMenuScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneTown;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.NodeMoverListaner;
import com.jalrorel.game.kingdom.util.NodeToPoint;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements NodeMoverListaner so that the slide animations started by showElementBar and
 * hideElementBar report back through onArrived.
 */
public class MachGameStarter extends BaseScene implements NodeMoverListaner {
    /**
     * Number of bonus kinds. Every per-bonus array below is sized and indexed by it.
     */
    private static final int COUNT = 7;
    /**
     * Cooldown per bonus, indexed like numOfEl (HINT, BOMB, CHAINLIGHTING, COLORBOMB, LIGHTING,
     * NAPALM, PICK), in the same units as GenaTimer.getGameTime. For example, BOMB (index 1) is
     * usable again only 6000 after its last use.
     */
    private static final long[] COOL_TIME = {4000, 6000, 10000, 9000, 7000, 8000, 5000};
    /**
     * Set to true by onArrived when a bar slide finishes. Reset to false whenever a new slide
     * starts.
     */
    public static boolean elementBarArrived = false;
    /**
     * Becomes true once any bonus is picked in this level, and is stored with the saved progress.
     */
    public static boolean bBonusUsed = false;
    /**
     * Index into LEVEL_NUMBERS, derived from the level file name in startGame.
     */
    public static int levelNumber = 0;
    /**
     * Leading digit of the level's code, for example 3 for "3-1". Used in tracking names.
     */
    public static int locationNumber = 0;
    /**
     * Indexed by the picked value, not by the HINT..PICK constants: picked 1 is "Pick" even though
     * PICK is 6.
     */
    private static final String[] BONUS_NAMES = {"Hint", "Pick", "Bomb", "Lightning", "Napalm", "Color", "Chain"};
    /**
     * Each code is location-dash-sublevel, and its position is the level number. Location n has n
     * entries, so there are 28 in all.
     */
    public static final String[] LEVEL_NUMBERS = {"1-0","2-0","2-1","3-0","3-1","3-2","4-0","4-1","4-2","4-3","5-0","5-1","5-2","5-3","5-4","6-0","6-1","6-2","6-3","6-4","6-5","7-0","7-1","7-2","7-3","7-4","7-5","7-6",};
    /**
     * Values compared against curScene in saveData, where scene k credits cells taken to profile
     * resource k.
     */
    public static final int SCENE_WOOD = 0;
    public static final int SCENE_STONE = 1;
    public static final int SCENE_COAL = 2;
    public static final int SCENE_IRON = 3;
    public static final int SCENE_GRAIN = 4;
    public static final int SCENE_MERCURY = 5;
    public static final int SCENE_GOLD = 6;
    /**
     * Indices into numOfEl, numOfElGlobal, COOL_TIME, elements and cooldowns.
     */
    public static final int HINT = 0;
    public static final int BOMB = 1;
    public static final int CHAINLIGHTING = 2;
    public static final int COLORBOMB = 3;
    public static final int LIGHTING = 4;
    public static final int NAPALM = 5;
    public static final int PICK = 6;
    public static final int RESOURCE = 8;
    /**
     * World x and y of each bonus icon, taken in initScene from the translation column (entries 12
     * and 13) of the icon's 4x4 transform.
     */
    public static float[][] elCoordinates = new float[COUNT][2];
    /**
     * Scratch buffer for 4x4 transforms and alignment points, reused by several methods. It is
     * static, so it is shared by all instances.
     */
    private static float[] temp1F16 = new float[16];
    private GenaNode[] elements;
    private GenaNode[] cooldowns;
    private GenaNode specialElement;
    /**
     * The running match-3 game, created fresh by each startGame call and read statically by the
     * save and load code.
     */
    public static Mach3Game game;
    public static int levelToLoad = -1;
    public static int sceneToLoad = -1;
    public static boolean showElementBar = false;
    public static float standart;
    public static GenaNode leftBar;
    public static GenaNode rightBar;
    public static final XInt goldCount = new XInt(0);
    public static final XInt maxChain = new XInt(0);
    public static final XInt bonusCount = new XInt(0);
    public static final XInt linkCount = new XInt(0);
    public static final XInt score = new XInt(0);

    /**
     * Bonuses gained or spent during this level. It goes negative as stock is used, and saveData
     * adds it to the profile.
     */
    public static final XInt numOfEl[] = XInt.createArray(COUNT, 0);
    /**
     * Snapshot of numOfEl from the last redraw, used by update to detect count changes.
     */
    public static final XInt[] oldNumOfEl = XInt.createArray(COUNT, 0);
    /**
     * Bonus stock taken from the profile at construction. Counts shown and checks for availability
     * use numOfEl plus this.
     */
    public static final XInt[] numOfElGlobal = new XInt[COUNT];

    /**
     * Game time of each bonus's last use.
     */
    private long elUsedTime[];
    /**
     * Time elapsed since last use, capped at COOL_TIME. A bonus can be picked only when this
     * equals COOL_TIME exactly.
     */
    private long elCoolTime[];
    private final XInt oldGoldCount = new XInt(0);
    /**
     * Latest game time, captured each frame in update, written with saved progress and restored
     * into GenaTimer on resume.
     */
    private long gameTime = 0;
    /**
     * Set when loadCurrentGameProgress restored a saved state, so that initScene resumes instead
     * of starting fresh.
     */
    private boolean bContinueLevel = false;
    private static int lastPath = -1;
    /**
     * -1 when nothing is held, otherwise an index into BONUS_NAMES for the bonus chosen from the
     * bar.
     */
    private static int picked = -1;
    private String time;
    /**
     * Forces update to redraw the counters on the next frame, for example right after loading
     * saved progress.
     */
    private boolean changed = false;

    /**
     * Guards saveData so that level gains are paid into the profile once per scene instance,
     * although update calls it every frame after the game ends.
     */
    private boolean bDataSaved = false;

    /**
     * Static flags and counters outlive a scene instance, so they are reset here before the level
     * starts.
     */
    public MachGameStarter() {
        bBonusUsed = false;
        showElementBar = false;
        elementBarArrived = false;
        sounds.clear();
        sounds.add("btn_down.ogg");
        sounds.add("m3_bomb.ogg");
        sounds.add("m3_chain_lighning.ogg");
        sounds.add("m3_coin.ogg");
        sounds.add("m3_colorbomb.ogg");
        sounds.add("m3_fall.ogg");
        sounds.add("m3_flare.ogg");
        sounds.add("m3_flare_plate.ogg");
        sounds.add("m3_hint.ogg");
        sounds.add("m3_inventory.ogg");
        sounds.add("m3_lightning.ogg");
        sounds.add("m3_napalm.ogg");
        sounds.add("m3_pick.ogg");
        sounds.add("m3_res_up.ogg");
        sounds.add("m3_select.ogg");
        sounds.add("m3_suc_full.ogg");
        sounds.add("m3_thaw.ogg");
        sounds.add("m3_unblock.ogg");
        sounds.add("level_win.ogg");
        sounds.add("level_start.ogg");
        loadSounds();
        goldCount.set(0);
        bonusCount.set(0);
        linkCount.set(0);
        maxChain.set(0);
        // bonuses stored in the profile, in numOfEl order
        int[] init_resources = {Profile.curProfile.resources[14].get(), Profile.curProfile.resources[16].get(),
                Profile.curProfile.resources[20].get(), Profile.curProfile.resources[19].get(),
                Profile.curProfile.resources[17].get(), Profile.curProfile.resources[18].get(),
                Profile.curProfile.resources[15].get()};
        // numOfEl starts at zero because it only tracks this level's changes. The stock itself
        // goes into numOfElGlobal.
        XInt.fillArray(numOfEl, 0);
        XInt.fillArray(oldNumOfEl, 0);
        XInt.fillArray(numOfElGlobal, init_resources);
        // Negative last-use times make every bonus ready at game time 0. For HINT, 0 - (-4000) =
        // 4000, which equals COOL_TIME[0].
        elUsedTime = new long[]{-COOL_TIME[0], -COOL_TIME[1], -COOL_TIME[2], -COOL_TIME[3], -COOL_TIME[4], -COOL_TIME[5], -COOL_TIME[6]};
        elCoolTime = new long[COUNT];
        atlasIndexesToLoadOnStart = new int[][]{{1, 2, 17, 18, 9, 10}, {1, 2, 17, 18, 8, 11}, {1, 2, 17, 18, 3, 12},
                {1, 2, 17, 18, 6, 13}, {1, 2, 17, 18, 5, 14}, {1, 2, 17, 18, 7, 15}, {1, 2, 17, 18, 4, 16}};
        sceneData = new int[][]{{2000000, 0, 1000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 6020000, 0, 6017000, 0,
                6018000, 0, 6019000, 0, 6021000, 0, 6022000, 0, 6023000, 0, 6003000, 0, 6004000, 0, 6005000, 0, 6006000,
                0, 6007000, 0, 6008000, 0, 6009000, 0, 6010000, 0, 6011000, 0, 6012000, 0, 6013000, 0, 6014000, 0,
                6015000, 0, 6016000, 0, 6000000, 0}};
        glowButtons = new int[][]{{5005000, 5001000}, {5007000, 5002000}, {1006000, 1001000}, {1007000, 1002000},
                {6024000, 6010000}, {6025000, 6011000}, {6026000, 6012000}, {6027000, 6013000}, {6028000, 6014000},
                {6029000, 6015000}, {6030000, 6016000}};
        levelText = new int[]{5009000, 114, 0, 1011000, 229, 1, 1009000, 2, 0, 1008000, 3, 0, 7004000, 323, 2, 7005000,
                325, 2, 7006000, 326, 2, 7007000, 321, 2, 8004000, 324, 2, 8005000, 326, 2, 8006000, 328, 2, 8007000,
                321, 2, 9004000, 328, 2, 9005000, 329, 2, 9006000, 327, 2, 9007000, 330, 2};
    }

    /**
     * Making a game
     *
     * @param scene - resource number
     * @param gl    - GL application context
     */
    @Override
    public void initScene(int scene, GL10 gl) {
        // The exit button id is set before super.initScene so the base class sees it while
        // building the scene.
        setExitButtonID(5007000);
        score.set(0);
        super.initScene(scene, gl);
        GenaTimer.reset();
        // The left bar starts collapsed to almost zero height.
        leftBar = find(4003000);
        leftBar.setScale(1, 0.001f, 1);
        rightBar = find(4005000);
        // Both arrays follow the HINT..PICK index order, so elements[i] and cooldowns[i] belong to
        // the same bonus as numOfEl[i].
        elements = new GenaNode[]{find(6020000), find(6017000), find(6018000), find(6019000), find(6021000), find(6022000), find(6023000)};
        cooldowns = new GenaNode[]{find(6003000), find(6005000), find(6009000), find(6008000), find(6006000), find(6007000), find(6004000)};
        // Records each icon's world position and makes every icon and its cooldown overlay
        // visible.
        for (int i = 0; i < COUNT; i++) {
            elements[i].getTransformTo(CurrentData.gameWorld, temp1F16);
            elCoordinates[i][0] = temp1F16[12];
            elCoordinates[i][1] = temp1F16[13];
            elements[i].setRenderingEnable(true);
            cooldowns[i].setRenderingEnable(true);
        }
        // The bar starts in the hidden position. Its slide down also resets showElementBar before
        // the first counters are drawn.
        hideElementBar();
        redrawTexts();
        // On resume, the timer is set to the saved game time, and one cell is taken off the
        // restored count before the end-of-game check runs again.
        if (bContinueLevel) {
            GenaTimer.setGameTime(gameTime);
            game.mMach3Field.numOfCellsTaken.sub(1);
            game.mMach3Field.checkForEndOfGame();
        }
        Utils.track("\\Launch\\Level" + locationNumber + curScene);
        SoundManager.playSound("level_start.ogg");
    }

    /**
     * Make new level from level data file
     *
     * @param levelFileName - filename
     */
    public void startGame(String levelFileName) {
        // Hint state is reset and then reloaded from the profile before the new game is built.
        MachHintManager.reset();
        MachHintManager.loadHintsFromProfile();
//Create game
        game = new Mach3Game();
//loading configuration from level data file using levelFileName as a file name
        game.mLevelData = new Mach3Level();
        game.mLevelData.load(levelFileName);
//Load base visual effects
        EffectManager.loadEffects();
        // The level index comes from characters 5 to 7 of the file name. The location is the
        // code's first character, so "3-1" gives location 3.
        levelNumber = getLevelNumber(levelFileName);
        locationNumber = Integer.parseInt(LEVEL_NUMBERS[levelNumber].substring(0, 1));
        // Board offsets depend on cell type. For hex the x offset grows with screen scale: with
        // scaleX 1.5 it is 18 * 0.5 + 290 = 299.
        switch (game.mLevelData.mCellType) {
            case Mach3Level.CELL_TYPE_QUAD: {
                GenaConstants.X_OFFSEET = 284;
                GenaConstants.Y_OFFSET = 162;
            }
            break;

            case Mach3Level.CELL_TYPE_RHOMB: {
                GenaConstants.X_OFFSEET = 288;
                GenaConstants.Y_OFFSET = 178;
            }
            break;

            case Mach3Level.CELL_TYPE_HEX: {
                GenaConstants.X_OFFSEET = (int) (18.0f * (CurrentData.scaleX - 1.0f)) + 290;
                GenaConstants.Y_OFFSET = 172;

            }
            break;
        }
        CurrentData.calculateMach3GameScaleAndXYOffsets(2 * CurrentData.halfScreenWidth, 2 * CurrentData.halfScreenHeight, CurrentData.scaleX, CurrentData.scaleY);
        // Only BJ levels with quad or rhomb cells, and other levels with quad or hex cells, get a
        // field assigned here.
        if (game.mLevelData.mGameType == Mach3Level.GAME_TYPE_BJ) {
            switch (game.mLevelData.mCellType) {
                case Mach3Level.CELL_TYPE_QUAD: {
                    game.mMach3Field = new BQuadMach3Field(game);
                }
                break;
                case Mach3Level.CELL_TYPE_RHOMB: {
                    game.mMach3Field = new BRhombMach3Field(game);
                }
                break;
            }
        } else {
            switch (game.mLevelData.mCellType) {
                case Mach3Level.CELL_TYPE_QUAD: {
                    game.mMach3Field = new MQuadMach3Field(game);
                }
                break;
                case Mach3Level.CELL_TYPE_HEX: {
                    game.mMach3Field = new MHexMach3Field(game);
                }
                break;
            }
        }
        // The fresh field is set up in a fixed order: images, map, colour count, emitter period
        // and probabilities, emitter search, element placement, and finally Continue and Unlock.
        game.mMach3Field.FillImages(0);
        //Load map file specification
        game.mMach3Field.Load(game.mLevelData.mMapName);
        game.mMach3Field.SetColorCount(game.mLevelData.mColorCount);
        game.mMach3Field.SetEmitterPriod(game.mLevelData.mEmitterTimeInterval);
        game.mMach3Field.SetEmitterProbabilities(game.mLevelData.mEmitterProbabilities);
        game.mMach3Field.FindUpperEmiters();
        game.mMach3Field.InitElements();
        game.mMach3Field.Continue();
        game.mMach3Field.Unlock();
        game.generateActivityBonus();
        // Task entry 28 is made to match the plates actually on the map. If the task says 40 and
        // the map has 36, both the task and targetNumOfCells become 36.
        int aPlateCount = game.mMach3Field.CalculatePlateCount();
        if (game.mLevelData.mTask.get(28) != aPlateCount) {
            game.mLevelData.mTask.put(28, aPlateCount);
            game.mMach3Field.targetNumOfCells.set(aPlateCount);
        }
        // Saved progress is restored only when it belongs to this level number. It runs after the
        // field exists, because loading writes into game.mMach3Field.
        synchronized (PROGRESS_RMS_PREFIX) {
            if (getCurrentGameProgressLevel(false) == levelNumber) {
                loadCurrentGameProgress(Profile.curProfile.getRMSID());
            }
        }
        Timer.start();
    }

    @Override
    public void update(GL10 gl) {
        // When the cheat flag is set, the level is completed at once: cells and gold jump to the
        // target, the level is marked passed and saved progress is deleted. Clearing the flag
        // makes this happen once.
        if (Main.cheat) {
            game.mMach3Field.numOfCellsTaken.set(game.mMach3Field.targetNumOfCells);
            goldCount.set(game.mMach3Field.targetNumOfCells);
            Profile.curProfile.mach3_levels_passed[levelNumber] = true;
            gameEnd = true;
            if (getCurrentGameProgressLevel(false) >= 0) {
                deleteCurrentGameProgress(Profile.curProfile.getRMSID());
            }
            Main.cheat = false;
            MachHintManager.saveHintsInProfile();
        }
        // The result panel waits until no node animations are pending. It is redrawn on every
        // later frame, while saveData pays out only the first time.
        if (gameEnd && NodeMover.nodesToMove.isEmpty()) {   // !!!! game finish -- score
            if (getCurrentGameProgressLevel(false) >= 0) {
                deleteCurrentGameProgress(Profile.curProfile.getRMSID());
            }
            find(2000000).setRenderingEnable(true);
            redrawText(2009000, FontManager.getText(139), 1);
            redrawText(2013000, FontManager.getText(140), 1);
            redrawText(2014000, time, 1);
            redrawText(2010000, FontManager.getText(143), 1);
            redrawText(2011000, "" + linkCount, 1);
            redrawText(2005000, FontManager.getText(149), 1);
            redrawText(2006000, "" + score, 1);
            redrawText(2012000, "" + game.mMach3Field.numOfCellsTaken, 1);
            redrawText(2008000, "" + goldCount, 1);
            redrawText(2007000, FontManager.getText(20), 1);

            redrawText(5010000, "" + game.mMach3Field.numOfCellsTaken, 0);
            redrawText(5008000, "" + goldCount, 0);
            saveData();
        } else {
            // While a dialog or the tutorial is open, time, hints, cooldowns and the field all
            // stand still. Drawing below still happens.
            if (!showQurey && !isTutorial) {                        /// PROCESS GAME
                time = GenaTimer.getTime();
                MachHintManager.processHints();
                redrawText(5011000, time, 0);
                // Any bonus count differing from its snapshot marks the counters for a redraw.
                for (int i = 0; i < COUNT; i++) {
                    if (numOfEl[i].get() != oldNumOfEl[i].get()) {
                        changed = true;
                        break;
                    }
                }
                // Counters are redrawn only when a bonus count, the gold or the cells taken
                // changed since the last snapshot, and the snapshots are then refreshed.
                if (changed || (goldCount.get() != oldGoldCount.get()) || (game.mMach3Field.numOfCellsTaken.get() != game.mMach3Field.oldNumOfCellsTaken.get())) {
                    redrawTexts();
                    oldGoldCount.set(goldCount.get());
                    game.mMach3Field.oldNumOfCellsTaken.set(game.mMach3Field.numOfCellsTaken);
                    XInt.copyArray(numOfEl, oldNumOfEl);
                    changed = false;
                }
                gameTime = GenaTimer.getGameTime();
                game.barDown(standart);
                // Cooldown overlays are updated only while the bonus bar is shown.
                if (showElementBar) processCooldawns();
                game.mMach3Field.UpdateF(1);
            }

        }
        // The field is drawn every frame, including while paused and after the game ends.
        game.mMach3Field.Draw();
        super.update(gl);
    }

    /**
     * Refreshes the gold and cells-taken counters and, when the bar is shown, each bonus count.
     */
    private void redrawTexts() {
        redrawText(5008000, "" + goldCount, 0);
        redrawText(5010000, "" + game.mMach3Field.numOfCellsTaken, 0);
        if (showElementBar) {

            // A count shows only when it exceeds 1, so 1 or 0 leave the label empty. With
            // numOfEl[0] = -1 and a stock of 3, the label reads "2".
            redrawText(6031000, (numOfEl[0].get() + numOfElGlobal[0].get() > 1) ? (numOfEl[0].get() + numOfElGlobal[0].get()) + "" : "", 0);
            redrawText(6032000, (numOfEl[6].get() + numOfElGlobal[6].get() > 1) ? (numOfEl[6].get() + numOfElGlobal[6].get()) + "" : "", 0);
            redrawText(6033000, (numOfEl[1].get() + numOfElGlobal[1].get() > 1) ? (numOfEl[1].get() + numOfElGlobal[1].get()) + "" : "", 0);
            redrawText(6034000, (numOfEl[4].get() + numOfElGlobal[4].get() > 1) ? (numOfEl[4].get() + numOfElGlobal[4].get()) + "" : "", 0);
            redrawText(6035000, (numOfEl[5].get() + numOfElGlobal[5].get() > 1) ? (numOfEl[5].get() + numOfElGlobal[5].get()) + "" : "", 0);
            redrawText(6036000, (numOfEl[3].get() + numOfElGlobal[3].get() > 1) ? (numOfEl[3].get() + numOfElGlobal[3].get()) + "" : "", 0);
            redrawText(6037000, (numOfEl[2].get() + numOfElGlobal[2].get() > 1) ? (numOfEl[2].get() + numOfElGlobal[2].get()) + "" : "", 0);
        }
    }

    /**
     * Shrinks each overlay as its cooldown runs out. For BOMB (6000), used at 10000 and now at
     * 13000, elCoolTime is 3000 and the scale is (6000-3000)/6000 = 0.5. At 16000 the scale
     * reaches 0, and elCoolTime equals COOL_TIME, so the bonus can be picked. An empty stock keeps
     * the overlay at full scale.
     */
    private void processCooldawns() {
        for (int i = 0; i < COUNT; i++) {
            if (numOfEl[i].get() + numOfElGlobal[i].get() > 0) {
                elCoolTime[i] = Math.min(COOL_TIME[i], gameTime - elUsedTime[i]);
                float scale = (float) (COOL_TIME[i] - elCoolTime[i]) / COOL_TIME[i];
                cooldowns[i].setScale(1, scale, 1);
            } else {
                cooldowns[i].setScale(1, 1, 1);
            }
        }
    }

    /**
     * Making some action if somebody click or drag screen
     */
    @Override
    public void processMotionEvent() {
        int x;
        int y;
        // In the tutorial each tap either moves from page 7000000 to page 9000000 or closes every
        // page. The 8000000 page used for BJ levels therefore closes on its first tap.
        if (isTutorial) {
            for (MotionEvent event : events) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (find(7000000).isRenderingEnabled()) {
                        find(7000000).setRenderingEnable(false);
                        find(9000000).setRenderingEnable(true);
                    } else {
                        find(8000000).setRenderingEnable(false);
                        find(7000000).setRenderingEnable(false);
                        find(9000000).setRenderingEnable(false);
                        isTutorial = false;
                    }
                }
            }
        } else if (!gameEnd) {
            for (MotionEvent event : events) {
                // Screen pixels are scaled and re-centred on the game's offsets, so a tap at the
                // screen centre maps to (genaXOffset, genaYOffset).
                x = (int) (event.getX() * CurrentData.scaleX - CurrentData.halfScreenWidth * CurrentData.scaleX + CurrentData.genaXOffset);
                y = (int) (event.getY() * CurrentData.scaleY - CurrentData.halfScreenHeight * CurrentData.scaleY + CurrentData.genaYOffset);
                // The hit test for scene rectangles uses raw screen coordinates, not the mapped
                // ones.
                lastPath = RectanglesManager.getRectanglePath(event.getX(), event.getY());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    game.mMach3Field.MouseUp(x, y, 0, 1);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MachHintManager.endHint();
                    // While the bar is open, any held copy is dropped first. A tap on an icon then
                    // tries to pick that bonus, and the bar closes after every tap.
                    if (showElementBar) {
                        switch (picked) {
                            case BOMB:
                            case CHAINLIGHTING:
                            case COLORBOMB:
                            case LIGHTING:
                            case NAPALM:
                            case PICK:
                                CurrentData.gameWorld.removeChild(specialElement);
                                break;
                        }
                        picked = -1;
                        // picked holds the index into BONUS_NAMES, not into numOfEl
                        switch (lastPath) {
                            case 6024000:// HINT
                                // A bonus is taken only with stock above zero and a finished
                                // cooldown. With an empty stock a purchase dialog opens if the
                                // product is supported. A hint fires immediately, while the others
                                // are only held until placed on the field.
                                if (numOfEl[HINT].get() + numOfElGlobal[HINT].get() > 0) {
                                    if (elCoolTime[HINT] == COOL_TIME[HINT]) {
                                        game.mMach3Field.ShowHint(1000.0f);
                                        numOfEl[HINT].sub(1);
                                        elUsedTime[HINT] = GenaTimer.getGameTime();
                                        picked = 0;
                                    }
                                } else if (Profile.isProductSupported(0)) {
                                    showQueryDialog(0);
                                }
                                break;
                            case 6025000:// PICK
                                if (numOfEl[PICK].get() + numOfElGlobal[PICK].get() > 0) {
                                    if (elCoolTime[PICK] == COOL_TIME[PICK]) {
                                        picked = 1;
                                        specialElement = elements[PICK].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(6);
                                }
                                break;
                            case 6026000://BOMB
                                if (numOfEl[BOMB].get() + numOfElGlobal[BOMB].get() > 0) {
                                    if (elCoolTime[BOMB] == COOL_TIME[BOMB]) {
                                        picked = 2;
                                        specialElement = elements[BOMB].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(1);
                                }
                                break;
                            case 6027000://LIGHTING
                                if (numOfEl[LIGHTING].get() + numOfElGlobal[LIGHTING].get() > 0) {
                                    if (elCoolTime[LIGHTING] == COOL_TIME[LIGHTING]) {
                                        picked = 3;
                                        specialElement = elements[LIGHTING].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(4);
                                }
                                break;
                            case 6028000://NAPALM
                                if (numOfEl[NAPALM].get() + numOfElGlobal[NAPALM].get() > 0) {
                                    if (elCoolTime[NAPALM] == COOL_TIME[NAPALM]) {
                                        picked = 4;
                                        specialElement = elements[NAPALM].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(5);
                                }
                                break;
                            case 6029000://COLORBOMB
                                if (numOfEl[COLORBOMB].get() + numOfElGlobal[COLORBOMB].get() > 0) {
                                    if (elCoolTime[COLORBOMB] == COOL_TIME[COLORBOMB]) {
                                        picked = 5;
                                        specialElement = elements[COLORBOMB].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(3);
                                }
                                break;
                            case 6030000://CHAINLIGHTING
                                if (numOfEl[CHAINLIGHTING].get() + numOfElGlobal[CHAINLIGHTING].get() > 0) {
                                    if (elCoolTime[CHAINLIGHTING] == COOL_TIME[CHAINLIGHTING]) {
                                        picked = 6;
                                        specialElement = elements[CHAINLIGHTING].duplicate();
                                    }
                                } else if (Profile.isProductSupported(1)) {
                                    showQueryDialog(2);
                                }
                                break;
                        }
                        // Any successful pick clears the field selection and is tracked. Held
                        // bonuses other than the hint get their copied icon placed near the
                        // left-top corner on layer 70.
                        if (picked != -1) {
                            game.mMach3Field.ClearSelection();
                            bBonusUsed = true;
                            Utils.track("\\OverallUsedBonus\\Resource" + curScene);
                            Utils.track("\\OverallUsedBonus\\Level" + locationNumber + curScene);
                            Utils.track("\\OverallUsedBonus\\" + BONUS_NAMES[picked]);
                            if (picked != 0) {
                                CurrentData.getAlign(SceneConstants.AA_LT, temp1F16);
                                specialElement.setTranslation(38 + temp1F16[0], temp1F16[1] - 32, 70);
                                ((GenaMesh) specialElement).setLayer(70);
                                CurrentData.gameWorld.addChild(specialElement);
                            }
                        }
                        hideElementBar();
                    } else {
                        // With the bar closed, a held bonus is tried at the tap. Stock and
                        // cooldown are charged only if SpellAction accepts it, but the held copy
                        // is dropped either way. An unaccepted spell lets the tap fall through to
                        // MouseDown.
                        boolean chosen = false;
                        if (picked != -1) {
                            chosen = game.mMach3Field.SpellAction(x, y, picked);
                            if (chosen) {
                                // Maps picked, which indexes BONUS_NAMES, back to the numOfEl
                                // index of the same bonus.
                                switch (picked) {
                                    case 1:
                                        numOfEl[PICK].sub(1);
                                        elUsedTime[PICK] = gameTime;
                                        break;
                                    case 2:
                                        numOfEl[BOMB].sub(1);
                                        elUsedTime[BOMB] = gameTime;
                                        break;
                                    case 3:
                                        numOfEl[LIGHTING].sub(1);
                                        elUsedTime[LIGHTING] = gameTime;
                                        break;
                                    case 4:
                                        numOfEl[NAPALM].sub(1);
                                        elUsedTime[NAPALM] = gameTime;
                                        break;
                                    case 5:
                                        numOfEl[COLORBOMB].sub(1);
                                        elUsedTime[COLORBOMB] = gameTime;
                                        break;
                                    case 6:
                                        numOfEl[CHAINLIGHTING].sub(1);
                                        elUsedTime[CHAINLIGHTING] = gameTime;
                                        break;
                                }
                            }
                            // The held copy leaves the scene for any picked value from 1 to 6.
                            // Hint, which is 0, never added one.
                            switch (picked) {
                                case BOMB:
                                case CHAINLIGHTING:
                                case COLORBOMB:
                                case LIGHTING:
                                case NAPALM:
                                case PICK:
                                    CurrentData.gameWorld.removeChild(specialElement);
                                    break;
                            }
                            picked = -1;
                        }
                        if (!chosen)
                            game.mMach3Field.MouseDown(x, y, 0, 1);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    game.mMach3Field.MouseDrag(x, y);
                }
            }
        }

    }

    @Override
    public void processPressed(int lastPath, GL10 gl) {
        // While a dialog is shown, only its two buttons get through. Other taps return early with
        // the tap sound muted. During the tutorial every button is ignored.
        if (showQurey) {
            if (lastPath == 1007000 || lastPath == 1006000) {
                //nothing processed skip
            } else {
                bIgnoreTapSound = true;
                return;
            }
        } else if (isTutorial) {
            return;
        }
        if (lastPath == 5006000) {
            int obj = 7000000;
            // BJ levels show tutorial page 8000000, and other levels show page 7000000.
            if (game.mLevelData.mGameType == Mach3Level.GAME_TYPE_BJ) {
                obj = 8000000;
            }
            isTutorial = true;
            find(obj).setRenderingEnable(true);
            Utils.track("\\Help\\level");
            Utils.track("\\OverallHelp");
        }
        // Result-panel button: pays the gains, advances the day, returns to the map scene and
        // saves the hint state.
        if (lastPath == 2004000) {
            gameEnd = false;
            saveData();
            SceneTown.dayPassed();
            SceneProcessor.loadLevel(3, GlobalMapScene.currentScene);
            MachHintManager.saveHintsInProfile();
        }
        if (lastPath == 5007000) {
            showQueryDialog(5007000);
        }
        if (lastPath == 1007000) {
            hideQueryDialog(1007000, gl);
        }
        if (lastPath == 1006000) {
            hideQueryDialog(1006000, gl);
        }
        // The bar toggle is ignored once the game has ended.
        if (lastPath == 5005000 && !gameEnd) {
            if (!showElementBar) {
                MachHintManager.endHint();
                showElementBar();
            } else {
                hideElementBar();
            }
        }

    }

    /**
     * Adds this level's bonus changes back to the same profile slots the constructor read them
     * from. A spent bomb makes numOfEl[BOMB] = -1, which lowers resources[16] by one.
     */
    private void saveData() {
        if (!bDataSaved) {
            bDataSaved = true;
            Profile.curProfile.resources[14].add(numOfEl[HINT].get());
            Profile.curProfile.resources[16].add(numOfEl[BOMB].get());
            Profile.curProfile.resources[20].add(numOfEl[CHAINLIGHTING].get());
            Profile.curProfile.resources[19].add(numOfEl[COLORBOMB].get());
            Profile.curProfile.resources[17].add(numOfEl[LIGHTING].get());
            Profile.curProfile.resources[18].add(numOfEl[NAPALM].get());
            Profile.curProfile.resources[15].add(numOfEl[PICK].get());
            // Gold goes to resources[7], and the best single-level gold is raised if beaten.
            Profile.curProfile.resources[7].add(goldCount.get());
            if (Profile.curProfile.maxMatch3Monets.get() < goldCount.get()) {
                Profile.curProfile.maxMatch3Monets.set(goldCount.get());
            }
            // Cells taken are credited to the resource matching the scene. For example, SCENE_IRON
            // adds them to resources[3].
            switch (curScene) {
                case SCENE_WOOD:
                    Profile.curProfile.resources[0].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_STONE:
                    Profile.curProfile.resources[1].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_COAL:
                    Profile.curProfile.resources[2].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_IRON:
                    Profile.curProfile.resources[3].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_GRAIN:
                    Profile.curProfile.resources[4].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_MERCURY:
                    Profile.curProfile.resources[5].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
                case SCENE_GOLD:
                    Profile.curProfile.resources[6].add(game.mMach3Field.numOfCellsTaken.get());
                    break;
            }
            Profile.curProfile.recalcAchievments();
            Profile.curProfile.save();
        }

    }

    @Override
    public String getLevelFileName() {
        return "zX01";
    }

    @Override
    public String getAtlasFileName() {
        return "cX01";
    }

    /**
     * Called when a bar slide ends. A bar that finished sliding out of view stops rendering, so
     * hiding takes effect only after the animation.
     */
    @Override
    public void onArrived(GenaNode object) {
        elementBarArrived = true;
        if (!showElementBar) {
            object.setRenderingEnable(false);
        }
    }

    /**
     * Slides the bar from its aligned anchor to 120 units lower over 300 and shows the three top
     * buttons again. Rendering is switched off later in onArrived.
     */
    private void hideElementBar() {
        elementBarArrived = false;
        GenaNode bar = find(6000000);
        find(5007000).setRenderingEnable(true);
        find(5005000).setRenderingEnable(true);
        find(5006000).setRenderingEnable(true);
        showElementBar = false;
        CurrentData.getAlign(bar.getAlign(), temp1F16);
        NodeToPoint toPoint = new NodeToPoint(bar, temp1F16[0], temp1F16[1], temp1F16[0], temp1F16[1] + 120, 300, this);
        NodeMover.nodesToMove.add(toPoint);
    }

    /**
     * Enables the bar before sliding it up 120 units into its anchor, and hides the three top
     * buttons meanwhile.
     */
    private void showElementBar() {
        elementBarArrived = false;
        GenaNode bar = find(6000000);
        find(5007000).setRenderingEnable(false);
        find(5005000).setRenderingEnable(false);
        find(5006000).setRenderingEnable(false);
        showElementBar = true;
        bar.setRenderingEnable(true);
        CurrentData.getAlign(bar.getAlign(), temp1F16);
        NodeToPoint toPoint = new NodeToPoint(bar, temp1F16[0], temp1F16[1] + 120, temp1F16[0], temp1F16[1], 300, this);
        NodeMover.nodesToMove.add(toPoint);
        redrawTexts();
    }

    /**
     * Remembers which dialog is open, so that hideQueryDialog knows what confirming means.
     */
    private int queryDialogPath;

    @Override
    public void showQueryDialog(int path) {               ///Show "Are you sure?" dialog
        // The exit dialog is not offered once the game has ended. Opening any dialog pauses the
        // timer and hints, and saves hint state.
        if (!(path == 5007000 && gameEnd)) {
            queryDialogPath = path;
            showQurey = true;
            pauseHint();
            find(1000000).setRenderingEnable(true);
            GenaTimer.startPause();
            MachHintManager.saveHintsInProfile();
            // Path 5007000 is the exit confirmation. Path 0 offers product 0, path -10 offers
            // product 6, and every other path offers product 1.
            if (path == 5007000) {
                find(1011000).setRenderingEnable(true);
                find(1010000).setRenderingEnable(false);
                String txt = FontManager.getText(836);
                redrawText(1011000, txt, 1);
                redrawText(1009000, FontManager.getText(2), 0);
            } else if (path == 0) {
                MainMenuScene.setCurrentProduct2Buy(0);
                find(1011000).setRenderingEnable(false);
                find(1010000).setRenderingEnable(true);
                redrawText(1010000, Profile.getProductDescription(0) + "\n" + FontManager.getText(775), 1);
                redrawText(1009000, FontManager.getText(14), 0);
            } else if (queryDialogPath == -10) {
                MainMenuScene.setCurrentProduct2Buy(6);
                find(1011000).setRenderingEnable(false);
                find(1010000).setRenderingEnable(true);
                redrawText(1010000, Profile.getProductDescription(6) + "\n" + FontManager.getText(775), 1);
                redrawText(1009000, FontManager.getText(14), 0);
            } else {
                MainMenuScene.setCurrentProduct2Buy(1);
                find(1011000).setRenderingEnable(false);
                find(1010000).setRenderingEnable(true);
                redrawText(1010000, Profile.getProductDescription(1) + "\n" + FontManager.getText(775), 1);
                redrawText(1009000, FontManager.getText(14), 0);
            }
        }
    }


    @Override
    public void hideQueryDialog(int path, GL10 gl) {        //After "Are you sure?" dialog
        // Confirm button. Confirming exit saves progress and loads the map scene. Confirming a
        // purchase starts it asynchronously and closes the dialog, while the timer stays paused
        // until onEndPurchase.
        if (path == 1007000) {
            if (queryDialogPath == 5007000) {
                saveCurrentGameProgress(levelNumber, this, Profile.curProfile.getRMSID());
                gameEnd = false;
                find(1000000).setRenderingEnable(false);
                showQurey = false;
                SceneProcessor.loadLevel(3, GlobalMapScene.currentScene);
                MachHintManager.saveHintsInProfile();
            } else if (queryDialogPath == 0) {
                Profile.startMonetizationAsynch(0, false);
                find(1000000).setRenderingEnable(false);
                showQurey = false;
            } else if (queryDialogPath == -10) {
                Profile.startMonetizationAsynch(6, false);
                find(1000000).setRenderingEnable(false);
                showQurey = false;
            } else {
                Profile.startMonetizationAsynch(1, false);
                find(1000000).setRenderingEnable(false);
                showQurey = false;
            }

        } else if (path == 1006000) {
            find(1000000).setRenderingEnable(false);
            showQurey = false;
            GenaTimer.endPause();
        }
    }

    @Override
    public void onEndPurchase(String status) {
        // The timer resumes after a purchase only if no dialog is open at that moment.
        if (!showQurey) {
            GenaTimer.endPause();
        }
    }

    @Override
    public void processApplyProduct(int type) {
        super.processApplyProduct(type);
        switch (type) {
            case 0:
                numOfElGlobal[HINT].add(25);
                if (!showElementBar)
                    showElementBar();
                break;
            case 1:
                numOfElGlobal[PICK].add(25);
                numOfElGlobal[BOMB].add(15);
                numOfElGlobal[LIGHTING].add(10);
                numOfElGlobal[NAPALM].add(5);
                numOfElGlobal[COLORBOMB].add(5);
                numOfElGlobal[CHAINLIGHTING].add(2);
                if (!showElementBar)
                    showElementBar();
                break;
            case 6:
                Main.openMenu();
                break;
        }
    }

    @Override
    public void onBack(GL10 gl) {
        // Back cancels an open dialog, else closes the tutorial, else acts like the exit button.
        if (showQurey) {
            processPressed(1006000, gl);
        } else {
            if (isTutorial) {
                find(8000000).setRenderingEnable(false);
                find(7000000).setRenderingEnable(false);
                find(9000000).setRenderingEnable(false);
                isTutorial = false;
            } else {
                processPressed(5007000, gl);
            }
        }
    }

    @Override
    public final boolean isInterfacePath(int aPath) {
        return aPath == 5006000 || aPath == 2004000 || aPath == 5007000
                || aPath == 1007000 || aPath == 1006000
                || aPath == 5005000;
    }

    /**
     * Delete the saved progress and mark the running match-3 level as ended
     */
    public static final void gameOver() {
        // Can be called from outside the scene. The end flag is set only if the current level is a
        // match-3 scene, and any exception is printed rather than thrown.
        try {
            if (getCurrentGameProgressLevel(false) >= 0) {
                deleteCurrentGameProgress(Profile.curProfile.getRMSID());
            }
            if ((SceneProcessor.curLevel != null) && (SceneProcessor.curLevel instanceof MachGameStarter)) {
                ((BaseScene) SceneProcessor.curLevel).gameEnd = true;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private static final int getLevelNumber(String level_filename) {
        int ret_val = 0;
        try {
            // Characters 5..7 of the file name must form a code from LEVEL_NUMBERS, for example
            // "3-1", which gives index 4. A name that is too short, or a code that is not in the
            // list, yields level 0.
            String lvl = level_filename.substring(5, 8);
            for (int i = 0; i < LEVEL_NUMBERS.length; i++) {
                if (lvl.equals(LEVEL_NUMBERS[i])) {
                    ret_val = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret_val;
    }

    /**
     * Serves both as the lock guarding progress reads and writes, and as the prefix of the storage
     * name.
     */
    private static final byte PROGRESS_RMS_PREFIX[] = {0, 12, 77, 51, 71, 80, 82, 79, 71, 82, 50, 48, 49, 50};

    private static final void saveCurrentGameProgress(int level_num, MachGameStarter mgs, int RMSID) {
        // Java monitors are reentrant, so deleteCurrentGameProgress can call this while already
        // holding the same lock.
        synchronized (PROGRESS_RMS_PREFIX) {
            try {
                // For a real level, pending node animations are first run to completion in 30 ms
                // steps, so no move is mid-flight when the field is written.
                if (level_num >= 0) {
                    while (!NodeMover.nodesToMove.isEmpty()) {
                        SystemClock.sleep(30);
                        GenaTimer.processTime(false);
                        NodeMover.process();
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStreamEx dosx = new DataOutputStreamEx(baos);
                // The profile's cached level number is updated along with the record.
                Profile.curProfile.currentGameProgressLevel.set(level_num);
                Profile.curProfile.currentGameProgressLevel.writeTo(dosx);
                // Record layout: level number, then game time, numOfEl, bBonusUsed, gold, bonus,
                // link and max-chain counts, bar value and field state. loadCurrentGameProgress
                // reads them back in this exact order.
                if (Profile.curProfile.currentGameProgressLevel.get() >= 0) { // level state is written only for a real level number
                    dosx.writeLong(mgs.gameTime);
                    dosx.writeXInts(numOfEl);
                    dosx.writeBoolean(bBonusUsed);
                    goldCount.writeTo(dosx);
                    bonusCount.writeTo(dosx);
                    linkCount.writeTo(dosx);
                    maxChain.writeTo(dosx);
                    dosx.writeFloat(game.currentBarValue);
                    game.mMach3Field.writeTo(dosx);
                }
                Utils.closeOutputStream(dosx);

                Utils.saveData(getCurrentGameProgressRMSName(RMSID), baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after the field exists, since it reads state into game.mMach3Field. Setting changed
     * makes the next update redraw the restored counters.
     */
    private final void loadCurrentGameProgress(int RMSID) {
        synchronized (PROGRESS_RMS_PREFIX) {
            try {
                DataInputStreamEx disx = Utils.loadData(getCurrentGameProgressRMSName(RMSID));
                Profile.curProfile.currentGameProgressLevel.readFrom(disx);
                if (Profile.curProfile.currentGameProgressLevel.get() >= 0) {
                    gameTime = disx.readLong();
                    disx.readXInts(numOfEl);
                    bBonusUsed = disx.readBoolean();
                    goldCount.readFrom(disx);
                    bonusCount.readFrom(disx);
                    linkCount.readFrom(disx);
                    maxChain.readFrom(disx);
                    game.currentBarValue = disx.readFloat();
                    game.mMach3Field.readFrom(disx);
                    bContinueLevel = true;
                    changed = true;
                }
                Utils.closeInputStream(disx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by overwriting the record with level -1, which holds only the level number. The
     * starter argument is never read on that path, so null is accepted.
     */
    public static final void deleteCurrentGameProgress(int RMSID) {
        synchronized (PROGRESS_RMS_PREFIX) {
            saveCurrentGameProgress(-1, null, RMSID);
        }
    }

    /**
     * The cached level -2 means not yet read. Reading resets it to -1 first, so a missing or
     * unreadable record reports -1.
     */
    public static final int getCurrentGameProgressLevel(boolean force_reload) {
        synchronized (PROGRESS_RMS_PREFIX) {
            if (Profile.curProfile.currentGameProgressLevel.get() == -2 || force_reload) {
                Profile.curProfile.currentGameProgressLevel.set(-1);
                try {
                    DataInputStreamEx disx = Utils.loadData(getCurrentGameProgressRMSName(Profile.curProfile.getRMSID()));
                    Profile.curProfile.currentGameProgressLevel.readFrom(disx);
                    Utils.closeInputStream(disx);
                } catch (Exception e) {}
            }
            return Profile.curProfile.currentGameProgressLevel.get();
        }
    }

    /**
     * Appends the profile's storage id to the prefix, so each profile keeps its own progress
     * record.
     */
    private static final String getCurrentGameProgressRMSName(int rms_id) {
        return Utils.utfBytes2String(PROGRESS_RMS_PREFIX, true) + rms_id;
    }

}
