/*
 * Runs the global map screen of the game: seven region maps in one scene, a marker group called
 * lora that walks between path nodes, and taps that lead into minigames, a task window, an
 * inventory grid, a legend or continue dialog and a region-complete dialog. The constructor
 * registers sounds, per-region atlas lists, node visibility tables and text areas, and initScene
 * places the marker on its node. On each update call, expired hints are cleared, map centering and
 * marker walks are queued on NodeMover.nodesToMove, and tasks are checked when the marker reaches
 * a region's town node. Taps never load a level directly: enterMinigame only records levelToLoad
 * and sceneToLoad, and update starts the load once the move queue drains. Marker position, hint
 * timing and the region index live in static fields, so they outlast a single scene instance, and
 * reset puts them back to their starting values.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.currentdata.TaskManager;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.MachHintManager;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.LoraMover;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.NodeToCenterOn;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import javax.microedition.khronos.opengles.GL10;

public class GlobalMapScene extends BaseScene {
	/**
	 * Region indices passed in as startSceneID and kept in curScene and currentScene; each one
	 * selects a row of sceneData and atlasIndexesToLoadOnStart, the default town node in
	 * initScene, the rotation in processPlay and the follow-up scene in hideLevelCompleteDialog.
	 */
	public static final int REGION_1_SCENE = 0;
    public static final int REGION_2_SCENE = 1;
    public static final int REGION_3_SCENE = 2;
    public static final int REGION_4_SCENE = 3;
    public static final int REGION_5_SCENE = 4;
    public static final int REGION_6_SCENE = 5;
    public static final int REGION_7_SCENE = 6;

	/**
	 * Path ID of the node the marker stands on, or -1 when unset, in which case initScene uses the
	 * region's town node. It is static, so the position survives while a minigame scene is loaded
	 * and a new map instance is built afterwards.
	 */
	private static int loraLocationPath = -1;
    /**
     * Path ID the marker should walk to next. update copies it into loraLocationPath at the moment
     * the walk is queued, not when the animation ends; enterMinigame sets it per destination and
     * findPathToReturn resets it after a level load starts.
     */
    private static int loraTargetPath = -1;
    /**
     * When true, update runs the task and completion check once the move queue is empty and the
     * marker is on a town node, then clears it; the legend dialog's purchase path sets it before
     * leaving the map.
     */
    public static boolean justArrived;
    /**
     * Set by update when TaskManager reports the level completed; while true, the check block
     * takes the completion branch even if processTasks returned false. The block clears it again
     * before it ends.
     */
    public  static boolean showTasks;
    /**
     * Region index from the last initScene, kept statically for tutorial hint decisions in update,
     * processPressed and hideTasks, alongside the instance's own curScene.
     */
    public static int currentScene;
	/**
	 * Time in milliseconds when the current map popup or resource hint was shown, or 0 when none
	 * is showing; update clears the hint once more than 2000 ms have passed.
	 */
	private static long hintTime = 0;
	
	/**
	 * Vertical placement of the resource hint row for a task. For the row of task pair 2 the
	 * container goes to y = 108 + (2 - 1) * -68 = 40 and its item icons to y = 108 - 76 - 68 =
	 * -36.
	 */
	private static int hintY = 108;
	private static int hintYShift = -68;
	private static int hintYElementShift = -76;
	
	/**
	 * Four text areas holding the task lines, indexed by task pair number minus one; parallel to
	 * taskTapZones and taskCheckBoxBody, so at most four tasks can be listed.
	 */
	private static final int[] taskTextArea = {
		10014000,
		10015000,
		10016000,
		10017000	
	};
	
	/**
	 * Tap zones of the four task rows; in the quest window, a tap on zone i opens the resource
	 * hint for task pair i + 1 when that task's status is 0.
	 */
	private static final int[] taskTapZones = {
		10010000,
		10011000,
		10012000,
		10013000	
	};
	
	/**
	 * Checkbox nodes for the four task rows; showTasks hides all four, then shows one per listed
	 * task.
	 */
	private static int[] taskCheckBoxBody = {
		10004000,
		10005000,
		10006000,
		10007000
	};
	
	/**
	 * Text areas under the hint item icons; enableTaskHint writes the required count of resource
	 * pair i into entry i, so a hint can show at most seven resource pairs.
	 */
	private static int[] hintTexts = {
		11002000,
		11003000,
		11004000,
		11005000,
		11006000,
		11007000,
		11008000
	};
	
	/**
	 * Item icon nodes indexed by resource index of Profile.curProfile.resources (34 entries). The
	 * task hint and the inventory grid both show and move these same nodes, which is why
	 * showInvertar first clears a pending hint; showInvertar indexes this array up to the resource
	 * count, so it needs at least as many entries as there are resources.
	 */
	private static int[] items = {
		3033000,
		3029000,
		3004000,
		3010000,
		3007000,
		3013000,
		3006000,
		3016000,
		3018000,
		3002000,
		3015000,
		3012000,
		3001000,
		3009000,
		3025000,
		3028000,
		3022000,
		3026000,
		3027000,
		3024000,
		3023000,
		3032000,
		3008000,
		3017000,
		3005000,
		3019000,
		3020000,
		3014000,
		3021000,
		3034000,
		3031000,
		3011000,
		3030000,
		3003000
	};
    
	/**
	 * Icon node of the legend dialog; processPressed checks whether it is visible to tell the
	 * legend mode from the continue question, which hides it.
	 */
	private static final int legendDialog_icons = 4007000;
	
	/**
	 * Single text area used only by the continue question in place of the two legend columns.
	 */
	private static final int legendDialog_full_text = 4014000;
	
	/**
	 * Highlight node of the map spot tapped last; hidden before another spot's node is shown.
	 */
	private GenaNode selectedNode;
	/**
	 * Last touch position in screen pixels; moveScene computes drag deltas from it and then
	 * overwrites it with the current position.
	 */
	private float startX;
	private float startY;
	/**
	 * True from the first ACTION_MOVE of a drag until ACTION_UP; while true, update keeps the map
	 * popup hidden.
	 */
	private boolean moving;
	/**
	 * Window state flags; processPressed and onBack test them in a fixed order (quest, inventory,
	 * level complete, legend) and treat the map as active only when all four are false.
	 */
	private boolean inventarWindow;
	private boolean questWindow;
	
	/**
	 * Set by processApplyProduct so the next update runs the completion check even without an
	 * arrival; the first operand of the check condition, so it alone is enough to enter it.
	 * Cleared while the level-complete dialog is open so a purchase cannot reopen it.
	 */
	public static boolean bForceRecheckLevelComplete = false;
	
	/**
	 * Result of TaskManager.getTexts(): entry 0 is the window title text ID, then pairs from index
	 * 2 on, where tasks[i * 2] is the text ID of task i and tasks[i * 2 + 1] its status, 0 meaning
	 * the resource hint may be opened.
	 */
	private int[] tasks;
	// Mach Game Support
	private static int counter = 0;
	/**
	 * Maps a saved match-3 progress index from MachGameStarter to the map tap zone of that level;
	 * 28 entries, four per region. An index outside 0..27 counts as no saved game.
	 */
	private static final int[] M3LEVEL_2_PATHID = new int[] {
			2069000, 2071000, 2072000, 2076000, 2075000, 2080000, 2094000,
			2082000, 2081000, 2083000, 2088000, 2087000, 2090000, 2091000,
			2093000, 2113000, 2096000, 2095000, 2100000, 2097000, 2102000,
			2109000, 2111000, 2108000, 2104000, 2107000, 2103000, 2106000
	};
	
	/**
	 * Interface buttons and every map tap zone, all switched off by hideTapZones when a window
	 * opens; the closing methods call hideObjects(curScene) afterwards.
	 */
	private static int[] tapsToHide = {
		1012000,
		1010000,
		1009000,
		1013000,
		1011000,
		2067000, 2068000, 2069000, 2070000, 2071000, 2072000,
		2073000, 2074000, 2075000, 2076000, 2077000, 2078000,
		2079000, 2080000, 2081000, 2082000, 2083000, 2084000,
		2085000, 2086000, 2087000, 2088000, 2089000, 2090000,
		2091000, 2092000, 2093000, 2094000, 2113000, 2095000,
		2096000, 2097000, 2098000, 2099000, 2100000, 2101000,
		2102000, 2103000, 2104000, 2105000, 2106000, 2107000,
		2108000, 2109000, 2110000, 2111000, 2112000,
		6005000
	};
	/**
	 * Size of one item icon cell. The hint row steps by itemWidth, the inventory grid by itemWidth
	 * - 4 = 56 per column and itemHeight per row.
	 */
	private int itemWidth = 60;
	private int itemHeight = 84;
	
	/**
	 * Count text areas of the ten inventory cells, indexed by cell number 0..9 (rows of five).
	 */
	public final static int[] marketTexArea = new int[]{
		8022000,
		8023000,
		8024000,
		8025000,
		8026000,
		8027000,
		8028000,
		8029000,
		8030000,
		8021000
	};
	
	/**
	 * Tap zones of the ten inventory cells, parallel to marketTexArea; tapping cell i writes that
	 * cell's resource name into text area 8031000.
	 */
	private static final int[] marketTapzones = {
		8010000,
		8011000,
		8012000,
		8013000,
		8014000,
		8015000,
		8016000,
		8017000,
		8018000,
		8009000,
	};
	
	/**
	 * Path of the previous tap in map state. A map spot is entered only when it is tapped twice in
	 * a row; after the continue question is confirmed, this value says which spot to enter.
	 */
	private int selectedTabPath = -1;
	/**
	 * Number of owned resources skipped before the first inventory cell, stepped by 10 per page;
	 * marketMax holds the count of owned resources counted from that shift at the last
	 * showInvertar.
	 */
	private int marketShift = 0; 
	private int marketMax = 0; 
	/**
	 * Scene position of inventory cell 0; the other cells are offset from it by column and row.
	 */
	private int marketOffetX = -168;
	private int marketOffetY = 85;
	/**
	 * Cell whose resource name showInvertar writes into 8031000 when the grid is drawn; this class
	 * only reads it.
	 */
	private int marketCurrent = 0;
	
	
	/**
	 * True while the region-complete dialog is open; showLevelCompleteDialog uses its old value to
	 * play the sound and send tracking once per opening.
	 */
	private boolean levelComleteDialog;
	private boolean legendDialog;
	
	/**
	 * Level file name of the chosen match-3 level, set by enterMinigame and emptied for every
	 * other destination; static so the loaded scene can read it.
	 */
	public static String levelFileName = "";
	
	/**
	 * Marker group, taken from the game world on the first initScene and reattached under map node
	 * 2000000, so dragging the map also moves the marker.
	 */
	private GenaGroup lora;
	/**
	 * Scratch buffer for the marker node translation read in initScene.
	 */
	private float[] loraTranslation = new float[3];
	/**
	 * Pending load chosen by enterMinigame or hideLevelCompleteDialog; -1 means none. update
	 * starts it only after all queued node movements have finished.
	 */
	private int levelToLoad = -1;
	private int sceneToLoad = -1;
	/**
	 * Both false after initScene and enterMinigame: update then centers the map on the marker at
	 * once and queues the walk to loraTargetPath on later calls.
	 */
	private boolean movedToLocation;
	private boolean centeredOnLora;
	/**
	 * Scratch buffer for the map translation while dragging.
	 */
	private float[] currentSceneTranslation = new float[3];

	/**
	 * Largest absolute map translation allowed by dragging and by centering, so the map edge never
	 * goes past the screen edge.
	 */
	private float globalMapWidthBorder;
	private float globalMapHeightBorder;
	
	/**
	 * Registers the map sounds, the atlases to load per region, the node visibility table per
	 * region, the text areas (levelText triples of area, text ID and style) and the glowButtons
	 * pairs of button and glow sprite, then computes the drag limits and saves the profile.
	 */
	public GlobalMapScene()
	{
		// Clears the inherited sound list so only the files added below are loaded by loadSounds.
		sounds.clear();
		
		sounds.add("btn_down.ogg");
		sounds.add("map_dragon.ogg");
		sounds.add("map_hydra.ogg");
		sounds.add("map_klaus.ogg");
		sounds.add("map_plant.ogg");
		sounds.add("map_res00.ogg");
		sounds.add("map_res01.ogg");
		sounds.add("map_res04.ogg");
		sounds.add("map_res05.ogg");
		sounds.add("map_town.ogg");
		sounds.add("map_witch.ogg");
		sounds.add("map_wiz.ogg");
		sounds.add("region_complete.ogg");
	
		loadSounds();

		// One atlas list per region index; each later region adds one more atlas. initScene
		// replaces the REGION_7_SCENE row with a list that also holds atlas 9 when
		// timesBeen[R7Story] is 2. The eighth row is not selected by any of the seven region
		// constants.
		atlasIndexesToLoadOnStart = new int[][]{
				new int[]{1, 2, 10, 11, 12},
				new int[]{1, 2, 10, 11, 12},
				new int[]{1, 2, 10, 11, 4, 12},
				new int[]{1, 2, 10, 11, 4, 5, 12},
				new int[]{1, 2, 10, 11, 4, 5, 6, 12},
				new int[]{1, 2, 10, 11, 4, 5, 6, 7, 12},
				new int[]{1, 2, 10, 11, 4, 5, 6, 7, 8, 12},
				new int[]{1, 2, 10, 11, 4, 5, 6, 7, 8, 9, 12},
				};

		// One flat array per region of pairs (node path, 1 shown or 0 hidden). Later regions
		// switch on more of the 2067000..2113000 tap zones, which is how reachable map spots grow
		// as the game advances.
		sceneData = new int[][]{	
			// region 0
			new int[]{
				1006000, 1,
				1013000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 0,
				2005000, 0,
				2006000, 0,

				2007000, 1,
				2002000, 0,
				2008000, 0,
				2010000, 0,
				2012000, 0,
				2014000, 0,
				2016000, 0,
				2018000, 0,

				2009000, 1,
				2011000, 1,
				2013000, 1,
				2015000, 1,
				2017000, 1,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2066000, 0, 2048000, 0,
				2049000, 0, 2050000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 0, 2071000, 0, 2072000, 0, 2073000, 0,
				2074000, 0, 2075000, 0, 2076000, 0, 2077000, 0, 2078000, 0,
				2079000, 0, 2080000, 0,
				2081000, 0, 2082000, 0, 2083000, 0, 2084000, 0, 2085000, 0,
				2086000, 0, 2087000, 0, 2088000, 0, 2089000, 0, 2090000, 0,
				2091000, 0, 2092000, 0, 2093000, 0, 2094000, 0, 2113000, 0,
				2095000, 0, 2096000, 0, 2097000, 0, 2098000, 0, 2099000, 0,
				2100000, 0, 2101000, 0, 2102000, 0,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1011000, 1,									
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
			// region 1
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 0,
				2005000, 0,
				2006000, 0,

				2007000, 1,
				2002000, 0,
				2008000, 1,
				2010000, 0,
				2012000, 0,
				2014000, 0,
				2016000, 0,
				2018000, 0,

				2009000, 0,
				2011000, 1,
				2013000, 1,
				2015000, 1,
				2017000, 1,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2066000, 0, 2048000, 0,
				2049000, 0, 2050000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 1, 2072000, 1, 2073000, 1,
				2074000, 0, 2075000, 0, 2076000, 0, 2077000, 0, 2078000, 0,
				2079000, 0, 2080000, 0,
				2081000, 0, 2082000, 0, 2083000, 0, 2084000, 0, 2085000, 0,
				2086000, 0, 2087000, 0, 2088000, 0, 2089000, 0, 2090000, 0,
				2091000, 0, 2092000, 0, 2093000, 0, 2094000, 0, 2113000, 0,
				2095000, 0, 2096000, 0, 2097000, 0, 2098000, 0, 2099000, 0,
				2100000, 0, 2101000, 0, 2102000, 0,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,									
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
			// region 2
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 0,
				2005000, 0,
				2006000, 1,

				2007000, 1,
				2002000, 0,
				2008000, 1,
				2010000, 1,
				2012000, 0,
				2014000, 0,
				2016000, 0,
				2018000, 0,

				2009000, 0,
				2011000, 0,
				2013000, 1,
				2015000, 1,
				2017000, 1,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2066000, 0, 2048000, 0,
				2049000, 0, 2050000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 1, 2072000, 1, 2073000, 1,
				2074000, 1, 2075000, 1, 2076000, 1, 2077000, 1, 2078000, 1,
				2079000, 0, 2080000, 1,
				2081000, 0, 2082000, 0, 2083000, 0, 2084000, 0, 2085000, 0,
				2086000, 0, 2087000, 0, 2088000, 0, 2089000, 0, 2090000, 0,
				2091000, 0, 2092000, 0, 2093000, 0, 2094000, 0, 2113000, 0,
				2095000, 0, 2096000, 0, 2097000, 0, 2098000, 0, 2099000, 0,
				2100000, 0, 2101000, 0, 2102000, 0,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,
												
				1014000, 1,
				1015000, 1,

				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
			// region 3
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 1,
				2005000, 0,
				2006000, 0,

				2007000, 1,
				2002000, 0,
				2008000, 1,
				2010000, 1,
				2012000, 1,
				2014000, 0,
				2016000, 0,
				2018000, 0,

				2009000, 0,
				2011000, 0,
				2013000, 0,
				2015000, 1,
				2017000, 1,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2048000, 0, 2049000, 0,
				2050000, 0, 2066000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 0, 2072000, 1, 2073000, 1,
				2074000, 1, 2075000, 1, 2076000, 1, 2077000, 0, 2078000, 1,
				2079000, 1, 2080000, 1,
				2081000, 1, 2082000, 1, 2083000, 1, 2084000, 1, 2085000, 1,
				2086000, 0, 2087000, 0, 2088000, 0, 2089000, 0, 2090000, 0,
				2091000, 0, 2092000, 0, 2093000, 0, 2094000, 1, 2113000, 0,
				2095000, 0, 2096000, 0, 2097000, 0, 2098000, 0, 2099000, 0,
				2100000, 0, 2101000, 0, 2102000, 0,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
							
			// region 4
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 1,
				2004000, 0,
				2005000, 0,
				2006000, 0,

				2007000, 1,
				2002000, 0,
				2008000, 1,
				2010000, 1,
				2012000, 1,
				2014000, 1,
				2016000, 0,
				2018000, 0,

				2009000, 0,
				2011000, 0,
				2013000, 0,
				2015000, 0,
				2017000, 1,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2066000, 0, 2048000, 0,
				2049000, 0, 2050000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 1, 2072000, 1, 2073000, 1,
				2074000, 1, 2075000, 1, 2076000, 1, 2077000, 0, 2078000, 1,
				2079000, 1, 2080000, 1,
				2081000, 1, 2082000, 1, 2083000, 1, 2084000, 0, 2085000, 1,
				2086000, 1, 2087000, 1, 2088000, 1, 2089000, 1, 2090000, 1,
				2091000, 1, 2092000, 1, 2093000, 1, 2094000, 1, 2113000, 0,
				2095000, 0, 2096000, 0, 2097000, 0, 2098000, 0, 2099000, 0,
				2100000, 0, 2101000, 0, 2102000, 0,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
			// region 5
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 0,
				2005000, 1,
				2006000, 0,

				2007000, 1,
				2002000, 0,
				2008000, 1,
				2010000, 1,
				2012000, 1,
				2014000, 1,
				2016000, 1,
				2018000, 0,

				2009000, 0,
				2011000, 0,
				2013000, 0,
				2015000, 0,
				2017000, 0,
				2019000, 1,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2048000, 0, 2049000, 0,
				2050000, 0, 2066000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 1, 2072000, 1, 2073000, 1,
				2074000, 1, 2075000, 1, 2076000, 1, 2077000, 0, 2078000, 1,
				2079000, 1, 2080000, 1,
				2081000, 1, 2082000, 1, 2083000, 1, 2084000, 0, 2085000, 1,
				2086000, 1, 2087000, 1, 2088000, 1, 2089000, 0, 2090000, 1,
				2091000, 1, 2092000, 1, 2093000, 1, 2094000, 1, 2113000, 1,
				2095000, 1, 2096000, 1, 2097000, 1, 2098000, 1, 2099000, 1,
				2100000, 1, 2101000, 1, 2102000, 1,
				2103000, 0, 2104000, 0, 2105000, 0, 2106000, 0, 2107000, 0,
				2108000, 0, 2109000, 0, 2110000, 0, 2111000, 0, 2112000, 0,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
			// region 6
			new int[]{
				1006000, 0,
				11000000, 0,
				8000000, 0, // окно инвентаря
				3000000, 0, // контейнер предметов
				9000000, 0, // окно завершения уровня
				2000000, 1, // карта 1

				2003000, 0,
				2004000, 0,
				2005000, 0,
				2006000, 0,

				2007000, 1,
				2002000, 1,
				2008000, 1,
				2010000, 1,
				2012000, 1,
				2014000, 1,
				2016000, 1,
				2018000, 1,

				2009000, 0,
				2011000, 0,
				2013000, 0,
				2015000, 0,
				2017000, 0,
				2019000, 0,

				2020000, 0, 2021000, 0, 2022000, 0, 2023000, 0, 2024000, 0,
				2025000, 0, 2026000, 0, 2027000, 0, 2028000, 0, 2029000, 0,
				2030000, 0, 2031000, 0, 2032000, 0, 2033000, 0, 2034000, 0,
				2035000, 0, 2036000, 0, 2037000, 0, 2038000, 0, 2039000, 0,
				2040000, 0, 2041000, 0, 2042000, 0, 2043000, 0, 2044000, 0,
				2045000, 0, 2046000, 0, 2047000, 0, 2066000, 0, 2048000, 0,
				2049000, 0, 2050000, 0, 2051000, 0, 2052000, 0, 2053000, 0,
				2054000, 0, 2055000, 0, 2056000, 0, 2057000, 0, 2058000, 0,
				2059000, 0, 2060000, 0, 2061000, 0, 2062000, 0, 2063000, 0,
				2064000, 0, 2065000, 0,

				2067000, 1, 2068000, 1, 2069000, 1,
				2070000, 1, 2071000, 1, 2072000, 1, 2073000, 1,
				2074000, 1, 2075000, 1, 2076000, 1, 2077000, 0, 2078000, 1,
				2079000, 1, 2080000, 1,
				2081000, 1, 2082000, 1, 2083000, 1, 2084000, 0, 2085000, 1,
				2086000, 1, 2087000, 1, 2088000, 1, 2089000, 0, 2090000, 1,
				2091000, 1, 2092000, 1, 2093000, 1, 2094000, 1, 2113000, 1,
				2095000, 1, 2096000, 1, 2097000, 1, 2098000, 1, 2099000, 0,
				2100000, 1, 2101000, 1, 2102000, 1,
				2103000, 1, 2104000, 1, 2105000, 1, 2106000, 1, 2107000, 1,
				2108000, 1, 2109000, 1, 2110000, 1, 2111000, 1, 2112000, 1,

				6008000, 1,
				6010000, 1,
				6012000, 1,
				6015000, 1,
				6011000, 1,
				6019000, 1,
				6017000, 1,
				6013000, 1,
				6009000, 1,
				6016000, 1,
				6014000, 1,
				6018000, 1,
				6007000, 1,
				6006000, 1,

				1012000, 1, 
				1010000, 1,
				1009000, 1, // кнопка вызова инвентаря
				1013000, 1,
				1011000, 1,
					
				1014000, 1,
				1015000, 1,
								
				10000000, 0,
				4000000, 0, // окно подтверждения
				6005000, 1, // кнопка лигенды
			},
			
		};
		
		// text in areas
		levelText = new int[] {
			1014000, 8, 0,
			1015000, 9, 0,
			9005000, 174, 1, 
			9004000, 20, 1,
			10018000, 16, 0,
			8032000, 16, 0,
 			4012000, 14, 0,
 			4013000, 16, 0
		};
		// areas that has glow sprite 
		glowButtons = new int[][] {/* {A,B}, A - button area, B - glow sprite area */
			{1010000, 1001000},
			{1011000, 1002000},
			{8008000, 8003000},
			{8019000, 8001000},
			{8020000, 8002000},
			{10009000, 10001000},
			{1009000, 1007000},
			{1012000, 1008000},
			{4008000, 4002000},
			{4009000, 4001000}
		};
		
		// Half map size minus half screen size; for example, with halfScreen3DWidth 400 the map
		// may move from -400 to 400, and with halfScreen3DHeight 300 the height limit is 600 - 300
		// + 33 = 333.
		globalMapWidthBorder = 800.0F - CurrentData.halfScreen3DWidth;
		globalMapHeightBorder = 600.0F - CurrentData.halfScreen3DHeight + 33.0F;
		
		// Saves the profile when a map scene is built; without a profile nothing is saved, and any
		// exception is printed and ignored so the scene still gets built.
		try {
			if (Profile.curProfile != null) {
				Profile.curProfile.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	   	
	}
	
	/**
	 * Puts the static map state (region, marker paths, arrival and task flags, hint timer and hint
	 * offsets) back to its starting values; the counter, levelFileName and
	 * bForceRecheckLevelComplete are left as they are.
	 */
	public static final void reset(){
		currentScene = REGION_1_SCENE;
		loraLocationPath = -1;
        loraTargetPath = -1;
        justArrived = false;
        showTasks = false;
		hintTime = 0;
		hintY = 108;
		hintYShift = -68;
		hintYElementShift = -76;
	}
	
	/**
	 * Reads the static marker node, so every instance returns the same value.
	 */
	public int getLoraLocationPath() {
		return loraLocationPath;
	}
	
	/**
	 * Writes the static marker node shared by all instances; it takes effect on the next initScene
	 * or queued walk.
	 */
	public void setLoraLocationPath(int loraLocationPath) {
		GlobalMapScene.loraLocationPath = loraLocationPath;
	}
	
	/**
	 * Prepares the map for a region: loads it through the base class, refreshes the header,
	 * selects the region's tasks, attaches the marker on first use, picks default marker nodes and
	 * places the marker, then clears the centering flags so update starts the camera and walk.
	 */
	@Override
	public void initScene(int startSceneID, GL10 gl) {
		// Hides the map popup so a hint from a previous visit is not left showing.
		find(7000000).setRenderingEnable(false);
		
		// timesBeen[R7Story] == 2 loads atlas 9 as well in the last region; the same value hides three
		// map nodes below and skips the completion check in update.
		if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Story].get() == 2) {
			atlasIndexesToLoadOnStart[REGION_7_SCENE] = new int[]{1, 2, 10, 11, 4, 5, 6, 7, 8, 9, 12};
		}
		
		super.initScene(startSceneID, gl);
        
       
       // Writes the fourteen resource counts into the header before the map is shown.
       redrawHeader();
       
       // Selects the task set for the entered region before update checks tasks; currentScene is
       // set right after so later hint decisions use the same region.
       TaskManager.setNextTask(startSceneID);
       currentScene = startSceneID;
       
       //recalc achievements
       Profile.curProfile.recalcAchievments();
       MachGameStarter.getCurrentGameProgressLevel(true);
       
       // Both nodes are shown only on platforms that support purchases; 6004000 is also a tap path
       // handled in processPressed.
       find(6002000).setRenderingEnable(Profile.isMonetizationSupported());
       find(6004000).setRenderingEnable(Profile.isMonetizationSupported());
       
       // Runs only on the first initScene of this instance: the marker group is moved from the
       // game world into the map node so it follows map drags, and the listed child nodes are
       // hidden. Child 7000 is not in the list and stays as it was.
       if (lora == null) {
    	   lora = (GenaGroup)CurrentData.gameWorld.find(5000000);
    	   CurrentData.gameWorld.removeChild(lora);
    	   ((GenaGroup)find(2000000)).addChild(lora);
    	   
    	   lora.find(1000).setRenderingEnable(false);
    	   lora.find(2000).setRenderingEnable(false);
    	   lora.find(3000).setRenderingEnable(false);
    	   lora.find(5000).setRenderingEnable(false);
           lora.find(6000).setRenderingEnable(false);
           lora.find(4000).setRenderingEnable(false);
           lora.find(8000).setRenderingEnable(false);
           lora.find(9000).setRenderingEnable(false);
           lora.find(11000).setRenderingEnable(false);
           lora.find(12000).setRenderingEnable(false);
           lora.find(10000).setRenderingEnable(false);

       } 
       
       if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Story].get() == 2) {
    	   find(2105000).setRenderingEnable(false);
    	   find(2058000).setRenderingEnable(false);
    	   find(2002000).setRenderingEnable(false);
       }
       
       // Fills in the region's town node only for a marker path that is still -1. On the first
       // entry to region 3 both become 2027000, so update queues centering but no walk, since the
       // two paths are equal.
       switch (startSceneID) {
		case REGION_1_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2020000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2020000;
			}
			break;
		case REGION_2_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2023000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2023000;
			}
			break;
		case REGION_3_SCENE:
		    // Region 3 entry calls HCLib.demoEnd whenever HCLib.isDefUp returns false;
		    // showLevelCompleteDialog makes the same check.
		    if (!HCLib.isDefUp()) {
		    	HCLib.demoEnd();
		    }
			if (loraLocationPath == -1) {
				loraLocationPath = 2027000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2027000;
			}
			break;
		case REGION_4_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2032000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2032000;
			}
			break;
		case REGION_5_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2045000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2045000;
			}
			break;
		case REGION_6_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2051000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2051000;
			}
			break;
		case REGION_7_SCENE:
			if (loraLocationPath == -1) {
				loraLocationPath = 2065000;
			}
			if (loraTargetPath == -1) {
				loraTargetPath = 2065000;
			}
			break;
		default:
			break;
		}
       
       // Places the marker at the x and y of its current node; the walk to loraTargetPath is
       // queued later by update.
       find(loraLocationPath).getTranslation(loraTranslation);
       lora.setTranslation(loraTranslation[0], loraTranslation[1]);
       
       // Clearing both flags makes the next update calls center the map and queue the walk.
       centeredOnLora = false;
       movedToLocation = false;
       
       // curScene is assigned only after super.initScene and is what update, processPlay and the
       // dialogs switch on.
       curScene = startSceneID;
       Profile.curProfile.save();
	}
	
	/**
	 * Runs one step of the map: hint expiry, camera centering, marker walk, the task and
	 * completion check after arrival, then either a pending level load or the first-visit town
	 * entry and the base update. The steps depend on the move queue being empty, so a new step
	 * waits for the earlier animations to end.
	 */
	@Override
	public void update(GL10 gl) {
		// After 2000 ms, clears all hint count texts, hides every item icon, the hint container
		// and the map popup, and stops the timer. The item container 3000000 stays visible when
		// the quest window is open.
		if (hintTime != 0) {
			if(System.currentTimeMillis() - hintTime > 2000) {
				for (int i = 0; i < hintTexts.length; i++) {
					redrawText(hintTexts[i], "", 0);
				}
				for (int i = 0; i < items.length; i++) {
					find(items[i]).setRenderingEnable(false);
				}
				find(11000000).setRenderingEnable(false);
				
				find(7000000).setRenderingEnable(false);
				redrawText(7002000, "", 0);
				hintTime = 0;
			}
		}
		
		// Any queued movement or active drag hides the map popup, so it never stays floating at a
		// stale screen spot.
		if (!NodeMover.nodesToMove.isEmpty() || moving) {
			find(7000000).setRenderingEnable(false);
			redrawText(7002000, "", 0);
		}
		
		// First step once the queue is empty: moveFast centers the map on the marker's current
		// node without animation.
		if (!centeredOnLora) {
			if (NodeMover.nodesToMove.isEmpty()) {
				new NodeToCenterOn(loraLocationPath, globalMapWidthBorder, globalMapHeightBorder).moveFast();
				centeredOnLora = true;
			}
		} 
		
		// On a later step, centering on the target is queued first and the marker walk second;
		// loraLocationPath takes the target value right away, so later checks in this and
		// following calls already see the destination.
		if (!movedToLocation) {
			if (NodeMover.nodesToMove.isEmpty()) {
				
				NodeMover.nodesToMove.add(new NodeToCenterOn(loraTargetPath, globalMapWidthBorder, globalMapHeightBorder));
				
				if (loraLocationPath != loraTargetPath) {
					NodeMover.nodesToMove.add(new LoraMover(lora, loraTargetPath));
				}
				
				loraLocationPath = loraTargetPath;
				movedToLocation = true;
			}
		}
		
		// With the completion dialog open, a forced recheck is dropped so the dialog is not
		// triggered again.
		if (levelComleteDialog) {
			bForceRecheckLevelComplete = false;
		}
		
		// Java binds && tighter than ||, so bForceRecheckLevelComplete alone enters this block and
		// skips the arrival, timesBeen[R7Story] and town-location checks; everything after the first ||
		// is one combined condition.
		if (bForceRecheckLevelComplete || 
			(justArrived && NodeMover.nodesToMove.isEmpty()) && 
			Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Story].get() != 2 &&
			(
			(loraLocationPath == 2020000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Town].get() == 1)
			||
			(loraLocationPath == 2023000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R2Town].get() == 1)
			||
			(loraLocationPath == 2027000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Town].get() == 1)
            ||
            (loraLocationPath == 2032000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Town].get() == 1)
            ||
            (loraLocationPath == 2045000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Town].get() == 1)
            ||
            (loraLocationPath == 2051000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Town].get() == 1)
            ||
            (loraLocationPath == 2065000 &&	Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Town].get() == 1))
		) {
			 // Clears the forced flag so a purchase triggers only one recheck.
			 bForceRecheckLevelComplete = false;
			// A completed level sets showTasks, which makes the branch below take the completion
			// path even if processTasks finds nothing new.
			if (TaskManager.isLevelCompleted()) {
				showTasks = true;
			}
			
			// processTasks is the first operand, so it is called on every pass through this block.
			// When it returns false and the level is not complete, the only effect is hint 39 in
			// region 2 once the player holds more than 20 of resource 0 and more than 10 of
			// resource 1.
			if (!TaskManager.processTasks() && !showTasks) {
				if (currentScene == REGION_2_SCENE &&
						Profile.curProfile.resources[0].get() > 20 && Profile.curProfile.resources[1].get() > 10) {
					addHint(39, 100);
				}
			} else {
				// After the whole game is completed neither the task window nor the completion
				// dialog opens.
				if (!Profile.curProfile.bGameCompleted) {
					
					// Tasks still open: show the task list; in region 1 hint 7 is added once,
					// until the profile marks hint 7 as seen.
					if (!TaskManager.isLevelCompleted()) {
						showTasks();
						
						if (currentScene == REGION_1_SCENE && !Profile.curProfile.hints[7]) {
							addHint(7);
						}
					} 
					else {
						// All tasks done: open the completion dialog and write the region's own
						// text (IDs 175 to 181 for regions 1 to 7); region 1 also closes the
						// first-level match-3 hints. The switch uses curScene, unlike the hint
						// checks which use currentScene.
						showTasks = false;
						
						switch (curScene) {
						case REGION_1_SCENE:
							MachHintManager.closeFirstLevelMach3GameHints();
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(175), 2);
							break;
						case REGION_2_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(176), 2);
							break;
						case REGION_3_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(177), 2);
							break;
						case REGION_4_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(178), 2);
							break;
						case REGION_5_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(179), 2);
							break;
						case REGION_6_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(180), 2);
							break;
						case REGION_7_SCENE:
							showLevelCompleteDialog();
							redrawText(9006000, FontManager.getText(181), 2);
							break;

						default:
							break;
						}
						
					}
				} 
			}
			
			// Clears the flags and saves, so the check runs once per arrival and not on every
			// following call.
			showTasks = false;
			Profile.curProfile.save();
			justArrived = false;
		}
		
		// Starts the pending load only after all movement has finished. loraLocationPath already
		// holds the destination, so the return path is computed from it: entering 2076000 puts the
		// marker on 2029000, findPathToReturn gives 2027000, and the marker walks back to the
		// region 3 town on the next map visit. The base update is skipped on the call that starts
		// a load.
		if (levelToLoad != -1 && sceneToLoad != -1 && NodeMover.nodesToMove.isEmpty()) {
			SceneProcessor.loadLevel(levelToLoad, sceneToLoad);
			loraTargetPath = findPathToReturn(loraLocationPath);
		} else {
			
			// First visit to a region's town: a timesBeen value of 0 is set to -10, and
			// enterMinigame on the town path then finds a building scene because of that -10. The
			// -10 also keeps this from firing again, since it is no longer 0.
			switch (curScene) {
			case REGION_1_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Town].set(-10);
					enterMinigame(2067000);
				}
				break;
			case REGION_2_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R2Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R2Town].set(-10);
					enterMinigame(2070000);
				}
				break;
			case REGION_3_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Town].set(-10);
					enterMinigame(2074000);
				}
				break;
			case REGION_4_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Town].set(-10);
					enterMinigame(2079000);
				}
				break;
			case REGION_5_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Town].set(-10);
					enterMinigame(2092000);
				}
				break;
			case REGION_6_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Town].set(-10);
					enterMinigame(2098000);
				}
				break;
			case REGION_7_SCENE:
				if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Town].get() == 0) {
					Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Town].set(-10);
					enterMinigame(2112000);
				}
				break;

			default:
				break;
			}
			
			// Base update runs only when no level load was started on this call.
			super.update(gl);
		}
	}

	/**
	 * Chooses the match-3 or building level for the Play button. A saved match-3 game in range
	 * resumes at its map node; otherwise each region first sends the player to its story building,
	 * then to its tower, and after both to its repeatable levels in rotation.
	 */
	private void processPlay() {
		int saved_game = MachGameStarter.getCurrentGameProgressLevel(false);

		if (saved_game >= 0 && saved_game < M3LEVEL_2_PATHID.length) {
			enterMinigame(M3LEVEL_2_PATHID[saved_game]);
			return;
		}
		// Region 1 has only two destinations: the tower building until its timesBeen entry leaves
		// 0, then the single match-3 node 2069000.
		switch (curScene) {
		case REGION_1_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Tower].get() == 0) {
				enterMinigame(2068000);
			} else {
				enterMinigame(2069000);
			}
			break;
		case REGION_2_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R2Tower].get() == 0) {
				enterMinigame(2073000);
			} else {
				// Region 2 alternates: counter 0 becomes 1 and picks 2072000, then 2 picks
				// 2071000, and so on.
				switch (++counter % 2) {
				case 0: enterMinigame(2071000); break;
				case 1: enterMinigame(2072000); break;
				}
			}
			break;
		case REGION_3_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Story].get() == 0) {
				enterMinigame(2077000);
			} else if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Tower].get() == 0) {
				enterMinigame(2078000);
			} else {
				switch (++counter % 3) {
				case 0: enterMinigame(2076000); break;
				case 1: enterMinigame(2075000); break;
				case 2: enterMinigame(2080000); break;
				}
			}
			break;
		case REGION_4_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Story].get() == 0) {
				enterMinigame(2084000);
			} else if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Tower].get() == 0) {
				enterMinigame(2085000);
			} else {
				// Region 4 cycles four levels by ++counter % 4; since the counter is shared across
				// regions, the first level picked depends on earlier Play taps anywhere.
				switch (++counter % 4) {
				case 0: enterMinigame(2094000); break;
				case 1: enterMinigame(2082000); break;
				case 2: enterMinigame(2081000); break;
				case 3: enterMinigame(2083000); break;
				}
			}
			break;
		case REGION_5_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Story].get() == 0) {
				enterMinigame(2089000);
			} else if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Tower].get() == 0) {
				enterMinigame(2086000);
			} else {
				switch (++counter % 5) {
				case 0: enterMinigame(2088000); break;
				case 1: enterMinigame(2087000); break;
				case 2: enterMinigame(2090000); break;
				case 3: enterMinigame(2091000); break;
				case 4: enterMinigame(2093000); break;
				}
			}
			break;
		case REGION_6_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Story].get() == 0) {
				enterMinigame(2099000);
			} else if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Tower].get() == 0) {
				enterMinigame(2101000);
			} else {
				switch (++counter % 6) {
				case 0: enterMinigame(2102000); break;
				case 1: enterMinigame(2096000); break;	
				case 2: enterMinigame(2095000); break;	
				case 3: enterMinigame(2100000); break;	
				case 4: enterMinigame(2097000); break;
				case 5: enterMinigame(2113000); break;
				}
			}
			break;
		case REGION_7_SCENE:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Story].get() == 0) {
				enterMinigame(2105000);
			} else if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Tower].get() == 0) {
				enterMinigame(2110000);
			} else {
				switch (++counter % 7) {
				case 0: enterMinigame(2109000); break;	
				case 1: enterMinigame(2111000); break;	
				case 2: enterMinigame(2108000); break;	
				case 3: enterMinigame(2104000); break;	
				case 4: enterMinigame(2107000); break;	
				case 5: enterMinigame(2103000); break;
				case 6: enterMinigame(2106000); break;
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Routes a tap by window state: map state handles buttons and map spots; each window handles
	 * only its own buttons. Actions that start movement or loading wait for an empty move queue,
	 * so taps during an animation are ignored.
	 */
	@Override
	public void processPressed(int tappedPath, GL10 gl) {
		if (!questWindow && !inventarWindow && !levelComleteDialog && !legendDialog) {
			// main game scene
			
			if (tappedPath == 1010000) {
				// Queues level 2 scene 0 instead of loading it at once; update loads it once
				// movement is done. onBack sends 1010000 here as well.
				if (NodeMover.nodesToMove.isEmpty()) {
					levelToLoad = 2;
					sceneToLoad = 0;
				}
			} else if (tappedPath == 1011000) {
				if (NodeMover.nodesToMove.isEmpty()) {
					processPlay();
				}
			} else if (tappedPath == 1012000) {
				if (NodeMover.nodesToMove.isEmpty()) {
					// After the game is completed, the task button opens nothing and sets
					// bIgnoreTapSound instead.
					if (!Profile.curProfile.bGameCompleted) {
						showTasks();
					} else {
						bIgnoreTapSound = true;
					}
					
				}
			} else if (tappedPath == 1009000) {
				if (NodeMover.nodesToMove.isEmpty()) {
					// Opening the inventory always starts at the first page.
					marketShift = 0;
					showInvertar();
				}
			} else if (tappedPath == 6005000) {
				if (NodeMover.nodesToMove.isEmpty()) {
					showLegendDialog();
				}
			} else if (tappedPath == 6004000) {
				if (NodeMover.nodesToMove.isEmpty()) {
					// A negative coins product ID is replaced by 0 before it goes into
					// achievmentsFromMap as {3, curScene, productID}; this button loads level 2
					// scene 5 at once rather than through update.
					int coinsProductID = Profile.getCoinsProductID();
					if (coinsProductID < 0) {
						coinsProductID = 0;
					}
					MainMenuScene.achievmentsFromMap = new int[] {3, curScene, coinsProductID};
					SceneProcessor.loadLevel(2, 5);
				}
			} else if (loraLocationPath == 2020000 ||
					loraLocationPath == 2023000 ||
					loraLocationPath == 2027000	||
					loraLocationPath == 2032000 ||
					loraLocationPath == 2045000	||
					loraLocationPath == 2051000 ||
					loraLocationPath == 2065000) {

				// Reached only while the marker stands on one of the seven town nodes; elsewhere,
				// taps on map spots do nothing.
				if (NodeMover.nodesToMove.isEmpty()) {

					// 1013000 enters on the first tap, without the select-then-confirm step.
					if (tappedPath == 1013000) {
						enterMinigame(1013000);
					} else if (selectedTabPath == tappedPath) {

						// Second tap on the same spot. Town spots are always entered; other spots
						// are entered when there is no saved match-3 game or the saved one belongs
						// to this spot. With a saved index 3 (2076000), tapping 2076000 twice
						// enters it, while tapping 2075000 twice opens the continue question.
						int saved_game = MachGameStarter.getCurrentGameProgressLevel(false);

						boolean town = false;
						if (selectedTabPath == 2067000 || selectedTabPath == 2070000 || selectedTabPath == 2074000 || selectedTabPath == 2079000
								|| selectedTabPath == 2092000 || selectedTabPath == 2098000 || selectedTabPath == 2112000) {
							town = true;
						}
						if (town || saved_game < 0 || saved_game >= M3LEVEL_2_PATHID.length || selectedTabPath == M3LEVEL_2_PATHID[saved_game]) {
							enterMinigame(selectedTabPath);
						} else {
							showContinueQuestion();
						}
					} else {
						// First tap on a spot: the previous highlight is hidden, and
						// findNodeToSelect returns the new one and shows its popup and sound. A
						// path it does not know returns null, which leaves nothing highlighted.
						if (selectedNode != null) {
							selectedNode.setRenderingEnable(false);
						}

						selectedNode = findNodeToSelect(tappedPath);

						if (selectedNode != null) {
							selectedNode.setRenderingEnable(true);
						}
					}
				}
			}
			
			// Stored for every map-state tap, buttons included, so a button tap between two spot
			// taps resets the confirm step; it is not updated in the windows, so the continue
			// question still knows the spot.
			selectedTabPath = tappedPath;
		} else if (questWindow) {
			// Row i belongs to task pair i + 1, and the loop covers one row per task pair. For
			// tasks of length 8 there are pairs 1 to 3 and rows 0 to 2; only a task whose status
			// is 0 opens its resource hint.
			if (tappedPath != 10009000) {
				for (int i = 0; i < tasks.length / 2 - 1; i++) {
					if (taskTapZones[i] == tappedPath) {
						if (tasks[(i + 1) * 2 + 1] == 0) {
							enableTaskHint(i + 1);
							return;
						}
					}
				}
			} else {
				// Closing the task window; in region 1, hint 12 follows when hint 11 has been seen
				// and the tower was never visited.
				hideTasks();
				if (currentScene == REGION_1_SCENE &&
						Profile.curProfile.hints[11] && Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Tower].get() == 0) {
					addHint(12, 100);
				}
			} 
		} else if (inventarWindow) {
			// Inventory buttons: close, next page (only while more than ten owned resources remain
			// from the current shift) and previous page (only after the first page); any other tap
			// looks for the inventory cell it hit.
			if (tappedPath == 8008000) {
				hideInventar();
			} else if (tappedPath == 8019000) {
				if (marketMax > 10) {
				   marketShift +=10;	
				   showInvertar();
				}
			} else if (tappedPath == 8020000) {
				 if (marketShift > 0) {
					 marketShift -=10;	
					 showInvertar();
				 }
		    } else {
		    	for (int i = 0; i < 10; i++) {
					if (tappedPath == marketTapzones[i]) {
						redrawText(8031000, getText(i), 0);
						return;
					}
				}
		    }
			
			
		} else if (levelComleteDialog) {
			// The completion dialog reacts only to its close button, which also queues the
			// region's follow-up scene.
			if (tappedPath == 9003000) {
				hideLevelCompleteDialog();
			}
		} else if (legendDialog) {
			// Legend buttons: 4009000 closes. 4008000 with icons visible opens the purchase scene
			// and sets justArrived so tasks are rechecked on return; with icons hidden it confirms
			// the continue question, deletes the saved match-3 progress and enters the spot kept
			// in selectedTabPath.
			if (tappedPath == 4009000) {
				hideLegendDialog();
			} else if (tappedPath == 4008000) {
				if (find(legendDialog_icons).isRenderingEnabled()) {
					MainMenuScene.achievmentsFromMap = new int[] {3, curScene, 3};
					SceneProcessor.loadLevel(2, 5);
					justArrived = true;
				} else {
					// delete current game progress
					MachGameStarter.deleteCurrentGameProgress(Profile.curProfile.getRMSID());

					hideLegendDialog();
					enterMinigame(selectedTabPath);
				}
			}
		} 
	}
	
	/**
	 * Opens the task window from TaskManager.getTexts(): the title goes to 10019000, all four rows
	 * are emptied and their checkboxes hidden, then one row and checkbox per task pair are filled.
	 * More than four task pairs would go past the row arrays.
	 */
	private void showTasks() {
		questWindow = true;
		tasks = TaskManager.getTexts();
		
		find(10000000).setRenderingEnable(true);
		redrawText(10019000, FontManager.getText(tasks[0]), 1);
		for (int i = 0; i < taskCheckBoxBody.length; i++) {
			find(taskCheckBoxBody[i]).setRenderingEnable(false);
			redrawText(taskTextArea[i], "", 2);
		}
		
		for (int i = 1; i < tasks.length / 2; i++) {
			redrawText(taskTextArea[i - 1], FontManager.getText(tasks[i * 2]), 2);
			find(taskCheckBoxBody[i - 1]).setRenderingEnable(true);
		}
		
		hideTapZones();
	}

	/**
	 * Shows the resources needed by task pair id in a row centered under that task. resources
	 * holds pairs (required count, resource index); null or empty shows nothing. For three pairs,
	 * w2 = (6 / 2) * 60 / 2 - 30 = 60, so icons sit at x = -60, 0 and 60; starting hintTime makes
	 * update remove the row after 2000 ms.
	 */
	private void enableTaskHint(int id) {
		int[] resources = TaskManager.getResourses(tasks[id * 2]);
		if (resources != null) {
			if (resources.length != 0) {
				hintTime = System.currentTimeMillis();
				for (int i = 0; i < hintTexts.length; i++) {
					redrawText(hintTexts[i], "", 0);
				}
				for (int i = 0; i < items.length; i++) {
					find(items[i]).setRenderingEnable(false);
				}
				
				// The item icons sit under container 3000000, which must be visible for them to
				// show; hideTasks hides it again.
				find(3000000).setRenderingEnable(true);
				
				int w2 = (resources.length / 2) * itemWidth / 2 - itemWidth / 2;
				for (int i = 0; i < resources.length / 2; i++) {
					find(items[resources[i * 2 + 1]]).setRenderingEnable(true);
					find(items[resources[i * 2 + 1]]).setTranslation
									(-w2 + itemWidth * i, hintY + hintYElementShift + (id - 1) * hintYShift);
					
					
					// Count text style is 3 when the player holds fewer than required, otherwise
					// 0.
					redrawText(hintTexts[i], resources[i * 2] + "",
								Profile.curProfile.resources[resources[i * 2 + 1]].get() < resources[i * 2] ? 3 : 0);
					find(hintTexts[i]).setTranslation(-w2 + itemWidth * i, -106.0F);
				}
				
				find(11000000).setRenderingEnable(true);
				find(11000000).setTranslation(0.0F, hintY + (id - 1) * hintYShift);
			}
		}
	}

	/**
	 * Closes the task window, hides the item container and any running resource hint, restores the
	 * map nodes, then schedules the region's tutorial hint; hintRemoved chains 9 to 10 to 11 and
	 * 36 to 37 to 38.
	 */
	private void hideTasks() {
		questWindow = false;
		find(3000000).setRenderingEnable(false);
		find(10000000).setRenderingEnable(false);
		find(11000000).setRenderingEnable(false);
		hintTime = 0;
		
		hideObjects(curScene);
		
		if (currentScene == REGION_1_SCENE) {
			addHint(9, 1000);
		} else if (currentScene == REGION_2_SCENE) {
			addHint(36, 1000);
		} else if (currentScene == REGION_3_SCENE) {
			addHint(40, 1000);
		}
	}

	/**
	 * Draws one inventory page. A resource hint still on screen is cleared first, because the
	 * inventory reuses the same item icon nodes. Owned resources from index 14 on are numbered
	 * from -marketShift, and only numbers 0 to 9 get a cell.
	 */
	private	void  showInvertar() {
		if (!inventarWindow && hintTime != 0) {
			for (int i = 0; i < hintTexts.length; i++) {
				redrawText(hintTexts[i], "", 0);
			}
			for (int i = 0; i < items.length; i++) {
				find(items[i]).setRenderingEnable(false);
			}
			find(11000000).setRenderingEnable(false);
			
			find(7000000).setRenderingEnable(false);
			redrawText(7002000, "", 0);
			hintTime = 0;
		}
		
		inventarWindow = true;
		find(8000000).setRenderingEnable(true);
		find(3000000).setRenderingEnable(true);
		XInt[] res = Profile.curProfile.resources;
		for (int i = 0; i < items.length; i++) {
			find(items[i]).setRenderingEnable(false);
			if (i < 10) {
			  redrawText(marketTexArea[i],"", 0);
			}
		}
		
		// With marketShift 10 the first ten owned resources count from -10 to -1 and are skipped,
		// and the eleventh lands in cell 0. Cell c sits at x = -168 + (c % 5) * 56 and y = 85 - (c
		// / 5) * 84, so cell 7 sits at (-56, 1).
		int counte = -marketShift;
		for (int i = 14; i < res.length; i++) { 
			if (res[i].get() != 0 && counte < 10 && counte >= 0)  {
				redrawText(marketTexArea[counte], res[i] + "", 0);
				find(items[i]).setRenderingEnable(true);
				
				find(items[i]).setTranslation(marketOffetX + (counte % 5) * (itemWidth - 4),  marketOffetY - (counte / 5) * itemHeight);
			}
			
			if (res[i].get() > 0) {
			  counte++;	
			}
		}
		
		redrawText(8031000, getText(marketCurrent), 0);
		// marketMax is the number of owned resources counted from the current shift. With 25 owned
		// resources, page one gives 25, page two 15, page three 5, and the next-page button stops
		// there.
		marketMax = counte;
		hideTapZones();	
		
	}
	
	/**
	 * Returns the name of the resource in inventory cell 'cell' by walking the owned resources
	 * from index 14 exactly as showInvertar counts them; the name is text 45 + (index - 14), so an
	 * owned resource at index 16 in cell 0 gives text 47. An empty cell gives an empty string.
	 */
	public String getText(int cell) {
		 int counte = -marketShift;
		 for (int i = 14; i < Profile.curProfile.resources.length; i++) {
				
			 if (Profile.curProfile.resources[i].get() > 0) {
				 if (counte == cell) {
					 return FontManager.getText(45 + (i - 14));
				 } else {
					 counte++;
				 }
			 }
		 }
		return "";
	}
	
	/**
	 * Closes the inventory and its item container and restores the map nodes for the region.
	 */
	private void hideInventar() {
		inventarWindow = false;
		find(8000000).setRenderingEnable(false);
		find(3000000).setRenderingEnable(false);
		hideObjects(curScene);
	}
	
	/**
	 * Opens the dialog in legend mode: two columns of texts joined with newlines, icons shown and
	 * the full-text area hidden. The buy button, its label and node 4005000 are shown only when a
	 * main or producing resources product ID exists.
	 */
	private void showLegendDialog() {
		legendDialog = true;
		find(4000000).setRenderingEnable(true);
		
		hideTapZones();
		// text in legend
		
		String txt = FontManager.getText(31) + "\n";
		txt += FontManager.getText(32) + "\n";
		txt += FontManager.getText(34) + "\n";
		txt += FontManager.getText(33) + "\n";
		txt += FontManager.getText(35) + "\n";
		txt += FontManager.getText(36) + "\n";
		txt += FontManager.getText(37);
		redrawText(4010000, txt, 1);
	
        txt = FontManager.getText(39) + "\n";  
		txt += FontManager.getText(40) + "\n";
		txt += FontManager.getText(41) + "\n";	
		txt += FontManager.getText(44) + "\n";
		txt += FontManager.getText(42) + "\n";
		txt += FontManager.getText(43) + "\n";		
		txt += FontManager.getText(38) + "\n";
		
		redrawText(4011000, txt, 1);
		find(4010000).setRenderingEnable(true);
		find(4011000).setRenderingEnable(true);
		
		find(legendDialog_icons).setRenderingEnable(true);
		find(legendDialog_full_text).setRenderingEnable(false);
		
		boolean obText = Profile.getMainResourcesProductID() > -1 || Profile.getProducingResourcesProductID() > -1;
		
		redrawText(4012000, FontManager.getText(14), 0);
		find(4012000).setRenderingEnable(obText);
		find(4008000).setRenderingEnable(obText);
		find(4005000).setRenderingEnable(obText);
		

		redrawText(4013000, FontManager.getText(16), 0);
		
	}
	
	/**
	 * Reuses the legend dialog as a yes or no question: the legend columns and icons are hidden,
	 * text 837 fills the full-text area, and the button labels become texts 2 and 3. The hidden
	 * icons are how processPressed tells this mode apart.
	 */
	private void showContinueQuestion() {
		showLegendDialog();
		
		find(4010000).setRenderingEnable(false);
		find(4011000).setRenderingEnable(false);
		find(legendDialog_icons).setRenderingEnable(false);
		
		
		String text = FontManager.getText(837);
		redrawText(legendDialog_full_text, text, 1);
		find(legendDialog_full_text).setRenderingEnable(true);
		
		redrawText(4012000, FontManager.getText(2), 0);
		find(4012000).setRenderingEnable(true);
		find(4008000).setRenderingEnable(true);
		find(4005000).setRenderingEnable(true);
		
		redrawText(4013000, FontManager.getText(3), 0);
	}

	/**
	 * Closes either mode of the dialog; the node states that showContinueQuestion changed are
	 * reset by the next showLegendDialog.
	 */
	private void hideLegendDialog() {
		legendDialog = false;
		hideObjects(curScene);
	}
	
	/**
	 * Opens the region-complete dialog; update can call it again while the dialog is open, so
	 * tracking and the sound happen only when it was closed before. The tracked stage is
	 * currentTask + 2, so currentTask 0 sends StartStage2, and nothing is tracked from currentTask
	 * 6 upward.
	 */
	private void showLevelCompleteDialog() {
		boolean first = !levelComleteDialog;
		
		final int curTaskIndex = Profile.curProfile.currentTask + 1;
		// tasks numbering start from 1
		if (!levelComleteDialog && Profile.curProfile.currentTask < 6) {
			Utils.track("\\StartStage" + (curTaskIndex + 1));
		}
		levelComleteDialog = true;
		find(9000000).setRenderingEnable(true);
		
		hideTapZones();
		
		if (!HCLib.isDefUp()) {
			HCLib.demoEnd();
		}
		
		if (first) {
			SoundManager.playSound("region_complete.ogg");
		}
	}
	
	/**
	 * Closes the dialog and queues level 5 with the region's follow-up scene; update loads it once
	 * movement ends. The marker stands on a town node, which findPathToReturn maps to -1, so the
	 * next initScene falls back to the region's town node.
	 */
	private void hideLevelCompleteDialog() {
		levelComleteDialog = false;
		find(9000000).setRenderingEnable(false);
		
		hideObjects(curScene);
		
		switch (curScene) {
		case REGION_1_SCENE:
			levelToLoad = 5;
			sceneToLoad = 4;
			break;
		case REGION_2_SCENE:
			levelToLoad = 5;
			sceneToLoad = 9;
			break;
		case REGION_3_SCENE:
			levelToLoad = 5;
			sceneToLoad = 17;
			break;
		case REGION_4_SCENE:
			levelToLoad = 5;
			sceneToLoad = 27;
			break;
		case REGION_5_SCENE:
			levelToLoad = 5;
			sceneToLoad = 36;
			break;
		case REGION_6_SCENE:
			levelToLoad = 5;
			sceneToLoad = 46;
			break;
		case REGION_7_SCENE:
			levelToLoad = 5;
			sceneToLoad = 54;
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Hides every node in tapsToHide, skipping IDs that find does not resolve in the loaded scene.
	 */
	private void hideTapZones() {
		for (int i = 0; i < tapsToHide.length; i++) {
			int ID = tapsToHide[i];
			GenaNode t = find(ID);
			if (t != null) {
				t.setRenderingEnable(false);
			}
		}
	}

	/**
	 * Maps a non-town marker node to the town node of its region, which becomes the walk-back
	 * target after a level load; town nodes and unknown paths give -1. The grouping follows
	 * enterMinigame, not numeric order: 2033000 returns to 2027000, 2047000 to 2032000 and 2066000
	 * to 2051000.
	 */
	private int findPathToReturn(int pathToGo) {
		int returnPath = -1;
		
		switch (pathToGo) {
		case 2021000:
		case 2022000:
			returnPath = 2020000;
			break;
		case 2024000:
		case 2025000:
		case 2026000:
			returnPath = 2023000;
			break;
		case 2028000:
		case 2029000:
		case 2030000:
		case 2031000:
		case 2033000:
			returnPath = 2027000;
			break;
		case 2034000:
		case 2035000:
		case 2036000:
		case 2037000:
		case 2038000:
		case 2047000:
			returnPath = 2032000;
			break;
		case 2039000:
		case 2040000:
		case 2041000:
		case 2042000:
		case 2043000:
		case 2044000:
		case 2046000:
			returnPath = 2045000;
			break;
		case 2048000:
		case 2049000:
		case 2050000:
		case 2052000:
		case 2053000:
		case 2054000:
		case 2055000:
		case 2066000:
			returnPath = 2051000;
			break;
		case 2056000:
		case 2057000:
		case 2058000:
		case 2059000:
		case 2060000:
		case 2061000:
		case 2062000:
		case 2063000:
		case 2064000:
			returnPath = 2065000;
			break;
			
		default:
			break;
		}
		
		return returnPath;
	}
	
	/**
	 * Maps a tap zone to its highlight node, which is also the node the marker walks to in
	 * enterMinigame for that zone, and shows the spot's popup text and sound. Unknown paths return
	 * null with no popup or sound.
	 */
	private GenaNode findNodeToSelect(int tappedPath) {
		
		int pathOfNodeToSelect = -1;
		GenaNode node = null;
		
		switch (tappedPath) {
		case 2067000:
			pathOfNodeToSelect = 2020000;
			
			placeHint(pathOfNodeToSelect, 158);
			
			SoundManager.playSound("map_town.ogg");
			break;
		case 2068000:
			pathOfNodeToSelect = 2021000;
			
			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;	
		case 2069000:
			pathOfNodeToSelect = 2022000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;	
		case 2070000:
			pathOfNodeToSelect = 2023000;
			
			placeHint(pathOfNodeToSelect, 159);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2071000:
			pathOfNodeToSelect = 2024000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;
		case 2072000:
			pathOfNodeToSelect = 2025000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2073000:
			pathOfNodeToSelect = 2026000;
			
			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2074000:
			pathOfNodeToSelect = 2027000;
			
			placeHint(pathOfNodeToSelect, 160);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2075000:
			pathOfNodeToSelect = 2028000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2076000:
			pathOfNodeToSelect = 2029000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;
		case 2077000:
			pathOfNodeToSelect = 2030000;

			placeHint(pathOfNodeToSelect, 165);
			SoundManager.playSound("map_klaus.ogg");
			break;
		case 2078000:
			pathOfNodeToSelect = 2031000;

			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2079000:
			pathOfNodeToSelect = 2032000;

			placeHint(pathOfNodeToSelect, 161);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2080000:
			pathOfNodeToSelect = 2033000;

			placeHint(pathOfNodeToSelect, 152);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2081000:
			pathOfNodeToSelect = 2034000;
			
			placeHint(pathOfNodeToSelect, 152);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2082000:
			pathOfNodeToSelect = 2035000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2083000:
			pathOfNodeToSelect = 2036000;
			
			placeHint(pathOfNodeToSelect, 153);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2084000:
			pathOfNodeToSelect = 2037000;
			
			placeHint(pathOfNodeToSelect, 166);
			SoundManager.playSound("map_hydra.ogg");
			break;
		case 2085000:
			pathOfNodeToSelect = 2038000;
			
			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2086000:
			pathOfNodeToSelect = 2039000;
			
			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2087000:
			pathOfNodeToSelect = 2040000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2088000:
			pathOfNodeToSelect = 2041000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;
		case 2089000:
			pathOfNodeToSelect = 2042000;
			
			placeHint(pathOfNodeToSelect, 167);
			SoundManager.playSound("map_dragon.ogg");
			break;
		case 2090000:
			pathOfNodeToSelect = 2043000;
			
			placeHint(pathOfNodeToSelect, 152);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2091000:
			pathOfNodeToSelect = 2044000;
			
			placeHint(pathOfNodeToSelect, 153);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2092000:
			pathOfNodeToSelect = 2045000;
			
			placeHint(pathOfNodeToSelect, 162);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2093000:
			pathOfNodeToSelect = 2046000;
			
			placeHint(pathOfNodeToSelect, 154);
			SoundManager.playSound("map_res04.ogg");
			break;
		case 2094000:
			pathOfNodeToSelect = 2047000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;
		case 2095000:
			pathOfNodeToSelect = 2048000;
			
			placeHint(pathOfNodeToSelect, 152);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2096000:
			pathOfNodeToSelect = 2049000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2097000:
			pathOfNodeToSelect = 2050000;
			
			placeHint(pathOfNodeToSelect, 154);
			SoundManager.playSound("map_res04.ogg");
			break;
		case 2098000:
			pathOfNodeToSelect = 2051000;

			placeHint(pathOfNodeToSelect, 163);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2099000:
			pathOfNodeToSelect = 2052000;

			placeHint(pathOfNodeToSelect, 168);
			SoundManager.playSound("map_plant.ogg");
			break;
		case 2100000:
			pathOfNodeToSelect = 2053000;

			placeHint(pathOfNodeToSelect, 153);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2101000:
			pathOfNodeToSelect = 2054000;

			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2102000:
			pathOfNodeToSelect = 2055000;
			
			placeHint(pathOfNodeToSelect, 155);
			SoundManager.playSound("map_res05.ogg");
			break;
		case 2103000:
			pathOfNodeToSelect = 2056000;
			
			placeHint(pathOfNodeToSelect, 155);
			SoundManager.playSound("map_res05.ogg");
			break;
		case 2104000:
			pathOfNodeToSelect = 2057000;
			
			placeHint(pathOfNodeToSelect, 153);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2105000:
			pathOfNodeToSelect = 2058000;
			
			placeHint(pathOfNodeToSelect, 169);
			SoundManager.playSound("map_witch.ogg");
			break;
		case 2106000:
			pathOfNodeToSelect = 2059000;
			
			placeHint(pathOfNodeToSelect, 156);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2107000:
			pathOfNodeToSelect = 2060000;
			
			placeHint(pathOfNodeToSelect, 154);
			SoundManager.playSound("map_res04.ogg");
			break;
		case 2108000:
			pathOfNodeToSelect = 2061000;
			
			placeHint(pathOfNodeToSelect, 152);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2109000:
			pathOfNodeToSelect = 2062000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;
		case 2110000:
			pathOfNodeToSelect = 2063000;
			
			placeHint(pathOfNodeToSelect, 157);
			SoundManager.playSound("map_wiz.ogg");
			break;
		case 2111000:
			pathOfNodeToSelect = 2064000;
			
			placeHint(pathOfNodeToSelect, 151);
			SoundManager.playSound("map_res01.ogg");
			break;
		case 2112000:
			pathOfNodeToSelect = 2065000;
			
			placeHint(pathOfNodeToSelect, 164);
			SoundManager.playSound("map_town.ogg");
			break;
		case 2113000:
			pathOfNodeToSelect = 2066000;
			
			placeHint(pathOfNodeToSelect, 150);
			SoundManager.playSound("map_res00.ogg");
			break;

		default:
			break;
		}
		
		if (pathOfNodeToSelect != -1) {
			node = find(pathOfNodeToSelect);
		}
		
		return node;
	}
	
	/**
	 * Records the destination of a map spot without loading it: the pending load is cleared, then
	 * set by one of three kinds of entries, and the marker target is set. Clearing both movement
	 * flags makes update recenter and walk the marker before the load starts.
	 */
	private void enterMinigame(int tappedPath) {
		levelFileName = "";
		levelToLoad = -1;
		sceneToLoad = -1;
		centeredOnLora = false;
		movedToLocation = false;
		
		switch (tappedPath) {
		// 1013000 loads level 10 scene 0 and leaves the marker target unchanged.
		case 1013000:
			levelToLoad = 10;
			sceneToLoad = 0;
			break;
		// Town spots set a building scene only during the first-visit flow, when timesBeen is -10;
		// otherwise entering a town just walks the marker there.
		case 2067000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R1Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2067000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2020000;
			break;
		// Building spots ask BuildingsSceneChooser.findLevelAndScene for the level and scene and
		// read them back from its static newLevel and newScene.
		case 2068000:
			BuildingsSceneChooser.findLevelAndScene(2068000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2021000;
			break;
		// Match-3 spots load level 4 with a fixed scene and file name; 2072000, for example, loads
		// level2-1-0 as scene 1 and walks the marker to 2025000.
		case 2069000:
			levelFileName = "level1-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2022000;
			break;
		case 2070000:
			
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R2Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2070000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2023000;
			break;
		case 2071000:
			levelFileName = "level2-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2024000;
			break;
		case 2072000:
			levelFileName = "level2-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2025000;
			break;
		case 2073000:
			BuildingsSceneChooser.findLevelAndScene(2073000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2026000;
			break;
		case 2074000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R3Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2074000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2027000;
			break;
		case 2075000:
			levelFileName = "level3-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2028000;
			break;
		case 2076000:
			levelFileName = "level3-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2029000;
			break;
		case 2077000:
			BuildingsSceneChooser.findLevelAndScene(2077000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2030000;
			break;
		case 2078000:
			BuildingsSceneChooser.findLevelAndScene(2078000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2031000;
			break;
		case 2079000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R4Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2079000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2032000;
			break;
		case 2080000:
			levelFileName = "level3-2-0";
			levelToLoad = 4;
			sceneToLoad = 2;
			loraTargetPath = 2033000;
			break;
		case 2081000:
			levelFileName = "level4-2-0";
			levelToLoad = 4;
			sceneToLoad = 2;
			loraTargetPath = 2034000;
			break;
		case 2082000:
			levelFileName = "level4-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2035000;
			break;
		case 2083000:
			levelFileName = "level4-3-0";
			levelToLoad = 4;
			sceneToLoad = 3;
			loraTargetPath = 2036000;
			break;
		case 2084000:
			BuildingsSceneChooser.findLevelAndScene(2084000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2037000;
			break;
		case 2085000:
			BuildingsSceneChooser.findLevelAndScene(2085000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2038000;
			break;
		case 2086000:
			BuildingsSceneChooser.findLevelAndScene(2086000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2039000;
			break;
		case 2087000:
			levelFileName = "level5-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2040000;
			break;
		case 2088000:
			levelFileName = "level5-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2041000;
			break;
		case 2089000:
			BuildingsSceneChooser.findLevelAndScene(2089000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2042000;
			break;
		case 2090000:
			levelFileName = "level5-2-0";
			levelToLoad = 4;
			sceneToLoad = 2;
			loraTargetPath = 2043000;
			break;
		case 2091000:
			levelFileName = "level5-3-0";
			levelToLoad = 4;
			sceneToLoad = 3;
			loraTargetPath = 2044000;
			break;
		case 2092000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R5Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2092000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2045000;
			break;
		case 2093000:
			levelFileName = "level5-4-0";
			levelToLoad = 4;
			sceneToLoad = 4;
			loraTargetPath = 2046000;
			break;
		case 2094000:
			levelFileName = "level4-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2047000;
			break;
		case 2095000:
			levelFileName = "level6-2-0";
			levelToLoad = 4;
			sceneToLoad = 2;
			loraTargetPath = 2048000;
			break;
		case 2096000:
			levelFileName = "level6-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2049000;
			break;
		case 2097000:
			levelFileName = "level6-4-0";
			levelToLoad = 4;
			sceneToLoad = 4;
			loraTargetPath = 2050000;
			break;
		case 2098000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R6Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2098000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2051000;
			break;
		case 2099000:
			BuildingsSceneChooser.findLevelAndScene(2099000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2052000;
			break;
		case 2100000:
			levelFileName = "level6-3-0";
			levelToLoad = 4;
			sceneToLoad = 3;
			loraTargetPath = 2053000;
			break;
		case 2101000:
			BuildingsSceneChooser.findLevelAndScene(2101000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2054000;
			break;
		case 2102000:
			levelFileName = "level6-5-0";
			levelToLoad = 4;
			sceneToLoad = 5;
			loraTargetPath = 2055000;
			break;
		case 2103000:
			levelFileName = "level7-5-0";
			levelToLoad = 4;
			sceneToLoad = 5;
			loraTargetPath = 2056000;
			break;
		case 2104000:
			levelFileName = "level7-3-0";
			levelToLoad = 4;
			sceneToLoad = 3;
			loraTargetPath = 2057000;
			break;
		case 2105000:
			BuildingsSceneChooser.findLevelAndScene(2105000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2058000;
			break;
		case 2106000:
			levelFileName = "level7-6-0";
			levelToLoad = 4;
			sceneToLoad = 6;
			loraTargetPath = 2059000;
			break;
		case 2107000:
			levelFileName = "level7-4-0";
			levelToLoad = 4;
			sceneToLoad = 4;
			loraTargetPath = 2060000;
			break;
		case 2108000:
			levelFileName = "level7-2-0";
			levelToLoad = 4;
			sceneToLoad = 2;
			loraTargetPath = 2061000;
			break;
		case 2109000:
			levelFileName = "level7-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2062000;
			break;
		case 2110000:
			BuildingsSceneChooser.findLevelAndScene(2110000, 3, 0);
			levelToLoad = BuildingsSceneChooser.newLevel;
			sceneToLoad = BuildingsSceneChooser.newScene;
			loraTargetPath = 2063000;
			break;
		case 2111000:
			levelFileName = "level7-1-0";
			levelToLoad = 4;
			sceneToLoad = 1;
			loraTargetPath = 2064000;
			break;
		case 2112000:
			if (Profile.curProfile.timesBeen[BuildingsSceneChooser.R7Town].get() == -10) {
				BuildingsSceneChooser.findLevelAndScene(2112000, 3, 0);
				levelToLoad = BuildingsSceneChooser.newLevel;
				sceneToLoad = BuildingsSceneChooser.newScene;
			}
			loraTargetPath = 2065000;
			break;
		case 2113000:
			levelFileName = "level6-0-0";
			levelToLoad = 4;
			sceneToLoad = 0;
			loraTargetPath = 2066000;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Handles queued touch events: ACTION_UP ends a drag and ACTION_MOVE drags; ACTION_DOWN is
	 * ignored, so the first move event of a drag only records its start point.
	 */
	@Override
	public void processMotionEvent() {
		for (MotionEvent event : events) {
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				
				moving = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				moveScene(event);
			}
		}
	}
	
	/**
	 * Drags the map while no animation runs. The delta is scaled by RectanglesManager and the y
	 * delta is taken as startY - y, so a downward finger move lowers the scene y. The result is
	 * clamped to the borders: with a border of 400, a translation of 380 plus a delta of 50 ends
	 * at 400.
	 */
	private void moveScene(MotionEvent actionMoveEvent) {
		if (NodeMover.nodesToMove.isEmpty()) {
			if (moving) {
				
				GenaNode scene = find(2000000);
				float x = (actionMoveEvent.getX() - startX) * RectanglesManager.scaleX;
				float y = (startY - actionMoveEvent.getY()) * RectanglesManager.scaleY;

				scene.getTranslation(currentSceneTranslation);
				
				currentSceneTranslation[0] += x;
				currentSceneTranslation[1] += y;	
				
				if (currentSceneTranslation[0] > 0 && currentSceneTranslation[0] > globalMapWidthBorder) {
					currentSceneTranslation[0] = globalMapWidthBorder;
				} else if (currentSceneTranslation[0] < -globalMapWidthBorder) {
					currentSceneTranslation[0] = - globalMapWidthBorder;
				}
				
				if (currentSceneTranslation[1] > 0 && currentSceneTranslation[1] > globalMapHeightBorder) {
					currentSceneTranslation[1] = globalMapHeightBorder;
				} else if (currentSceneTranslation[1] < -globalMapHeightBorder) {
					currentSceneTranslation[1] = -globalMapHeightBorder;
				}
				
				scene.setTranslation3F(currentSceneTranslation);
				
				startX = actionMoveEvent.getX();
				startY = actionMoveEvent.getY();
				
			} else {
				// First move of a drag: only the start point is stored, so the map does not jump
				// by the distance from an older touch.
				startX = actionMoveEvent.getX();
				startY = actionMoveEvent.getY();
				
				moving = true;
			}
		}
	}
	
	/**
	 * Level resource name passed to the base scene loader.
	 */
	@Override
	public String getLevelFileName() {
		return "zG01";
	}
	
	/**
	 * Atlas resource name passed to the base scene loader.
	 */
	@Override
	public String getAtlasFileName() {
		return "cG01";
	}

	/**
	 * Writes resource counts 0 to 13 into the header text areas in a fixed order that does not
	 * follow resource index; the inventory shows resources from 14 upward.
	 */
	private void redrawHeader() {
		redrawText(6006000,Profile.curProfile.resources[12] + "", 0);
		redrawText(6007000,Profile.curProfile.resources[9] + "", 0);
		redrawText(6008000,Profile.curProfile.resources[2] + "", 0);
		redrawText(6009000,Profile.curProfile.resources[6] + "", 0);
		redrawText(6010000,Profile.curProfile.resources[4] + "", 0);
		redrawText(6011000,Profile.curProfile.resources[13] + "", 0);
		redrawText(6012000,Profile.curProfile.resources[3] + "", 0);
		redrawText(6013000,Profile.curProfile.resources[11] + "", 0);
		redrawText(6014000,Profile.curProfile.resources[5] + "", 0);
		redrawText(6015000,Profile.curProfile.resources[10] + "", 0);
		redrawText(6016000,Profile.curProfile.resources[7] + "", 0);
		redrawText(6017000,Profile.curProfile.resources[8] + "", 0);
		redrawText(6018000,Profile.curProfile.resources[1] + "", 0);
		redrawText(6019000,Profile.curProfile.resources[0] + "", 0);
	}

	/**
	 * Shows the map popup over a node: the node's transform to the game world is a column-major
	 * 4x4 matrix, so f[12] and f[13] are its world x and y. Setting hintTime lets update hide the
	 * popup after 2000 ms.
	 */
	private void placeHint(int pathOfNodeToSelect, int txt) {
		hintTime = System.currentTimeMillis();
		float[] f = new float[16];
		find(pathOfNodeToSelect).getTransformTo(CurrentData.gameWorld, f);
		find(7000000).setRenderingEnable(true);
		find(7000000).setTranslation(f[12], f[13]);
		redrawText(7002000, FontManager.getText(txt), 0);
	}

	/**
	 * Chains tutorial hints: when hint 7, 9, 10, 36 or 37 is removed, the next one is scheduled
	 * with the given delay; other IDs end their chain.
	 */
	@Override
	public void hintRemoved(int ID) {
		switch (ID) {
		case 7:
			addHint(8, 1000);
			break;
		case 9:
			addHint(10, 2000);
			break;
		case 10:
			addHint(11, 100);
			break;
		case 36:
			addHint(37, 1000);
			break;
		case 37:
			addHint(38, 1000);
			break;

		default:
			break;
		}
	}


	/**
	 * Maps the back key to the close button of whichever window is open, or to 1010000 on the map
	 * itself, after setting bForceRemoveHint; processPressed then handles it like a tap.
	 */
	@Override
	public void onBack(GL10 gl) {
		bForceRemoveHint = true;
		if (!questWindow && !inventarWindow && !levelComleteDialog && !legendDialog) {
			processPressed(1010000, gl);
		} else if (questWindow) {
			processPressed(10009000, gl);
		} else if (inventarWindow) {
			processPressed(8008000, gl);
		} else if (levelComleteDialog) {
			processPressed(9003000, gl);
		} else if (legendDialog) {
			processPressed(4009000, gl);
		}
	}
	
	/**
	 * After a product is applied, the next update rechecks task completion even without an
	 * arrival.
	 */
	@Override
	public void processApplyProduct(int id) {
		super.processApplyProduct(id);
		bForceRecheckLevelComplete = true;
	}
	
	/**
	 * The seven button paths treated as interface paths; isPriorityTap uses the same set.
	 */
	@Override
	public final boolean isInterfacePath(int path) {
		return path == 1010000 || path == 1011000 || path == 1012000 || path == 1009000 || path == 6005000 ||
			path == 1013000 || path == 6004000;
	}
	
	@Override
	public boolean isPriorityTap(int tap) {
		return isInterfacePath(tap);
	}
}
