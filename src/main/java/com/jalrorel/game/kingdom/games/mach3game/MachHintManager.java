/*
 * Runs a fixed set of 23 tutorial hints for the match-three game. On each processHints call, when
 * hints are on, the game is not completed and no hint is active, every not-yet-shown hint is
 * tested in index order. The first one whose condition holds becomes active. startHint either
 * places the shared hint object next to a field position or asks the current scene to show one of
 * its own hints. endHint hides the hint, marks it shown and arms the timers that let later hints
 * fire. The shown flags live in the profile's hints array starting at slot 13.
 */
package com.jalrorel.game.kingdom.games.mach3game;

import android.graphics.Point;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Level;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.util.GenaTimer;

public class MachHintManager {

    /**
     * Hint i maps to profile hints[13 + i] and to BaseScene.hintDescription[13 + i]; for example,
     * hint 0 uses slot 13 and hint 22 uses slot 35.
     */
    private static final int NUM_OF_HINTS = 23;
    /**
     * True from the moment a hint is chosen until endHint; while set, no new hint is checked.
     */
    private static boolean hintInProcess;
    private static boolean[] hintShown = new boolean[NUM_OF_HINTS];
    /**
     * Index of the active hint, or -1; showHint reads it to pick the description row.
     */
    private static int numOfCurrentHint = -1;
    /**
     * Cleared the first time hint 14's check finds no blocked cell, so that check is skipped until
     * reset.
     */
    private static boolean needCheckForBlocked = true;
    private static boolean needCheckForFrozen = true;
    /**
     * Together with checkedForBonus, caches one field scan per level: if no bonus exists, hint 12
     * stops being checked.
     */
    private static boolean bonusOnField = true;
    private static boolean checkedForBonus = false;
    /**
     * Holds the bonus hint (17 to 22) that was deferred while the shared bonus intro hint 16
     * plays, or -1 when none is pending.
     */
    private static int newBonus = -1;
    /**
     * 10000000 acts as "not armed": a `timer < time` test stays false until game time passes it,
     * unless endHint or checkForHint first moves the timer closer. Hints 2 and 13 compare against
     * this exact value to arm their timer once.
     */
    private static long secondHintTimer = 10000000L;
    private static long thirdHintTimer = 10000000L;
    private static long forthHintTimer = 10000000L;
    private static long fifthHintTimer = 10000000L;
    private static long sixthHintTimer = 10000000L;
    /**
     * Timers given small starting values (hints 7, 10, 14, 15 and the bonus gate) can fire once
     * game time passes them, without waiting for an earlier hint.
     */
    private static long seventhHintTimer = 50000L;
    private static long eightsHintTimer = 10000000L;
    private static long ninthHintTimer = 10000000L;
    private static long tenthHintTimer = 1000L;
    private static long eleventhHintTimer = 10000000L;
    private static long twelvthHintTimer = 10000000L;
    private static long thirteenthHintTimer = 10000000L;
    private static long forteenthHintTimer = 10000L;
    private static long fifteenthHintTimer = 10000L;
    /**
     * Gate for the bonus intro path of hints 17 to 22; the shown code never changes it.
     */
    private static long sixsteenthHintTimer = 15000L;
    private static long seventeenthHintTimer = 10000000L;
    private static long eighteenthHintTimer = 10000000L;
    private static long nineteenthHintTimer = 10000000L;
    private static long twentynthHintTimer = 10000000L;
    private static long twentyonethHintTimer = 10000000L;
    private static long twentysecondthHintTimer = 10000000L;

    /**
     * Loads the 23 flags from profile slots 13 to 35 into hintShown; the profile array needs at
     * least 36 entries or arraycopy throws.
     */
    public static void loadHintsFromProfile() {
        System.arraycopy(Profile.curProfile.hints, 13, hintShown, 0, NUM_OF_HINTS);
    }

    /**
     * Writes hintShown back over profile slots 13 to 35, replacing whatever is there, including
     * values set by closeFirstLevelMach3GameHints.
     */
    public static void saveHintsInProfile() {
        System.arraycopy(hintShown, 0, Profile.curProfile.hints, 13, NUM_OF_HINTS);
    }

    /**
     * Reads game time once, so all conditions checked in this pass see the same value.
     */
    public static void processHints() {
        if (Profile.curProfile.isHintsOn && !Profile.curProfile.bGameCompleted) {
            long time = GenaTimer.getGameTime();

            if (!hintInProcess) {
                checkForHints(time);
            }
        }
    }

    private static void checkForHints(long time) {
        int numOfHint = -1;
        // Lower indices take priority: the loop stops at the first hint that qualifies, so later
        // hints are not even evaluated in that pass.
        for (int i = 0; i < NUM_OF_HINTS; i++) {
            if (!hintShown[i]) {
                if (Profile.curProfile.isHintsOn && !Profile.curProfile.bGameCompleted) {
                    if (checkForHint(i, time)) {
                        hintInProcess = true;
                        numOfHint = i;
                        break;
                    }
                }
            }
        }

        if (hintInProcess) {
            // Hint 16 never qualifies on its own, because checkForHint has no case for it; it
            // starts only through the redirect below.
            switch (numOfHint) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    MachHintManager.startHint(numOfHint);
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    // The first time a bonus hint qualifies, it is parked in newBonus and hint 16
                    // plays instead. When hint 16 ends, endHint arms the parked hint's own timer,
                    // so it plays about 1000 later.
                    if (newBonus == -1) {
                        newBonus = numOfHint;
                        MachHintManager.startHint(16);
                    } else {
                        MachHintManager.startHint(numOfHint);
                    }
                    break;
            }
        }
    }

    /**
     * Returns whether hint numOfHint should start now. Some branches also arm timers or change
     * counters as a side effect, so calling it is not free of effects. Hints 0 to 9 apply only to
     * the MM level type and hints 10 and 11 only to BJ.
     */
    private static boolean checkForHint(int numOfHint, long time) {
        boolean shouldShow = false;

        int levelType = MachGameStarter.game.mLevelData.mGameType;

        switch (numOfHint) {
            case 0:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    // Hint 0 waits until game time exceeds 500 and nothing is selected.
                    if (time > 500L && MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                        shouldShow = true;
                    }
                }
                break;
            case 1:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 3) {
                        shouldShow = true;
                    }
                }
                break;
            case 2:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    // The timer is armed at the current time the first time linkCount is positive.
                    // The hint then shows on a later pass with an empty selection once time has
                    // moved past that value.
                    if (secondHintTimer < time && MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                        shouldShow = true;
                    } else {
                        if (secondHintTimer == 10000000L) {
                            if (MachGameStarter.linkCount.get() > 0) {
                                secondHintTimer = time;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    // Fires once any cell has been taken (or the timer has passed), but only while
                    // nothing is selected.
                    if (thirdHintTimer < time || MachGameStarter.game.mMach3Field.numOfCellsTaken.get() > 0) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 4:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    // Hints 4, 5, 6, 8 and 9 wait on timers that are armed only when endHint
                    // closes hints 3, 4, 5, 7 and 8 respectively, so they form a chain.
                    if (forthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 5:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (fifthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            // Adds one to element counter 0 at the moment the hint fires; hints 10
                            // and 11 do the same.
                            MachGameStarter.numOfEl[0].add(1);
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 6:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (sixthHintTimer < time) {
                        // Also requires the element bar to be shown and to have arrived, not just
                        // shown.
                        if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 7:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (seventhHintTimer < time) {
                        // Initial timer 50000 lets this hint fire without a predecessor, but only
                        // after at least one link exists.
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0 && MachGameStarter.linkCount.get() > 0) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 8:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (eightsHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 9:
                if (levelType == Mach3Level.GAME_TYPE_MM) {
                    if (ninthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 10:
                if (levelType == Mach3Level.GAME_TYPE_BJ) {
                    if (tenthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            MachGameStarter.numOfEl[0].add(1);
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 11:
                if (levelType == Mach3Level.GAME_TYPE_BJ) {
                    if (eleventhHintTimer < time) {
                        if (MachGameStarter.linkCount.get() > 0) {
                            if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                                MachGameStarter.numOfEl[0].add(1);
                                shouldShow = true;
                            }
                        }
                    }
                }
                break;
            case 12:
                // The field is scanned for a bonus only once per level; if none exists,
                // bonusOnField turns false and this hint is skipped until reset. The hint itself
                // fires only when a bonus is opened.
                if (bonusOnField) {
                    if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                        if (!checkedForBonus) {
                            bonusOnField = MachGameStarter.game.mMach3Field.checkForBonusExistOnField();
                            checkedForBonus = true;
                        }
                        if (MachGameStarter.game.mMach3Field.checkForBonusOpened()) {
                            shouldShow = true;
                        }
                    }
                }
                break;
            case 13:
                // The timer is armed to time + 1000 when a coin first appears with nothing
                // selected. The hint then shows after that delay, only if a coin is still present.
                if (thirteenthHintTimer < time && MachGameStarter.game.mMach3Field.checkForCoin()) {
                    shouldShow = true;
                } else {
                    if (thirteenthHintTimer == 10000000L) {
                        if (MachGameStarter.game.mMach3Field.checkForCoin()) {
                            if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                                thirteenthHintTimer = time + 1000L;
                            }
                        }
                    }
                }
                break;
            case 14:
                // The check runs once its timer passes with an empty selection. No blocked cell at
                // that moment disables it until reset, so a blocked cell appearing later does not
                // trigger it. Hint 15 does the same for frozen cells.
                if (needCheckForBlocked) {
                    if (forteenthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            if (MachGameStarter.game.mMach3Field.checkForBlocked()) {
                                shouldShow = true;
                            } else {
                                needCheckForBlocked = false;
                            }
                        }
                    }
                }
                break;
            case 15:
                if (needCheckForFrozen) {
                    if (fifteenthHintTimer < time) {
                        if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                            if (MachGameStarter.game.mMach3Field.checkForFrozen()) {
                                shouldShow = true;
                            } else {
                                needCheckForFrozen = false;
                            }
                        }
                    }
                }
                break;
            case 17:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    // Bonus hints 17 to 22 check element indices 6, 1, 2, 3, 4 and 5 in turn. The
                    // first branch needs no deferred bonus, the gate timer passed and a positive
                    // sum of the level and global counts for that element.
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[6].get() + MachGameStarter.numOfElGlobal[6].get()) > 0) {
                        shouldShow = true;
                    } else {
                        // Second branch, reached after hint 16 has armed this hint's own timer:
                        // shows it once the element bar is up.
                        if (seventeenthHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }
                }
                break;
            case 18:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[1].get() + MachGameStarter.numOfElGlobal[1].get()) > 0) {
                        shouldShow = true;
                    } else {
                        if (eighteenthHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }
                }
                break;
            case 19:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[2].get() + MachGameStarter.numOfElGlobal[2].get()) > 0) {
                        shouldShow = true;
                    } else {
                        if (nineteenthHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }

                }
                break;
            case 20:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[3].get() + MachGameStarter.numOfElGlobal[3].get()) > 0) {
                        shouldShow = true;
                    } else {
                        if (twentynthHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }

                }
                break;
            case 21:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[4].get() + MachGameStarter.numOfElGlobal[4].get()) > 0) {
                        shouldShow = true;
                    } else {
                        if (twentyonethHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }

                }
                break;
            case 22:
                if (MachGameStarter.game.mMach3Field.getM_SelectionSize() == 0) {
                    if (newBonus == -1 && sixsteenthHintTimer < time && (MachGameStarter.numOfEl[5].get() + MachGameStarter.numOfElGlobal[5].get()) > 0) {
                        shouldShow = true;
                    } else {
                        if (twentysecondthHintTimer < time) {
                            if (MachGameStarter.showElementBar && MachGameStarter.elementBarArrived) {
                                shouldShow = true;
                            }
                        }
                    }

                }
                break;
        }

        return shouldShow;
    }

    /**
     * numOfCurrentHint is set first because showHint reads it to choose the description and the
     * forced arrow for hint 0.
     */
    private static void startHint(int numOfHint) {
        numOfCurrentHint = numOfHint;
        Vector2f pos;
        float[] temp1F2;
        switch (numOfHint) {
            case 0:
                pos = MachGameStarter.game.mMach3Field.getFirstHintGroupElementPosition();
                // If the field returns null, nothing is displayed, but hintInProcess stays set
                // until endHint is called.
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 1:
                pos = MachGameStarter.game.mMach3Field.getThirdSelectedElementPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 2:
                // Points at the field cell at (2, 2) rather than at a computed element.
                Point po = MachGameStarter.game.mMach3Field.GetCellPos(2, 2);
                if (po != null) {
                    showHint(po.x, po.y);
                }
                break;
            case 3:
                pos = MachGameStarter.game.mMach3Field.getYellowCellPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 4:
                // These hints are shown by the current scene using its own hint ids; only the
                // positional hints go through showHint here.
                SceneProcessor.curLevel.showHint(17);
                break;
            case 5:
                SceneProcessor.curLevel.showHint(18);
                break;
            case 6:
                SceneProcessor.curLevel.showHint(19);
                break;
            case 7:
                SceneProcessor.curLevel.showHint(20);
                break;
            case 8:
                temp1F2 = new float[2];
                // The hint is placed 36 units left of and 36 units above the bottom-right alignment point.
                CurrentData.getAlign(SceneConstants.AA_RB, temp1F2);
                showHint(temp1F2[0] - 36, temp1F2[1] + 36);
                break;
            case 9:
                SceneProcessor.curLevel.showHint(22);
                break;
            case 10:
                // Also triggers the field's own move hint, passing 3000 as its argument, before
                // pointing at the first hint group element.
                MachGameStarter.game.mMach3Field.ShowHint(3000.0F);
                pos = MachGameStarter.game.mMach3Field.getFirstHintGroupElementPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 11:
                pos = MachGameStarter.game.mMach3Field.getFirstHintGroupElementPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 12:
                pos = MachGameStarter.game.mMach3Field.getBonusOpenedPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 13:
                pos = MachGameStarter.game.mMach3Field.getCoinPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 14:
                pos = MachGameStarter.game.mMach3Field.getBlockedPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 15:
                pos = MachGameStarter.game.mMach3Field.getFrozenPosition();
                if (pos != null) {
                    showHint(pos.x, pos.y);
                }
                break;
            case 16:
                SceneProcessor.curLevel.showHint(29);
                break;
            case 17:
                SceneProcessor.curLevel.showHint(30);
                break;
            case 18:
                SceneProcessor.curLevel.showHint(31);
                break;
            case 19:
                SceneProcessor.curLevel.showHint(35);
                break;
            case 20:
                SceneProcessor.curLevel.showHint(34);
                break;
            case 21:
                SceneProcessor.curLevel.showHint(32);
                break;
            case 22:
                SceneProcessor.curLevel.showHint(33);
                break;
        }
    }

    /**
     * Does nothing unless a hint is active. It hides the hint object, arms the follow-up timers
     * relative to now, marks the hint shown and clears the active state.
     */
    public static void endHint() {
        if (hintInProcess) {
            BaseScene.hintObect.setRenderingEnable(false);
            long time = GenaTimer.getGameTime();
            switch (numOfCurrentHint) {
                case 3:
                    // For example, ending hint 3 at time 12000 sets forthHintTimer to 12500, so
                    // hint 4 can fire on the first pass after 12500 with an empty selection.
                    forthHintTimer = time + 500L;
                    break;
                case 4:
                    fifthHintTimer = 5000L + time;
                    break;
                case 5:
                    sixthHintTimer = time + 500L;
                    break;
                case 7:
                    eightsHintTimer = time + 500L;
                    break;
                case 8:
                    ninthHintTimer = 20000L + time;
                    break;
                case 10:
                    eleventhHintTimer = 3000L + time;
                    break;
                case 11:
                    twelvthHintTimer = 30000L + time;
                    break;
                // Ending the intro hint arms only the timer of the bonus hint parked in newBonus;
                // newBonus stays set until that bonus hint ends.
                case 16:
                    switch (newBonus) {
                        case 17:
                            seventeenthHintTimer = time + 1000L;
                            break;
                        case 18:
                            eighteenthHintTimer = time + 1000L;
                            break;
                        case 19:
                            nineteenthHintTimer = time + 1000L;
                            break;
                        case 20:
                            twentynthHintTimer = time + 1000L;
                            break;
                        case 21:
                            twentyonethHintTimer = time + 1000L;
                            break;
                        case 22:
                            twentysecondthHintTimer = time + 1000L;
                            break;
                    }
                    break;
                // Clearing newBonus lets the next qualifying bonus hint go through the hint 16
                // redirect again.
                case 17:
                    newBonus = -1;
                    break;
                case 18:
                    newBonus = -1;
                    break;
                case 19:
                    newBonus = -1;
                    break;
                case 20:
                    newBonus = -1;
                    break;
                case 21:
                    newBonus = -1;
                    break;
                case 22:
                    newBonus = -1;
                    break;
            }
            // Marked here, so a hint started with a null position is still recorded as shown once
            // ended.
            hintShown[numOfCurrentHint] = true;
            hintInProcess = false;
            numOfCurrentHint = -1;
        }
    }

    /**
     * Marks profile slots 13 to 22, which are hints 0 to 9, as shown. It writes only to the
     * profile, so hintShown picks this up on the next loadHintsFromProfile.
     */
    public static void closeFirstLevelMach3GameHints() {
        for (int i = 13; i < 23; i++) {
            Profile.curProfile.hints[i] = true;
        }
    }

    /**
     * Shows the hint object with exactly one of the arrow children 1000 to 5000 enabled and places
     * it near the screen point, then sets text child 6000 from the description's second value.
     */
    private static void showHint(float _x, float _y) {
        BaseScene.hintObect.setRenderingEnable(true);
        BaseScene.hintObect.find(2000).setRenderingEnable(false);
        BaseScene.hintObect.find(4000).setRenderingEnable(false);
        BaseScene.hintObect.find(3000).setRenderingEnable(false);
        BaseScene.hintObect.find(5000).setRenderingEnable(false);
        BaseScene.hintObect.find(1000).setRenderingEnable(false);
        int neededObject;
        // A description whose first value is 1000 ignores the position and uses the centred
        // variant, moved down 120 from the origin.
        if (BaseScene.hintDescription[numOfCurrentHint + 13][0] == 1000) {
            BaseScene.hintObect.find(1000).setRenderingEnable(true);
            BaseScene.hintObect.setTranslation(0.0f, 0.0f);
            BaseScene.hintObect.translate(0.0f, -120.0f);
        } else {
            // Converts to coordinates relative to the screen offset, with y flipped so positive
            // means up.
            float x = _x - CurrentData.genaXOffset;
            float y = CurrentData.genaYOffset - _y;
            if (x >= 0) {
                if (y >= 0) {
                    neededObject = 2000;
                } else {
                    neededObject = 3000;
                }
            } else {
                if (y >= 0) {
                    neededObject = 4000;
                } else {
                    neededObject = 5000;
                }
            }
            // Hint 0 always uses child 5000, whatever quadrant its point falls in.
            if (numOfCurrentHint == 0) {
                neededObject = 5000;
            }
            BaseScene.hintObect.find(neededObject).setRenderingEnable(true);
            BaseScene.hintObect.setTranslation(x, y);
            // The shift moves the bubble back toward the centre. For example, a point at x = 100,
            // y = 50 picks 2000 and ends at (-100, -30). A point at x = -100, y = -50 picks 5000
            // and ends at (100, 30).
            switch (neededObject) {
                case 2000:
                    BaseScene.hintObect.translate(-200, -80);
                    break;
                case 3000:
                    BaseScene.hintObect.translate(-200, 80);
                    break;
                case 4000:
                    BaseScene.hintObect.translate(200, -80);
                    break;
                case 5000:
                    BaseScene.hintObect.translate(200, 80);
                    break;
            }
        }
        ((GenaTextarea) BaseScene.hintObect.find(6000)).setText(FontManager.getText(BaseScene.hintDescription[numOfCurrentHint + 13][1]), 0);
    }

    /**
     * Restores the per-level checks for blocked, frozen and bonus hints and drops any deferred
     * bonus. The timers, hintShown and the active hint are left untouched.
     */
    public static void reset() {
        needCheckForBlocked = true;
        needCheckForFrozen = true;
        bonusOnField = true;
        checkedForBonus = false;
        newBonus = -1;
    }
}
