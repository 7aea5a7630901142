package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.AppSurface;
import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.currentdata.TaskManager;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import javax.microedition.khronos.opengles.GL10;

public class SceneTown extends BaseScene {

    /**
     * Sub-scene ids, stored in curScene; each also selects the sceneData row of the same index.
     * For 1 to 9 the value minus one indexes buildPath, buildingPrices and buildingProduce, so
     * SCENE_SAWMILL (3) uses index 2.
     */
    public static final int SCENE_TOWN = 0;
    public static final int SCENE_CITYHALL = 1;
    public static final int SCENE_MARKET = 2;
    public static final int SCENE_SAWMILL = 3;
    public static final int SCENE_BRICKYARD = 4;
    public static final int SCENE_SMELTERY = 5;
    public static final int SCENE_SMITHY = 6;
    public static final int SCENE_MILL = 7;
    public static final int SCENE_BACKERY = 8;
    public static final int SCENE_MAGICTOWER = 9;
    public static final int SCENE_BUILD = 10;
    public static final int SCENE_BAY = 11;
    public static final int SCENE_QUEST = 12;
    public static final int SCENE_CUSTOM_QUESTION = 13;
    public static final int SCENE_RES_HINT = 14;
    //====================================PRODUCT CONSTS===================================//
    public static final int[] buyBuildingProducts = {8, 7, 9, 10, 11, 12, 13, 14, 15};
    //====================================BUILD CONSTS=====================================//
    // Building path vars
    public static final int BUILDING_MAGES_TOWER = 8;
    /**
     * Tracking names indexed by building slot (the values in buildPath), not by scene; buildNow
     * sends an upgrade event only when the slot's entry is non-null.
     */
    public static final String[] BUILDING_NAMES = new String[]{"CityHall", "MageTower", null, null, null, null, "Foundry", null, "Quarry", "Mill", "Sawmill", "Forge", null, "Bakery"};
    /**
     * Maps a scene-minus-one index to a slot in Profile.curProfile.buildings, so buildPath[2] = 10
     * means the sawmill scene (3) reads buildings[10]. The same index also selects
     * buyBuildingProducts, the upgrade triples, textOfProduce and tapOfProduce.
     */
    public static final int[] buildPath = new int[]{0, 12, 10, 8, 6, 11, 9, 13, 1};
    /**
     * Per-task node ids for the quest panel: task k (1-based) uses entry k-1 here, in taskTapZones
     * and in taskCheckBoxBody, so at most four tasks can be shown.
     */
    public static final int[] taskTextArea = new int[]{17014000, 17015000, 17016000, 17017000};
    public static final int[] taskTapZones = new int[]{17010000, 17011000, 17012000, 17013000};
    public static final int[] taskCheckBoxBody = new int[]{17004000, 17005000, 17006000, 17007000};
    /**
     * Unit prices indexed by resource index (the same index as items and the profile's resources);
     * an entry of 0 keeps that resource out of the market lists, because drawMarket and marketBuy
     * skip zero prices.
     */
    public static final int[] itemPrices_premium = {1, 1, 2, 2, 2, 6, 8, 0, 2, 2, 8, 4, 10, 24, 5, 7, 20, 30, 50, 70, 100, 00, 00, 00, 00, 00, 30, 00, 00, 100, 00, 00, 300, 00};
    public static final int[] itemPrices_freemium = {3, 3, 10, 10, 12, 12, 12, 0, 5, 10, 80, 40, 100, 300, 25, 50, 100, 150, 200, 250, 300, 00, 00, 00, 00, 00, 300, 00, 00, 1500, 00, 00, 4500, 00};
    /**
     * Price table that every market path reads, with one slot per resource to match the premium
     * and freemium variants.
     */
    public static final int[] itemPrices = new int[itemPrices_premium.length];

    /**
     * Build and upgrade costs. The outer index is the buildPath index and the middle index is the
     * target level: row 0 builds from level -1 and row n upgrades to level n. Each row is
     * resource/count pairs, listed in ascending resource order, and build relies on that order
     * when it walks items.
     */
    public static final int[][][] buildingPrices_premium = {{ // {resIdx,resCount,...resIdx,resCount}
        {0, 30},
        {1, 10, 8, 5},
        {8, 20, 9, 10, 10, 5},
        {6, 60, 8, 160, 9, 160, 10, 65, 12, 10, 13, 5}
    }, {
        {1, 15, 8, 5},
        {8, 90, 9, 80, 10, 35, 12, 5, 13, 5}
    }, {
        {0, 6, 1, 5},
        {1, 15, 8, 7}
    }, {
        {1, 10, 8, 10},
        {8, 45, 9, 20, 10, 3, 13, 1}
    }, {
        {8, 5, 9, 10},
        {8, 5, 9, 20, 10, 3, 11, 2, 13, 1}
    }, {
        {8, 20, 9, 10, 10, 3},
        {8, 90, 9, 80, 10, 35, 12, 5, 13, 5}
    }, {
        {8, 20, 9, 5, 10, 3, 13, 2},
        {8, 90, 9, 80, 10, 35, 12, 5, 13, 5}
    }, {
        {8, 40, 9, 20, 10, 10, 13, 2},
        {8, 160, 9, 160, 10, 65, 12, 10, 13, 5}
    }, {
        {1, 10, 8, 5},
        {1, 15, 2, 5, 8, 7},
        {8, 20, 9, 10, 10, 5},
        {8, 45, 9, 20, 10, 5, 11, 2, 13, 1},
        {5, 5, 8, 90, 9, 80, 10, 35, 12, 5, 13, 5},
        {5, 60, 6, 60, 8, 160, 9, 160, 10, 65, 12, 10, 13, 5},
        {5, 70, 6, 80, 8, 220, 9, 180, 10, 80, 12, 15, 13, 5}
    }};

    /**
     * Same layout as the premium table; here every row after the first level costs only resource
     * 7, the currency the market spends, while the magic tower rows match the premium ones.
     */
    public static final int[][][] buildingPrices_freemium = {{ // {resIdx,resCount,...resIdx,resCount}
        {0, 30},
        {7, 600},
        {7, 600},
        {7, 600}
    }, {
        {1, 40, 8, 20},
        {7, 500}
    }, {
        {0, 6, 1, 5},
        {7, 500}
    }, {
        {1, 50, 8, 40},
        {7, 500}
    }, {
        {8, 30, 9, 30},
        {7, 500}
    }, {
        {8, 35, 9, 35, 10, 7},
        {7, 500}
    }, {
        {8, 35, 9, 30, 10, 7, 13, 7},
        {7, 500}
    }, {
        {8, 80, 9, 60, 10, 30, 13, 10},
        {7, 500}
    }, {
        {1, 10, 8, 5},
        {1, 15, 2, 5, 8, 7},
        {8, 20, 9, 10, 10, 5},
        {8, 45, 9, 20, 10, 5, 11, 2, 13, 1},
        {5, 5, 8, 90, 9, 80, 10, 35, 12, 5, 13, 5},
        {5, 60, 6, 60, 8, 160, 9, 160, 10, 65, 12, 10, 13, 5},
        {5, 70, 6, 80, 8, 220, 9, 180, 10, 80, 12, 15, 13, 5}
    }};

    /**
     * Active cost table read by build, canBuild and buildNow; it has one entry per buildPath
     * index, like both variants.
     */
    public static final int[][][] buildingPrices = new int[buildingPrices_premium.length][][];

    /**
     * Per-batch production. The outer index is the buildPath index, the middle index the current
     * level, and each row is resource/count pairs where a negative count is consumed and a
     * positive one produced per batch. The market row is empty, the city hall rows yield resource
     * 7, and each magic tower level adds one more output.
     */
    public static final int[][][] buildingProduce_premium = {{ // {resIdx,resCount,...resIdx,resCount}
        {7, 1},
        {7, 10},
        {7, 20},
        {7, 40},}, // CITY HALL
    {},
        {{0, -2, 8, 1},
        {0, -1, 8, 1},},
        {{1, -2, 9, 1},
        {1, -1, 9, 1}},
        {{2, -2, 3, -2, 10, 1},
        {2, -1, 3, -1, 10, 1}},
        {{2, -2, 8, -2, 10, -2, 13, 1},
        {2, -1, 8, -1, 10, -1, 13, 1}},
        {{4, -2, 11, 1},
        {4, -1, 11, 1}},
        {{0, -2, 11, -2, 12, 1},
        {0, -1, 11, -1, 12, 1}},
        {{14, 1},
        {14, 1, 15, 1},
        {14, 1, 15, 1, 16, 1},
        {14, 1, 15, 1, 16, 1, 17, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1}
    }};

    /**
     * Freemium variant with the same layout but higher consumption in several rows; for example,
     * index 3 at level 0 takes 3 of resource 1 per batch instead of 2.
     */
    public static final int[][][] buildingProduce_freemium = {{ // {resIdx,resCount,...resIdx,resCount}
        {7, 1},
        {7, 10},
        {7, 20},
        {7, 40},}, // CITY HALL
    {},
        {{0, -2, 8, 1},
        {0, -1, 8, 1},},
        {{1, -3, 9, 1},
        {1, -2, 9, 1}},
        {{2, -5, 3, -5, 10, 1},
        {2, -3, 3, -3, 10, 1}},
        {{2, -3, 8, -3, 10, -3, 13, 1},
        {2, -2, 8, -2, 10, -2, 13, 1}},
        {{4, -5, 11, 1},
        {4, -3, 11, 1}},
        {{0, -2, 11, -2, 12, 1},
        {0, -1, 11, -1, 12, 1}},
        {{14, 1},
        {14, 1, 15, 1},
        {14, 1, 15, 1, 16, 1},
        {14, 1, 15, 1, 16, 1, 17, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1},
        {14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1}
    }};
    /**
     * Active produce table used by initScene, setUpProdece, processProduceClick and dayPassed.
     */
    public static final int[][][] buildingProduce = new int[buildingProduce_premium.length][][];

    // Indexes of atlases
    public static final int[] baseAtlasIndexes = new int[]{1, 2, 3, 4, 5, 6};
    /**
     * Atlas index per building slot and level. A slot's top level is its row length minus one, so
     * the city hall (slot 0) reaches level 3 and the market (slot 12) only level 0; price rows
     * beyond that are never reached.
     */
    public static final int[][] atlasIndexesOfBuildings = new int[][]{{10, 11, 12, 13},
        {14, 15, 16, 17, 18, 19, 20},
        {21},
        {22},
        {23},
        {24},
        {25, 26},
        {27},
        {28, 29},
        {30, 31},
        {32, 33},
        {34, 35},
        {36},
        {38, 39}
    };

    // Current chosen building
    public static int buildingToBuild = 0;

    // ====================================BUILD VARS====================================//
    public static final int[] items = new int[]{4033000, 4029000, 4004000, 4010000, 4007000, 4013000, 4006000, 4016000,
        4018000,
        4002000, 4015000, 4012000, 4001000, 4009000, 4025000, 4028000, 4022000, 4026000, 4027000, 4024000, 4023000,
        4032000,
        4008000, 4017000, 4005000, 4019000, 4020000, 4014000, 4021000, 4034000, 4031000, 4011000, 4030000, 4003000};
    /**
     * Seven cost-label nodes, which caps a build cost at seven resource pairs; the largest magic
     * tower cost row has exactly seven.
     */
    public static final int[] itemTexts = new int[]{15011000, 15012000, 15013000, 15014000, 15015000, 15016000,
        15017000};
    // Interface vars
    private int itemWidth = 60, itemHeight = 84;

    // ======================================BUY VARS====================================//
    private int marketOffetX = -258, marketOffetY = 40;

    // ====================================TOWN VARS=====================================//
    public static final int[] buildHint = new int[]{1013000, 1014000, 1015000, 1016000, 1017000, 1018000, 1019000,
        1020000,
        1021000};

    /**
     * Upgrade controls as triples per buildPath index. Entry 3b+1 is the tap zone that
     * processProduceClick checks, and setUpProdece shows or hides all three together. The market
     * triple is -1 because the market has no production screen.
     */
    public static final int[] upgrade = new int[]{8003000, 8013000, 8018000, -1, -1, -1, 11006000, 11020000, 11027000,
        7006000, 7020000, 7027000, 12006000, 12021000, 12028000, 13006000, 13022000, 13031000, 10006000, 10020000,
        10027000,
        6006000, 6021000, 6029000, 9003000, 9019000, 9030000};
    // ========================================MARKET====================================//
    // internal:
    public static final int[] marketTexArea = new int[]{16033000, 16034000, 16035000, 16036000, 16037000, 16038000,
        16039000,
        16040000, 16041000, 16032000};

    /**
     * Tap zones for the ten visible market slots, in the same order as marketTexArea, so slot n's
     * tap area and count label share index n.
     */
    public static final int[] MarketTapzones = new int[]{16020000, 16021000, 16022000, 16023000, 16024000, 16025000,
        16026000,
        16027000, 16028000, 16019000};
    /**
     * Build dialog header text ids by buildPath index: entries 0 to 8 are used while the building
     * is not built and entries 9 to 17 for an upgrade.
     */
    public static final int[] BuildUpgrateHeaderText = new int[]{74, 82, 75, 76, 77, 78, 79, 80, 81, 83, 91, 84, 85,
        86, 87, 88, 89, 90};
    /**
     * Tracking names by resource index; purchases of a resource whose entry is null or outside the
     * array send no events.
     */
    private static final String[] BUY_RES_NAMES = new String[]{"Buy0", "Buy1", "Buy2", "Buy3", "Buy4", "Buy5", "Buy6",
        null, null, null, null, null, null, null, "BuyHint", "BuyPick", "BuyBomb", "BuyLightning", "BuyNapalm",
        "BuyColor",
        "BuyChain", null, "BuyInstr"};
    // internal vars:
    public static int currValue = 0;
    /**
     * Market state. marketShift is the number of the first shown entry, in steps of 10. marketMax
     * counts the listed entries from the shift onward, and marketMaxVisible is how many of them
     * fill the ten slots. marketToBay is the resource index chosen for the count dialog, and
     * marketArray is the tab: 0 lists the player's stock for selling, anything else the market
     * stock for buying.
     */
    private static int marketShift = 0, marketMax = 0, marketMaxVisible = 0, marketToBay = 0, marketArray = 0;
    /**
     * Units currently set in the count dialog; drawMarketDialog writes it, and the confirm button
     * moves this many units.
     */
    public static int bayCount = 0;
    /**
     * Time the task resource hint was shown, with 0 meaning none; update hides the hint once more
     * than 2000 ms have passed.
     */
    public static long hintTime = 0;
    /**
     * Task list from TaskManager.getTexts. Entry 0 is the panel title text; for task k from 1,
     * index 2k holds its text id and 2k+1 its completion flag, where 0 means not done.
     */
    private int[] tasks;
    /**
     * The hint panel for task k sits at y = hintY + (k-1)*hintYShift, and its icons
     * hintYElementShift lower; task 2 gives a panel at 40 and icons at -36.
     */
    public static int hintY = 108;
    public static int hintYShift = -68;
    public static int hintYElementShift = -76;
    public static int[] hintTexts = new int[]{18002000, 18003000, 18004000, 18005000, 18006000, 18007000, 18008000};

    /**
     * Time of the last ACTION_DOWN, or -1 after ACTION_UP; update uses it to repeat a held counter
     * button after 200 ms.
     */
    public static long lastTapTime = -1;

    /**
     * Chains hints: removing hint 42 queues hint 43.
     */
    @Override
    public void hintRemoved(int ID) {
        if (ID == 42) {
            addHint(43, 10);
        }
    }

    /**
     * Routes a tapped node id by curScene. After the if-chain, the switch at the end acts only
     * when curScene is the town or the city hall at that point, and the build branch returns
     * before reaching it.
     */
    @Override
    public void processPressed(int lastPath, GL10 gl) {
        // The yes/no question reuses the build dialog nodes: 15007000 answers yes and any other id
        // answers no. With no listener set, any tap returns to the town.
        if (curScene == SCENE_CUSTOM_QUESTION) {
            if (showQuestion_listener == null) {
                initScene(0, gl);
            } else {
                showQuestion_listener.onResult(new Boolean(lastPath == 15007000));
            }
        } else if (curScene == SCENE_RES_HINT) {
            if (lastPath == 5008000) { // ok
                // Uses the same {10, back scene, product} layout that showBuyQuestion builds,
                // returning to the town with the value 3.
                MainMenuScene.achievmentsFromMap = new int[]{10, 0, 3};
                SceneProcessor.loadLevel(2, 5);
            } else if (lastPath == 5009000) { // cancel
                initScene(0, gl);
            }
        } else if (curScene > 0 && curScene < 10 && curScene != 2) {
            // Covers the production screens, the city hall (scene 1) and the magic tower (scene
            // 9); the market is scene 2 and is handled below. The building index is the scene
            // minus one.
            processProduceClick(lastPath, curScene - 1, gl);
        } else if (curScene == SCENE_QUEST) {
            if (lastPath == 17009000) {
                initScene(0, gl);
                if (!addHint(42, 10)) {
                    addHint(44);
                }
            } else {
                // Check for questions click
                for (int i = 0; i < tasks.length / 2 - 1; i++) {
                    // Tap zone i belongs to task i+1, whose completion flag is tasks[2(i+1)+1],
                    // and only unfinished tasks open the resource hint. With tasks of length 8
                    // there are three tasks, so i runs from 0 to 2.
                    if (taskTapZones[i] == lastPath) {
                        // if task is not comlete
                        if (tasks[((i + 1) * 2) + 1] == 0) {
                            enableTaskHint(i + 1);
                            return; // done!
                        }
                    }
                }
            }
        } else if (curScene == SCENE_MARKET) {
            // Slot taps are checked first and only up to marketMaxVisible, so empty slots after
            // the last listed resource do nothing.
            for (int i = 0; i < marketMaxVisible; i++) {
                if (lastPath == MarketTapzones[i]) { // buy!
                    marketBuy(i, gl);
                    return;
                }
            }
            if (lastPath == 16018000) { // beck
                initScene(0, gl);
            } else if (lastPath == 16029000) { // up
                // Paging moves by the ten slots on screen; marketMax counts entries from the
                // current shift, so paging up works while more than ten remain.
                if (marketMax > 10) {
                    marketShift += 10;
                    drawMarket(marketArray, gl);
                }
            } else if (lastPath == 16030000) { // down
                if (marketShift > 0) {
                    marketShift -= 10;
                    drawMarket(marketArray, gl);
                }
            } else if (lastPath == 16017000) { // buy
                // Switching tabs restarts at the first page; the buy tab (1) lists market stock
                // and the sell tab (0) lists the player's stock.
                marketShift = 0;
                drawMarket(1, gl);
                addHint(59);
            } else if (lastPath == 16031000) { // sell
                marketShift = 0;
                drawMarket(0, gl);
            }
        } else if (curScene == SCENE_BAY) {
            if (lastPath == 14010000) {
                initScene(SCENE_MARKET, gl);
            } else if (lastPath == 14013000) {
                // do buy/sell
                int sign = 1, del = 1;
                // Confirm: sign is +1 to buy and -1 to sell, and price is the unit price. del
                // halves the coin amount under a sale, but selling resets it to 1, so the halving
                // applies to buying only.
                int price = itemPrices[marketToBay];

                if (Profile.curProfile.isSaleAviable) {
                    del = 2;
                }
                // Sell
                if (marketArray == 0) {
                    sign = -1;
                    del = 1;
                    // Selling pays half the unit price in freemium builds, at least 1 coin; a
                    // price of 3 pays 1 per unit, and a price of 1 still pays 1.
                    price = itemPrices[marketToBay] / (HCLib.isFreemiumVersion() ? 2 : 1);
                    price = Math.max(1, price);
                } else {
                    // will buy
                    if (bayCount > 0 && marketToBay >= 0 && marketToBay < BUY_RES_NAMES.length && BUY_RES_NAMES[marketToBay] != null) {
                        for (int i = 0; i < bayCount; i++) {
                            final int location = Profile.curProfile.currentTask;
                            // One set of tracking events is sent per unit bought, tagged with the
                            // current task number counted from 1.
                            Utils.track("\\Stage" + (location + 1) + "\\" + BUY_RES_NAMES[marketToBay]);
                            Utils.track("\\BuyOverallStage" + (location + 1));
                            Utils.track("\\Overall" + BUY_RES_NAMES[marketToBay]);
                        }
                    }
                }
                // Applies the trade; the coin change is computed left to right as
                // (sign*price*bayCount)/del. Buying 3 units at 10 under a sale costs 15 coins and
                // moves 3 units from the market to the player. Selling 3 at a freemium price of 10
                // (5 per unit) gives 15 coins and returns the 3 units to the market stock.
                Profile.curProfile.resources[marketToBay].add(bayCount * sign);
                Profile.curProfile.resources[7].sub(sign * price * bayCount / del);
                Profile.curProfile.marketResources[marketToBay].sub(bayCount * sign);
                Profile.curProfile.recalcAchievments();
                // A completed task takes priority over returning to the market.
                if (TaskManager.processTasks()) {
                    initScene(SCENE_QUEST, gl);
                    SoundManager.playSound("objective_complete.ogg");
                } else {
                    initScene(SCENE_MARKET, gl);
                }
            } else if (lastPath == 14012000) {
                // up
                final int newBayCount = bayCount + 1;
                // Raises the count by one only if that is still possible. Selling needs more units
                // on hand than the current count. Buying needs enough coins for the new total
                // (halved under a sale, at least 1) and more market stock than the current count.
                final int moneyToBay = Math.max(1, (itemPrices[marketToBay] * newBayCount) / (Profile.curProfile.isSaleAviable ? 2 : 1));
                if (marketArray == 0) {
                    if (Profile.curProfile.resources[marketToBay].get() > bayCount) {
                        drawMarketDialog(bayCount + 1, gl);
                    }
                } else if (Profile.curProfile.resources[7].get() >= moneyToBay && Profile.curProfile.marketResources[marketToBay].get() > bayCount) {
                    drawMarketDialog(bayCount + 1, gl);
                }
            } else if (lastPath == 14011000) {
                // down
                if (bayCount > 1) {
                    // The minus button works only while the count is above 1.
                    drawMarketDialog(bayCount - 1, gl);
                }
            }
        } else if (curScene == SCENE_BUILD) {
            // Build dialog: 15007000 tries to build and 15006000 returns to the town; any other
            // tap is ignored, and the switch below is skipped either way.
            if (lastPath == 15007000) {
                buildNow(gl);
                return;
            } else if (lastPath == 15006000) {
                initScene(SCENE_TOWN, gl);
            }
            return;
        }

        switch (curScene) {
            case SCENE_CITYHALL:
                if (lastPath == 8012000) {
                    initScene(SCENE_TOWN, gl);
                }
                break;
            case SCENE_TOWN:
                switch (lastPath) {
                    case 1033000:
                        BuildingsSceneChooser.findLevelAndScene(-1, 10, SCENE_TOWN);
                        return;
                    case 1034000:
                        // Once the game is completed, the task button no longer opens the list and
                        // sets bIgnoreTapSound instead.
                        if (!Profile.curProfile.bGameCompleted) {
                            initScene(SCENE_QUEST, gl);
                        } else {
                            bIgnoreTapSound = true;
                        }
                        return;
                    case 2001000:
                        if (Profile.curProfile.buildings[buildPath[0]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                        initScene(1, gl);
                        return;
                    // From here on, a built building's tap has no return and falls into the next
                    // button case; 2003000, for example, runs the 2012000 code and opens scene 3.
                    // The 201x000 buttons skip the -1 check, and initScene then shows the build
                    // dialog for a building that is not built.
                    case 2002000:
                        if (Profile.curProfile.buildings[buildPath[1]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2011000:
                        initScene(SCENE_MARKET, gl);
                        return;
                    case 2003000:
                        if (Profile.curProfile.buildings[buildPath[2]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2012000:
                        // Lets the next initScene offer a resource purchase if this production
                        // screen lacks inputs; that one call consumes the flag.
                        bOfferToBuyRes = true;
                        initScene(3, gl);
                        return;
                    case 2004000:
                        if (Profile.curProfile.buildings[buildPath[3]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2013000:
                        bOfferToBuyRes = true;
                        initScene(4, gl);
                        return;
                    case 2005000:
                        if (Profile.curProfile.buildings[buildPath[4]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2014000:
                        bOfferToBuyRes = true;
                        initScene(5, gl);
                        return;
                    case 2006000:
                        if (Profile.curProfile.buildings[buildPath[5]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2015000:
                        bOfferToBuyRes = true;
                        initScene(6, gl);
                        return;
                    case 2007000:
                        if (Profile.curProfile.buildings[buildPath[6]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2016000:
                        bOfferToBuyRes = true;
                        initScene(7, gl);
                        return;
                    case 2008000:
                        if (Profile.curProfile.buildings[buildPath[7]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2017000:
                        bOfferToBuyRes = true;
                        initScene(8, gl);
                        return;
                    case 2009000:
                        if (Profile.curProfile.buildings[buildPath[8]].get() == -1) {
                            bIgnoreTapSound = true;
                            return;
                        }
                    case 2018000:
                        initScene(9, gl);
                        return;
                    case 2010000:
                        initScene(1, gl);
                        return;
                    case 3003000:
                        // Same {10, back scene, product} layout as showBuyQuestion, with the town
                        // and 0.
                        MainMenuScene.achievmentsFromMap = new int[]{10, 0, 0};
                        SceneProcessor.loadLevel(2, 5);
                        return;
                    case 3004000:
                        initScene(SCENE_RES_HINT, gl);
                        return;
                }
        }
    }

    /**
     * After a purchase ends, shows the task list if the purchase completed a task and the town
     * otherwise, then recalculates achievements.
     */
    @Override
    public void onEndPurchase(String message) {
        if (TaskManager.processTasks()) {
            initScene(SCENE_QUEST, GlRenderer.gl10);
            SoundManager.playSound("objective_complete.ogg");
        } else {
            initScene(0, GlRenderer.gl10);
        }
        Profile.curProfile.recalcAchievments();
    }

    public static boolean bForceRecheckLevelComplete = false;

    /**
     * The base class applies the product; the task and build-hint recheck waits for the next
     * update, which has the GL10 that initScene needs.
     */
    @Override
    public void processApplyProduct(int productID) {
        super.processApplyProduct(productID);
        bForceRecheckLevelComplete = true;
    }

    /**
     * Rechecks tasks, which may switch to the task list, then recalculates achievements. All nine
     * build hint markers are hidden, and then only those whose indexes TaskManager.getBuildIds
     * returns are shown again.
     */
    private final void recheckLevelComplete(GL10 gl) {
        recheckTasks(gl);
        Profile.curProfile.recalcAchievments();

        for (int i = 0; i < buildHint.length; i++) {
            find(buildHint[i]).setRenderingEnable(false);
        }

        int[] mask = TaskManager.getBuildIds();

        for (int i = 0; i < mask.length; i++) {
            find(buildHint[mask[i]]).setRenderingEnable(true);
        }
    }

    @Override
    public String getLevelFileName() {
        return "zT01";
    }

    @Override
    public String getAtlasFileName() {
        return "cT01";
    }

    /**
     * Registers and loads the scene's sounds, then fills sceneData, the start atlas list, the
     * town's level texts and the glowButtons table.
     */
    public SceneTown() {
        sounds.clear();
        sounds.add("btn_down.ogg");

        sounds.add("town_bakery.ogg");
        sounds.add("town_brickyard.ogg");
        sounds.add("town_build.ogg");
        sounds.add("town_cityhall.ogg");
        sounds.add("town_magic.ogg");
        sounds.add("town_mill.ogg");
        sounds.add("town_mint.ogg");
        sounds.add("town_sawmill.ogg");
        sounds.add("town_smeltery.ogg");
        sounds.add("town_smithy.ogg");

        sounds.add("objective_show.ogg");
        sounds.add("objective_complete.ogg");


        loadSounds();

        // One row per sub-scene, in SCENE_ order as the trailing comments name them, made of
        // node-id/flag pairs; each row flags its own group with 1, so the market row flags
        // 16000000. The town row also flags 2000000, 1034000 and 1033000. The custom question row
        // flags 15000000 like the build row, because the question reuses the build dialog, and the
        // last row (index 15) flags 15000000 as well.
        sceneData = new int[][]{{6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
            13000000, 0, 17000000, 0,
            2000000, 1,
            15000000, 0, 14000000, 0, 16000000, 0,
            1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000, 0,
            1034000, 1, 1033000, 1,
            18000000, 0,
            5000000, 0}, // Town
            {6000000, 0, 7000000, 0, 8000000, 1, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // CityHall
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 1,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Market
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 1, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // SawMill
            {6000000, 0, 7000000, 1, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // BrickYard
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 1, 13000000, 0,
                17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Smelter
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 1, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Smithy
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 1, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Mill
            {6000000, 1, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Bakery
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 1, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Magic tower
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 1, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Build
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 1, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Bay
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 1, 2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Quest
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 1, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0}, // Custom Question
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 0, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 1}, // Resource hint
            {6000000, 0, 7000000, 0, 8000000, 0, 9000000, 0, 10000000, 0, 11000000, 0, 12000000, 0,
                13000000, 0, 17000000, 0,
                2000000, 0,
                15000000, 1, 14000000, 0, 16000000, 0,
                1013000, 0, 1014000, 0, 1015000, 0, 1016000, 0, 1017000, 0, 1018000, 0, 1019000, 0, 1020000, 0, 1021000,
                0,
                1034000, 0, 1033000, 0,
                18000000, 0,
                5000000, 0},
        };

        // initAtlas reads Profile.curProfile.buildings, so a profile must be loaded before this
        // scene is constructed.
        initAtlas();
        initTexts(SCENE_TOWN);

        // ID of buttons that'll glow on scene
        // {ID of graphicsNode, ID of Text}
        glowButtons = new int[][]{
            {8013000, 8001000}, {11020000, 11004000},
            {7020000, 7004000}, {12021000, 12004000},
            {13022000, 13004000}, {10020000, 10004000},
            {6021000, 6004000}, {9019000, 9001000},
            {1034000, 1001000},
            {17009000, 17001000}, {1033000, 1002000},
            {2010000, 1003000}, {2011000, 1004000},
            {2012000, 1005000}, {2013000, 1006000},
            {2014000, 1007000}, {2015000, 1008000},
            {2016000, 1009000}, {2017000, 1010000},
            {2018000, 1011000},
            {6017000, 6005000}, {6018000, 6001000},
            {6019000, 6002000}, {6020000, 6003000},
            {7016000, 7005000}, {7017000, 7001000},
            {7018000, 7002000}, {7019000, 7003000},
            {10016000, 10005000}, {10017000, 10001000},
            {10018000, 10002000}, {10019000, 10003000},
            {11016000, 11005000}, {11017000, 11001000},
            {11018000, 11002000}, {11019000, 11003000},
            {12017000, 12005000}, {12018000, 12001000},
            {12019000, 12002000}, {12020000, 12003000},
            {13018000, 13005000}, {13019000, 13001000},
            {13020000, 13002000}, {13021000, 13003000},
            {8012000, 8002000},
            {9018000, 9002000},
            {15007000, 15001000}, {15006000, 15002000},
            {14010000, 14004000}, {14013000, 14003000},
            {14011000, 14001000}, {14012000, 14002000},
            {16017000, 16004000}, {16018000, 16005000},
            {16031000, 16003000}, {16029000, 16002000},
            {16030000, 16001000},
            {5008000, 5001000}, {5009000, 5002000}
        };
    }

    /**
     * Builds the list of atlases to load: the six base atlases first, then one atlas for each
     * building slot at level 0 or more, chosen by that level. With only the city hall (slot 0)
     * built at level 2, the list is {1,2,3,4,5,6,12}.
     */
    private void initAtlas() {
        int counter = baseAtlasIndexes.length;
        for (int i = 0; i < Profile.curProfile.buildings.length; i++) {
            if (Profile.curProfile.buildings[i].get() >= 0) {
                counter++;
            }
        }
        // The first pass counted the entries, so the array is sized exactly; building atlases are
        // written from position 6 onward.
        atlasIndexesToLoadOnStart = new int[1][counter];
        counter = baseAtlasIndexes.length;
        for (int i = 0; i < Profile.curProfile.buildings.length; i++) {
            if (Profile.curProfile.buildings[i].get() >= 0) {
                atlasIndexesToLoadOnStart[0][counter++] = atlasIndexesOfBuildings[i][Profile.curProfile.buildings[i].get()];
            }
        }
        // Base atlases are written last, into the first six positions that the building loop left
        // untouched.
        for (int i = 0; i < baseAtlasIndexes.length; i++) {
            atlasIndexesToLoadOnStart[0][i] = baseAtlasIndexes[i];
        }
    }
    /**
     * One-shot flag set by the town's production buttons; initScene reads and clears it before
     * anything else.
     */
    private boolean bOfferToBuyRes = false;

    @Override
    public void initScene(int scene, GL10 gl) {
        // Read and cleared first so that a nested initScene, such as the build dialog opened from
        // here, does not inherit the offer.
        boolean offerToBuyRes = bOfferToBuyRes;
        bOfferToBuyRes = false;
        hideIABanner();
        hintTime = 0;
        initAtlas();
        initTexts(scene);

        // Texts and the atlas list are rebuilt before the base class sets up the scene, and the
        // resource header is refreshed after it.
        super.initScene(scene, gl);

        redrawHeader();

        // Several sub-scenes share the item icons, so all of them are hidden here and each branch
        // below shows only its own.
        for (int j = 0; j < items.length; j++) {
            find(items[j]).setRenderingEnable(false);
        }


        // if we init buildScene
        if (scene > 0 && scene < 10 && scene != SCENE_MARKET) { //if it is produce scene 
            currValue = 1;
            // Level of this scene's building through buildPath; -1 opens the build dialog instead.
            int current = Profile.curProfile.buildings[buildPath[scene - 1]].get();
            // if building not exist - build it
            if (current == -1) {
                build(scene - 1, gl);
                return;
            } else {
                // Each consumed input is checked for one batch. Once currValue drops to 0, the
                // later checks pass, because the required amount becomes 0.
                int[] produce = buildingProduce[scene - 1][current];
                for (int j = 0; j < produce.length; j += 2) {
                    // Checks whether the stock covers currValue batches. Example: a
                    // cost of -2 with currValue 1 needs at least 2 units, otherwise currValue
                    // drops to 0.
                    if (Profile.curProfile.resources[produce[j]].get() < (-produce[j + 1]) * currValue) {
                        // Not enough resources: show the scene anyway
                        currValue = 0;
                        // When inputs are short in a freemium build and the screen was opened from
                        // a town button, a main resource product is offered first if one exists;
                        // otherwise the screen opens with a count of 0.
                        if (offerToBuyRes && HCLib.isFreemiumVersion()) {
                            final int productID = Profile.getMainResourcesProductID();
                            if (productID > -1) {
                                showBuyQuestion(FontManager.getText(844), productID, curScene, gl);
                                return;
                            }
                        }
                    }
                }
            }
            // Shows the produce counts for the starting multiplier, then hint 45, or hint 49 when
            // 45 is not added.
            setUpProdece(scene - 1, gl, currValue);

            if (!addHint(45, 10)) {
                addHint(49, 10);
            }
        }

        // market init
        if (scene == SCENE_MARKET) {
            // scene - 1 is 1 here, so this reads the market slot (buildPath[1] = 12); with no
            // market, the build dialog for index 1 opens.
            if (Profile.curProfile.buildings[buildPath[scene - 1]].get() == -1) {
                build(1, gl);
                return;
            }
            // Each entry to the market resets paging and the selection but keeps the last tab in
            // marketArray.
            marketShift = 0;
            marketMaxVisible = 0;
            marketToBay = 0;
            drawMarket(marketArray, gl);

            addHint(58);
        }

        // Shows the chosen item's icon, starts the count at 0 and then simulates a tap on the plus
        // button. The dialog therefore opens at 1 unit when that unit is affordable and in stock,
        // and stays at 0 otherwise.
        if (scene == SCENE_BAY) {
            find(items[marketToBay]).setRenderingEnable(true);
            find(items[marketToBay]).setTranslation(-77, 26);
            drawMarketDialog(0, gl);
            processPressed(14012000, gl);
        }

        if (scene == SCENE_QUEST) {
            // All four task rows are cleared first. With no task pairs (length 2 or less), text
            // 182 goes into the first row; otherwise row k-1 gets task k's text and check box.
            tasks = TaskManager.getTexts();

            redrawText(17019000, FontManager.getText(tasks[0]), 1);
            for (int i = 0; i < taskCheckBoxBody.length; i++) { // hide all
                find(taskCheckBoxBody[i]).setRenderingEnable(false);
                redrawText(taskTextArea[i], "", 2);
            }
            if (tasks.length <= 2) {
                redrawText(taskTextArea[0], FontManager.getText(182), 2);
            } else {
                for (int i = 1; i < tasks.length / 2; i++) { // draw all
                    redrawText(taskTextArea[i - 1], FontManager.getText(tasks[i * 2]), 2);
                    find(taskCheckBoxBody[i - 1]).setRenderingEnable(true);
                }
            }
        }

        if (scene == SCENE_TOWN) {
            // In the town the banner countdown restarts at 100 update ticks, and the build hint
            // markers returned by TaskManager are shown.
            iIABannerShowCounter = 100;
            int[] mask = TaskManager.getBuildIds();
            for (int i = 0; i < mask.length; i++) {
                find(buildHint[mask[i]]).setRenderingEnable(true);
            }

            addHint(41);

            // sawmill hint
            if (Profile.curProfile.resources[8].get() > 0) {
                // Hint 48 is tried only when hint 47 is not added, and only while resource 8 is
                // above 0.
                if (!addHint(47)) {
                    addHint(48);
                }
            }
            // Nodes 3001000 and 3003000 are shown only when Profile reports monetization support.
            find(3001000).setRenderingEnable(Profile.isMonetizationSupported());
            find(3003000).setRenderingEnable(Profile.isMonetizationSupported());
        }
        // Checked on every sub-scene change, not just the town: hint 46 is queued while task 2 is
        // current, completed[5] is set and completed[8] is not.
        if (Profile.curProfile.currentTask == 2 && Profile.curProfile.completed[5] && !Profile.curProfile.completed[8]) {
            addHint(46);
        }



        if (scene == SCENE_RES_HINT) {
            // The three purchase nodes of the resource hint are shown when at least one of the two
            // resource products has an id above -1.
            final boolean hasProduct = !(Profile.getMainResourcesProductID() <= -1 && Profile.getProducingResourcesProductID() <= -1);
            find(5012000).setRenderingEnable(hasProduct);
            find(5008000).setRenderingEnable(hasProduct);
            find(5003000).setRenderingEnable(hasProduct);
        }

        // The question text goes into 15008000, and every other sub-scene clears it so the shared
        // build dialog shows no stale question. Cost labels and icons left from a build dialog are
        // cleared as well.
        if (scene == SCENE_CUSTOM_QUESTION) {
            redrawText(15008000, showQuestion_text, 1);
            for (int j = 0; j < itemTexts.length; j++) {
                redrawText(itemTexts[j], "", 0);
            }
            for (int j = 0; j < items.length; j++) {
                find(items[j]).setRenderingEnable(false);
            }
            initTextForLevel();
        } else {
            redrawText(15008000, "", 1);
        }
    }
    /**
     * Frames left before showIABanner runs, with 0 meaning stopped. The town and removeHint set it
     * to 100; showHint and initScene set it to 0.
     */
    private int iIABannerShowCounter = 0;

    @Override
    public void showHint(int ID) {
        super.showHint(ID);
        hideIABanner();
    }

    /**
     * Removing a hint in the town restarts the banner countdown.
     */
    @Override
    protected boolean removeHint() {
        if (curScene == SCENE_TOWN) {
            iIABannerShowCounter = 100;
        }

        return super.removeHint();
    }

    /**
     * Reads node 1013000's position, flips its y against CurrentData.halfScreen3DHeight, adds 18,
     * converts the result to screen coordinates and keeps the y component.
     */
    private final void showIABanner() {
        float[] outParams = new float[3];
        GenaNode buildingIconNode = find(1013000);
        buildingIconNode.getTranslation(outParams);
        int bannerY = GlRenderer.glPosToScreen(
                (int) outParams[0], (int) ((CurrentData.halfScreen3DHeight - outParams[1]) + 18))[1];
    }

    private final void hideIABanner() {
        iIABannerShowCounter = 0;
    }

    /**
     * Any exception from the task check is printed and dropped, and the current sub-scene then
     * stays as it is.
     */
    private final void recheckTasks(GL10 gl) {
        try {
            if (TaskManager.processTasks()) {
                initScene(SCENE_QUEST, gl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds levelText as triples of node id, text id and a third value, then writes the two
     * resource hint columns directly. Entry 1 is the build dialog header chosen from
     * buildingToBuild, so buildingToBuild must be set before initScene(SCENE_BUILD).
     */
    private void initTexts(int scene) {
        levelText = new int[]{15018000, -1, 1,
                // Upgrade labels
                8018000, 12, 0, 11027000, 12, 0, 7027000, 12, 0, 12028000, 12, 0, 13031000, 12, 0, 10027000, 12, 0,
                6029000, 12, 0, 9030000, 12, 0,
                // Buildings descriptions
                8016000, 102, 0, 8015000, 93, 0, 8014000, 65, 0, 11023000, 103, 0, 11022000, 94, 0, 11021000, 66, 0,
                11024000, 15, 0, 7023000, 104, 0, 7022000, 95, 0, 7021000, 67, 0, 7024000, 15, 0, 12023000, 105, 0,
                12029000, 96, 0, 12022000, 68, 0, 12024000, 15, 0, 13025000, 106, 0, 13024000, 97, 0, 13023000, 69, 0,
                13026000, 15, 0, 10023000, 107, 0, 10022000, 98, 0, 10021000, 70, 0, 10024000, 15, 0, 6024000, 108, 0,
                6023000, 99, 0, 6022000, 71, 0, 6025000, 15, 0, 9022000, 109, 0, 9021000, 100, 0, 9020000, 72, 0,
                // Dialog texts
                15009000, 3, 0, 15010000, 2, 0, 16042000, 14, 0, 16047000, 13, 0, 16043000, 73, 0, 16046000, 110, 1,
                14015000, 2, 0, 14014000, 3, 0, 17018000, 16, 0, 5012000, 14, 0, 5013000, 16, 0};

        // Buildings names
        for (int i = 0; i < buildPath.length; i++) {
            if (i == buildingToBuild) {
                if (scene != SCENE_CUSTOM_QUESTION) {
                    // Picks the header by built state: buildingToBuild 2 (slot 10) gives
                    // BuildUpgrateHeaderText[2] = 75 while not built and [11] = 84 once built. The
                    // question dialog uses -1.
                    levelText[1] = BuildUpgrateHeaderText[i + (Profile.curProfile.buildings[buildPath[i]].get() < 0 ? 0 : 9)];
                } else {
                    levelText[1] = -1;
                }
            }
        }

        // Resource hint
        String txt = "";
        // Text ids 31 to 37 are the same ids that drawMarketDialog uses as 31 + resource index;
        // every line except the last ends in a line break.
        txt += FontManager.getText(31) + "\n";
        txt += FontManager.getText(32) + "\n";
        txt += FontManager.getText(34) + "\n";
        txt += FontManager.getText(33) + "\n";
        txt += FontManager.getText(35) + "\n";
        txt += FontManager.getText(36) + "\n";
        txt += FontManager.getText(37);
        redrawText(5010000, txt, 1);

        txt = "";
        txt += FontManager.getText(39) + "\n";
        txt += FontManager.getText(40) + "\n";
        txt += FontManager.getText(41) + "\n";
        txt += FontManager.getText(44) + "\n";
        txt += FontManager.getText(42) + "\n";
        txt += FontManager.getText(43) + "\n";
        txt += FontManager.getText(38) + "\n";
        redrawText(5011000, txt, 1);
    }

    // i is an index in buildPath
    private void build(int i, GL10 gl) {
        // If the building can still be upgraded
        if (Profile.curProfile.buildings[buildPath[i]].get() < atlasIndexesOfBuildings[buildPath[i]].length - 1) {
            // At the top level nothing happens. Otherwise buildingToBuild is set before initScene
            // so that initTexts picks the right header.
            buildingToBuild = i;

            // In freemium builds, upgrading an already built magic tower whose product is
            // supported goes to the purchase flow with {10, SCENE_MAGICTOWER,
            // buyBuildingProducts[8] = 15} instead of the build dialog.
            if (HCLib.isFreemiumVersion() && i == BUILDING_MAGES_TOWER
                    && Profile.isProductSupported(buyBuildingProducts[buildingToBuild])
                    && Profile.curProfile.buildings[buildPath[i]].get() >= 0) {

                MainMenuScene.achievmentsFromMap = new int[]{10, SCENE_MAGICTOWER, 15};
                SceneProcessor.loadLevel(2, 5);
                return;
            }

            initScene(10, gl); // 10 = Build scene
            initTextForLevel();
            int current = Profile.curProfile.buildings[buildPath[i]].get() + 1;
            // current is the target level and therefore also the cost row; count is its number of
            // resource pairs.
            int count = buildingPrices[i][current].length / 2;
            // clear all texts
            for (int j = 0; j < itemTexts.length; j++) {
                redrawText(itemTexts[j], "", 0);
            }

            // Centres the icons: with 2 pairs, startX = 60 - 30 = 30, so the icons go to x = -30
            // and 30. Because current_ steps by 2, (60*current_)/2 moves 60 per pair.
            int startX = ((itemWidth * count) / 2) - itemWidth / 2;
            int current_ = 0;
            // scroll all items and find needed (only that items need to build) ==> set redering enable
            for (int j = 0; j < items.length; j++) {
                // items is walked in ascending resource index and matched against the next cost
                // pair. This finds every pair only because cost rows are sorted by resource index,
                // and the loop stops after the last pair.
                if (buildingPrices[i][current][current_] == j) {
                    find(items[j]).setRenderingEnable(true);
                    find(items[j]).setTranslation(-startX + ((itemWidth * current_) / 2), 25);
                    // Colour 3 marks a cost the player cannot cover yet and 1 a covered one; label
                    // current_/2 belongs to the same pair.
                    final int priceColor = buildingPrices[i][current][current_ + 1]
                            > Profile.curProfile.resources[buildingPrices[i][current][current_]].get() ? 3 : 1;
                    redrawText(itemTexts[current_ / 2], "" + buildingPrices[i][current][current_ + 1], priceColor);
                    find(itemTexts[current_ / 2]).setTranslation(-startX + ((itemWidth * current_) / 2), -25 + 5);
                    find(itemTexts[current_ / 2]).setRenderingEnable(true);

                    current_ += 2;

                    if (current_ >= buildingPrices[i][current].length) {
                        break;
                    }
                }


            }

        }
    }

    /**
     * Writes each resource count into its header label; labels do not follow resource index order.
     */
    private void redrawHeader() {
        redrawText(3005000, "" + Profile.curProfile.resources[12], 0);
        redrawText(3006000, "" + Profile.curProfile.resources[9], 0);
        redrawText(3007000, "" + Profile.curProfile.resources[2], 0);
        redrawText(3008000, "" + Profile.curProfile.resources[6], 0);
        redrawText(3009000, "" + Profile.curProfile.resources[4], 0);
        redrawText(3010000, "" + Profile.curProfile.resources[13], 0);
        redrawText(3011000, "" + Profile.curProfile.resources[3], 0);
        redrawText(3012000, "" + Profile.curProfile.resources[11], 0);
        redrawText(3013000, "" + Profile.curProfile.resources[5], 0);
        redrawText(3014000, "" + Profile.curProfile.resources[10], 0);
        redrawText(3015000, "" + Profile.curProfile.resources[7], 0);
        redrawText(3016000, "" + Profile.curProfile.resources[8], 0);
        redrawText(3017000, "" + Profile.curProfile.resources[1], 0);
        redrawText(3018000, "" + Profile.curProfile.resources[0], 0);
    }

    /**
     * True only when the building at buildPath index i is below its top level and every cost of
     * the next level is covered. With the premium table, index 2 at level -1 needs 6 of resource 0
     * and 5 of resource 1.
     */
    public static boolean canBuild(int i) {
        int current = Profile.curProfile.buildings[buildPath[i]].get();
        if (current < atlasIndexesOfBuildings[buildPath[i]].length - 1) {
            for (int j = 0; j < buildingPrices[i][current + 1].length; j += 2) {
                if (Profile.curProfile.resources[buildingPrices[i][current + 1][j]].get()
                        < buildingPrices[i][current + 1][j + 1]) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Builds or upgrades buildingToBuild when it is affordable. Otherwise it offers the building's
     * purchase product if that is supported, and does nothing more when it is not.
     */
    private void buildNow(GL10 gl) {
        if (canBuild(buildingToBuild)) {
            SoundManager.playSound("town_build.ogg");

            // Repeats canBuild's level check before paying the next level's costs.
            int current = Profile.curProfile.buildings[buildPath[buildingToBuild]].get();

            if (current < atlasIndexesOfBuildings[buildPath[buildingToBuild]].length - 1) {
                for (int j = 0; j < buildingPrices[buildingToBuild][current + 1].length; j += 2) {
                    Profile.curProfile.resources[buildingPrices[buildingToBuild][current + 1][j]].sub(
                            buildingPrices[buildingToBuild][current + 1][j + 1]);
                }
            }

            // The level rises by one, so a new building goes from -1 to 0; only levels above 0,
            // that is upgrades, are tracked.
            Profile.curProfile.buildings[buildPath[buildingToBuild]].add(1);

            if (Profile.curProfile.buildings[buildPath[buildingToBuild]].get() > 0) {
                try {
                    String building = BUILDING_NAMES[buildPath[buildingToBuild]];
                    if (building != null) {
                        Utils.track("\\Upgrade\\" + building + "\\stage" + (Profile.curProfile.currentTask + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns to the town first so the atlas list includes the new level, then shows the
            // task list if a task was completed.
            initScene(0, gl);
            initTextForLevel();
            if (TaskManager.processTasks()) {
                initScene(SCENE_QUEST, gl);
                SoundManager.playSound("objective_complete.ogg");
            }

            Profile.curProfile.recalcAchievments();
        } else {
            // Text 841 offers the product for a building not built yet and 843 for an upgrade; a
            // no answer returns to the town.
            final int productID = buyBuildingProducts[buildingToBuild];
            if (Profile.isProductSupported(productID)) {
                final String text = FontManager.getText(
                        Profile.curProfile.buildings[buildPath[buildingToBuild]].get() < 0
                        ? 841
                        : 843);
                showBuyQuestion(text, productID, SCENE_TOWN, gl);
            }
        }
    }

    /**
     * Shows or hides the upgrade triple, then writes each per-batch count times mult into the
     * building's produce labels.
     */
    private void setUpProdece(int building, GL10 gl, int mult) {
        int produce;
        int current = Profile.curProfile.buildings[buildPath[building]].get();
        // At the top level the upgrade controls are hidden; the market's -1 triple is never
        // touched.
        if (current == buildingProduce[building].length - 1) {
            if (upgrade[building * 3] != -1) {
                find(upgrade[building * 3]).setRenderingEnable(false);
                find(upgrade[building * 3 + 1]).setRenderingEnable(false);
                find(upgrade[building * 3 + 2]).setRenderingEnable(false);
            }
        } else {
            if (upgrade[building * 3] != -1) {
                find(upgrade[building * 3]).setRenderingEnable(true);
                find(upgrade[building * 3 + 1]).setRenderingEnable(true);
                find(upgrade[building * 3 + 2]).setRenderingEnable(true);
            }
        }

        int[] produceArray = buildingProduce[building][current];

        // Each output goes to label 0 and each input to label j/2+1; for index 2's row {0,-2,8,1}
        // with mult 3, label 1 shows -6 and label 0 shows 3. The magic tower has no label 0 (-1),
        // so its k-th output, counted from 0, goes to label k+1.
        for (int j = 0; j < produceArray.length; j += 2) {
            // Produced resource goes to the first text field, except for the mages tower
            if (produceArray[j + 1] > 0 && building != BUILDING_MAGES_TOWER) {
                produce = 0;
                drawBuildingProduce(building, produce, produceArray[j + 1] * mult);
            } else {
                produce = j / 2 + 1;
                drawBuildingProduce(building, produce, produceArray[j + 1] * mult);
            }
        }
    }

    /**
     * Skips positions that have no label in the building's textOfProduce row.
     */
    private void drawBuildingProduce(int building, int pos, int count) {
        if (textOfProduce[building].length > pos) {
            redrawText(textOfProduce[building][pos], "" + count, 0);
        }
    }

    /**
     * Produce labels per buildPath index: position 0 is the output and later positions are the
     * inputs in row order. The magic tower's position 0 is -1 because its outputs start at
     * position 1.
     */
    public static final int[][] textOfProduce = new int[][]{{8017000},
        {},
        {11025000, 11026000},
        {7025000, 7026000},
        {12025000, 12026000, 12027000},
        {13027000, 13028000, 13029000, 13030000},
        {10025000, 10026000},
        {6026000, 6027000, 6028000},
        {-1, 9023000, 9024000, 9025000, 9026000, 9027000, 9028000, 9029000}
    };

    /**
     * Tap ids per buildPath index, in the order back, produce, minus, plus; the city hall and
     * magic tower have only a back button and the market none.
     */
    public static final int[][] tapOfProduce = new int[][]{{8012000},
        {},
        {11016000, 11019000, 11017000, 11018000},
        {7016000, 7019000, 7017000, 7018000},
        {12017000, 12020000, 12018000, 12019000},
        {13018000, 13021000, 13019000, 13020000},
        {10016000, 10019000, 10017000, 10018000},
        {6017000, 6020000, 6018000, 6019000},
        {9018000}
    };
    /**
     * Time of the last counter step; steps less than 31 ms apart are dropped, which paces the
     * auto-repeat driven by update.
     */
    private long lastCounterTick = System.currentTimeMillis();

    /**
     * Handles taps on a production screen for buildPath index building. The upgrade tap opens the
     * build dialog; otherwise the tap's position in tapOfProduce chooses back, produce, minus or
     * plus.
     */
    private void processProduceClick(int lastPath, int building, GL10 gl) {
        if (lastPath == upgrade[building * 3 + 1]) {
            build(building, gl);
        } else {
            for (int i = 0; i < tapOfProduce[building].length; i++) {
                if (lastPath == tapOfProduce[building][i]) {
                    if (i == 0) { // Back to town
                        initScene(0, gl);
                        // Leaving the sawmill screen after hint 47 was shown queues hint 49.
                        if (building == 2 && Profile.curProfile.hints[47]) {
                            addHint(49, 10);
                        }
                        return;
                    }
                    if (i == 1) { // Get resources
                        // Remember main resources before producing
                        final int mainResourcesCount = Profile.MAIN_RESOURCES.length;
                        // Main resource counts are saved before producing, so that in freemium
                        // builds a resource that falls from above 0 to 0 or below can trigger a
                        // purchase offer.
                        final int[] prevMainRes = new int[mainResourcesCount];
                        // Store them
                        for (int j = 0; j < mainResourcesCount; j++) {
                            prevMainRes[j] = Profile.curProfile.resources[Profile.MAIN_RESOURCES[j]].get();
                        }
                        int current = Profile.curProfile.buildings[buildPath[building]].get();
                        int[] produce = buildingProduce[building][current];
                        for (int j = 0; j < produce.length; j += 2) {
                            // Adds each count times currValue, so inputs fall and outputs rise;
                            // with currValue 0 nothing changes.
                            Profile.curProfile.resources[produce[j]].add(produce[j + 1] * currValue);
                        }
                        Profile.curProfile.recalcAchievments();
                        if (TaskManager.processTasks()) {
                            initScene(SCENE_QUEST, gl);
                            SoundManager.playSound("objective_complete.ogg");
                        } else {
                            // With no completed task, the town opens and the building's sound
                            // plays; indexes 2 to 7 are the only ones with a produce button.
                            initScene(0, gl);

                            switch (building) {
                                case 2:
                                    SoundManager.playSound("town_sawmill.ogg");
                                    addHint(47);
                                    break;
                                case 3:
                                    SoundManager.playSound("town_brickyard.ogg");
                                    break;
                                case 4:
                                    SoundManager.playSound("town_smeltery.ogg");
                                    break;
                                case 5:
                                    SoundManager.playSound("town_smithy.ogg");
                                    break;
                                case 6:
                                    SoundManager.playSound("town_mill.ogg");
                                    break;
                                case 7:
                                    SoundManager.playSound("town_bakery.ogg");
                                    break;
                            }

                            if (HCLib.isFreemiumVersion()) {
                                // First production at an upgradable building in a freemium build
                                // sets the flag, so this question is asked only once per building.
                                // A yes opens the build dialog for that building, and a no opens
                                // the town.
                                if (building >= 0 && building < Profile.curProfile.buildingsProduce.length
                                        && !Profile.curProfile.buildingsProduce[building]
                                        && Profile.curProfile.buildings[buildPath[building]].get()
                                        < atlasIndexesOfBuildings[buildPath[building]].length - 1) {

                                    Profile.curProfile.buildingsProduce[building] = true;
                                    showQuestion(FontManager.getText(842),
                                            new OnResultListener() {
                                                @Override
                                                public void onResult(Object paramObject) {
                                                    if ((Boolean) paramObject) {
                                                        build(building, GlRenderer.gl10);
                                                    } else {
                                                        initScene(0, GlRenderer.gl10);
                                                    }
                                                }
                                            }, gl);
                                    return;
                                }
                                // Check for main resources that ran out
                                for (int j = 0; j < mainResourcesCount; j++) {
                                    // Only the first main resource that ran out triggers an offer,
                                    // with [R] replaced by text 31 + j; the method returns here
                                    // whether or not a product id exists.
                                    if (prevMainRes[j] > 0 // was positive
                                            && Profile.curProfile.resources[Profile.MAIN_RESOURCES[j]].get() <= 0) {
                                        final int productID = Profile.getMainResourcesProductID();
                                        if (productID > -1) {
                                            final String text = Utils.stringReplace(
                                                    FontManager.getText(845), "[R]",
                                                    FontManager.getText(31 + j));
                                            showBuyQuestion(text, productID, curScene, gl);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if (i == 2) // decrement
                    {
                        // Minus lowers the batch count, but never below 1.
                        if (Math.abs(System.currentTimeMillis() - lastCounterTick) > 30) {
                            lastCounterTick = System.currentTimeMillis();
                            if (currValue > 1) {
                                currValue--;
                                setUpProdece(building, gl, currValue);
                            }
                        }
                    } else if (i == 3) // increment 
                    {
                        if (Math.abs(System.currentTimeMillis() - lastCounterTick) > 30) {
                            lastCounterTick = System.currentTimeMillis();
                            int current = Profile.curProfile.buildings[buildPath[building]].get();
                            int[] produce = buildingProduce[building][current];
                            // Check if with +1 resource it will be negative
                            for (int j = 0; j < produce.length; j += 2) {
                                // Plus is refused if any input cannot cover one more batch: with 5
                                // of an input that costs 2 per batch and currValue 2, 2*3 = 6
                                // exceeds 5.
                                if (Profile.curProfile.resources[produce[j]].get() < (-produce[j + 1]) * (currValue + 1)) {
                                    return;
                                }
                            }
                            currValue++;
                            setUpProdece(building, gl, currValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the market grid for tab self. Entries with a non-zero count and a non-zero price are
     * numbered from -marketShift, and only numbers 0 to 9 are drawn, five per row.
     */
    private void drawMarket(int self, GL10 gl) {
        marketArray = self;
        find(16013000).setRenderingEnable((marketArray == 0));
        find(16014000).setRenderingEnable((marketArray != 0));
        XInt[] res;
        if (marketArray == 0) {
            res = Profile.curProfile.resources;
        } else {
            res = Profile.curProfile.marketResources;
        }
        for (int i = 0; i < items.length; i++) {
            find(items[i]).setRenderingEnable(false);
            if (i < 10) {
                redrawText(marketTexArea[i], "", 0);
            }
        }
        int counter = -marketShift;
        for (int i = 0; i < res.length; i++) {
            if (res[i].get() != 0 && itemPrices[i] != 0 && counter < 10 && counter >= 0) {
                redrawText(marketTexArea[counter], "" + res[i], 0);
                find(items[i]).setRenderingEnable(true);
                // Slot c goes to x = -258 + (c%5)*60 and y = 40 - (c/5)*84, so slot 7 lands at
                // (-138, -44).
                find(items[i]).setTranslation(marketOffetX + ((counter % 5) * itemWidth), marketOffetY - (counter / 5)
                        * itemHeight);
            }
            if (res[i].get() != 0 && itemPrices[i] != 0) {
                counter++;
            }
        }
        // counter ends as the number of listed entries from the shift onward; 13 entries at shift
        // 10 give 3, and marketMaxVisible is then 3.
        marketMax = counter;
        marketMaxVisible = Math.min(10, counter);
        redrawText(16044000, "" + Profile.curProfile.resources[7], 0);
        if (self == 0) {
            redrawText(16045000, FontManager.getText(230), 0);
        } else {
            redrawText(16045000, FontManager.getText(231), 0);
        }
    }

    /**
     * Maps a visible slot back to a resource index using the same filter and numbering as
     * drawMarket; the two must stay in step, or a tap selects a different resource.
     */
    private void marketBuy(int id, GL10 gl) {
        XInt[] res;
        if (marketArray == 0) {
            res = Profile.curProfile.resources;
        } else {
            res = Profile.curProfile.marketResources;
        }
        int counter = -marketShift;
        for (int i = 0; i < res.length; i++) {
            if (res[i].get() != 0 && counter < 10 && counter >= 0 && itemPrices[i] != 0) {
                if (counter == id) {
                    marketToBay = i;

                    // if we want to buy and no coins than prompt to buy some
                    if (marketArray != 0
                            && Profile.curProfile.resources[7].get() < itemPrices[i]
                            && Profile.getCoinsProductID() != -1) {
                        // On the buy tab, a unit price above the player's coins offers the coin
                        // product with text 840, with [C] replaced by the price, instead of
                        // opening the count dialog.
                        final String text = Utils.stringReplace(FontManager.getText(840),
                                "[C]", "" + itemPrices[marketToBay]);
                        showBuyQuestion(text, Profile.getCoinsProductID(), curScene, gl);
                        return;
                    }
                    break;
                }
            }
            if (res[i].get() != 0 && itemPrices[i] != 0) {
                counter++;
            }
        }

        initScene(SCENE_BAY, gl);
    }

    /**
     * Sets bayCount and shows the units and the coin change. Selling shows -count units and
     * +price*count coins at the freemium half price, at least 1 per unit. Buying shows count and
     * min(-1, -count*price/2 under a sale), so 3 units at 10 under a sale show -15, while 0 units
     * show 0.
     */
    private void drawMarketDialog(int count, GL10 gl) {
        bayCount = count;
        if (marketArray == 0) {
            int price = itemPrices[marketToBay] / (!HCLib.isFreemiumVersion() ? 1 : 2);
            price = Math.max(1, price);
            redrawText(14016000, "" + -count, 0);
            redrawText(14017000, "" + (price * count), 0);
        } else {
            int sellValue = ((count == 0) ? 0
                    : Math.min(-1,
                    (-count * itemPrices[marketToBay]) / (!Profile.curProfile.isSaleAviable ? 1 : 2)));
            redrawText(14016000, "" + (count), 0);
            redrawText(14017000, "" + sellValue, 0);
        }
        redrawText(14015000, FontManager.getText(marketArray == 0 ? 13 : 14), 0);
        // Resource names are text ids 31 + resource index.
        redrawText(14018000, FontManager.getText(marketToBay + 31), 1);
    }

    /**
     *
     * @param id task ID
     */
    private void enableTaskHint(int id) {
        // Shows the resources that task id needs. TaskManager returns count/resource-index pairs,
        // the icons are centred in a row, and each count uses colour 3 when the player holds
        // fewer. Nothing happens when the task lists no resources.
        int[] resourses = TaskManager.getResourses(tasks[id * 2]);

        if (resourses == null || resourses.length == 0) {
            return;
        }

        hintTime = System.currentTimeMillis();
        for (int k = 0; k < hintTexts.length; k++) {
            redrawText(hintTexts[k], "", 0);
        }
        for (int j = 0; j < items.length; j++) {
            find(items[j]).setRenderingEnable(false);
        }

        // startX = pairs*60/2 - 30, so three pairs give 60 and the icons sit at -60, 0 and 60.
        int startX = resourses.length / 2 * itemWidth / 2 - itemWidth / 2;
        for (int j = 0; j < resourses.length / 2; j++) {
            find(items[resourses[j * 2 + 1]]).setRenderingEnable(true);
            find(items[resourses[j * 2 + 1]]).setTranslation(-startX + (itemWidth * j),
                    hintY + hintYElementShift + ((id - 1) * (hintYShift)));
            redrawText(hintTexts[j], "" + resourses[j * 2], Profile.curProfile.resources[resourses[j * 2 + 1]].get() < resourses[j * 2]
                    ? 3 : 0);
            find(hintTexts[j]).setTranslation(-startX + (itemWidth * j), -106);
        }
        find(18000000).setRenderingEnable(true);
        find(18000000).setTranslation(0, hintY + ((id - 1) * (hintYShift)));
    }

    /**
     * Per-frame work, in order: the deferred recheck after a product is applied, hiding the task
     * hint after 2 s, auto-repeating a held counter button instead of the normal update, and the
     * banner countdown.
     */
    @Override
    public void update(GL10 gl) {
        if (bForceRecheckLevelComplete) {
            bForceRecheckLevelComplete = false;
            recheckLevelComplete(gl);
        }
        if (hintTime != 0 && System.currentTimeMillis() - hintTime > 2000) {
            for (int i = 0; i < hintTexts.length; i++) {
                redrawText(hintTexts[i], "", 0);
            }
            for (int j = 0; j < items.length; j++) {
                find(items[j]).setRenderingEnable(false);
            }
            find(18000000).setRenderingEnable(false);
            hintTime = 0;
        }

        boolean needClick = false;

        if (Main.lastGlow != -1) {
            if (Main.lastGlow == 14011000 || Main.lastGlow == 14012000) {
                needClick = true;
            }

            // Checks the minus and plus ids of the production screens at indexes 2 to 7; the city
            // hall, market and magic tower rows are skipped because they have no counter buttons.
            for (int i = 2; i < tapOfProduce.length - 1; i++) {
                if (Main.lastGlow == tapOfProduce[i][tapOfProduce[i].length - 1]
                        || Main.lastGlow == tapOfProduce[i][tapOfProduce[i].length - 2]) {
                    needClick = true;
                }
            }
        }

        // A pending tap in Main.lastPath cancels the repeat, so that tap is handled normally.
        if (Main.lastPath != -1) {
            needClick = false;
        }

        // Repeats only while the pointer is down and more than 200 ms have passed since
        // ACTION_DOWN; each repeat replaces super.update for that frame.
        if (needClick && lastTapTime != -1
                && AppSurface.bPointerPressed
                && System.currentTimeMillis() - lastTapTime > 200) {
            processPressed(Main.lastGlow, gl);
        } else {
            super.update(gl);
        }
        // IA Banner show ticker
        if (iIABannerShowCounter > 0) {
            // Counts frames down and shows the banner when the counter reaches 0.
            iIABannerShowCounter--;
            if (iIABannerShowCounter <= 0) {
                showIABanner();
            }
        }

    }

    /**
     * Tracks press state for the auto-repeat: ACTION_DOWN stores the time and ACTION_UP resets it
     * to -1.
     */
    @Override
    public void processMotionEvent() {
        for (MotionEvent motionEvent : events) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lastTapTime = -1;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                lastTapTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Adds the zone's row of market stock, then for zones 2 to 6 sets one building slot to level
     * 0; zone 2 sets slot 2, whose atlas 21 initAtlas then loads. Other zones only add stock.
     */
    public static void newZoneOpened(int zone) {
        for (int i = 0; i < Profile.curProfile.marketResources.length; i++) {
            Profile.curProfile.marketResources[i].add(Profile.marketResourcesBase[zone][i]);
        }
        switch (zone) {
            case 2:
                Profile.curProfile.buildings[2].set(0);
                break;
            case 3:
                Profile.curProfile.buildings[5].set(0);
                break;
            case 4:
                Profile.curProfile.buildings[3].set(0);
                break;
            case 5:
                Profile.curProfile.buildings[4].set(0);
                break;
            case 6:
                Profile.curProfile.buildings[7].set(0);
                break;
        }
    }

    /**
     * Daily income: sets SceneProcessor.passed and adds the first count of the city hall row to
     * resource 7, which is 20 at level 2. When the magic tower slot is built, its level row is
     * added too, such as one each of 14, 15 and 16 at level 2. It needs the city hall at level 0
     * or more to pick a row.
     */
    public static void dayPassed() {
        SceneProcessor.passed = true;
        //recalculate resources
        // Town
        Profile.curProfile.resources[7].add(buildingProduce[0][Profile.curProfile.buildings[0].get()][1]);
        // Mages tower
        int curTower = Profile.curProfile.buildings[1].get();
        // A magic tower at -1 is not built and adds nothing.
        if (curTower != -1) {
            for (int j = 0; j < buildingProduce[BUILDING_MAGES_TOWER][curTower].length; j += 2) {
                Profile.curProfile.resources[buildingProduce[BUILDING_MAGES_TOWER][curTower][j]].add(
                        buildingProduce[BUILDING_MAGES_TOWER][curTower][j + 1]);
            }
        }

        Profile.curProfile.recalcAchievments();
    }

    /**
     * The task list button plays the objective sound instead of the default tap sound.
     */
    @Override
    public void playTapSound(int path) {
        if (path == 1034000) {
            SoundManager.playSound("objective_show.ogg");
        } else {
            super.playTapSound(path);
        }
    }

    /**
     * Back maps to each sub-scene's cancel or back button, so it goes through the same handling;
     * production screens return to the town directly, which skips the sawmill hint in
     * processProduceClick.
     */
    @Override
    public void onBack(GL10 gl) {
        if (curScene == SCENE_CUSTOM_QUESTION) {
            processPressed(15006000, gl);
        } else if (curScene == SCENE_RES_HINT) {
            processPressed(5009000, gl);
        } else if (curScene > 0 && curScene < 10 && curScene != SCENE_MARKET) {
            initScene(0, gl);
        } else if (curScene == SCENE_QUEST) {
            processPressed(17009000, gl);
        } else if (curScene == SCENE_MARKET) {
            processPressed(16018000, gl);
        } else if (curScene == SCENE_BAY) {
            processPressed(14010000, gl);
        } else if (curScene == SCENE_BUILD) {
            processPressed(15006000, gl);
        } else {
            switch (curScene) {
                case SCENE_TOWN:
                    processPressed(1033000, gl);
                    break;
                case SCENE_CITYHALL:
                    processPressed(8012000, gl);
                    break;
            }
        }
    }

    /**
     * No path counts as an interface path in this scene.
     */
    @Override
    public final boolean isInterfacePath(int path) {
        return false;
    }
    /**
     * Text and callback for the yes/no sub-scene: initScene draws the text, and processPressed
     * passes the answer to the listener, which stays set afterwards.
     */
    private String showQuestion_text = null;
    private OnResultListener showQuestion_listener = null;

    /**
     * Text and listener must be stored before initScene, because it draws the text straight away.
     */
    private final void showQuestion(String text, OnResultListener listener, GL10 gl) {
        showQuestion_text = text;
        showQuestion_listener = listener;
        initScene(SCENE_CUSTOM_QUESTION, gl);
    }

    /**
     * Asks the question with text. A yes stores {10, backScene, productID} in
     * MainMenuScene.achievmentsFromMap and loads level (2, 5); a no returns to backScene.
     */
    private final void showBuyQuestion(String text, int productID, final int backScene, GL10 gl) {
        final int iBuyProductID = productID;
        final int iBuyBackScene = backScene;
        showQuestion(text, new OnResultListener() {
            @Override
            public void onResult(Object paramObject) {
                if ((Boolean) paramObject) {
                    MainMenuScene.achievmentsFromMap = new int[]{10, iBuyBackScene, iBuyProductID};
                    SceneProcessor.loadLevel(2, 5);
                } else {
                    initScene(iBuyBackScene, GlRenderer.gl10);
                }
            }
        }, gl);
    }
}
