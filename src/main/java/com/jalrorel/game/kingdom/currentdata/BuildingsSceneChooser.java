/*
 * Turns a selected path value, plus the level and scene being left, into the next level and scene
 * of the game's progression, reading and updating per-location counters in
 * Profile.curProfile.timesBeen and resource flags along the way. Paths -2 and -1 call
 * SceneProcessor.loadLevel inside the method, either back to the global map or on to the next
 * story, mini-game or menu scene. Building path values only write the static newLevel/newScene
 * pair. Every call overwrites that shared pair, so it must be read before the next call.
 * Profile.curProfile must be set for every branch that reads or writes it.
 */
package com.jalrorel.game.kingdom.currentdata;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.scene.GlobalMapScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneTown;

/**
 * All members are static, so there is one result pair for the whole program.
 */
public class BuildingsSceneChooser {

	/**
	 * Level picked by the last call, or -1 when that call matched nothing or loaded the global map
	 * itself. In the cases that fill it before loading, it still holds the loaded level
	 * afterwards.
	 */
	public static int newLevel;
	/**
	 * Scene paired with newLevel under the same -1 rule; building path 2067000, for example,
	 * leaves newLevel = LEVEL_STORY (5) and newScene = 3.
	 */
	public static int newScene;
	
	/**
	 * Indices into Profile.curProfile.timesBeen. The values 0 to 18 are each used exactly once,
	 * but not in name order (R5Tower is 11 and R5Story 12, R6Tower 14 and R6Story 15), so use the
	 * names rather than counting.
	 */
	public static final int R1Town = 0;
	public static final int R1Tower = 1;
	public static final int R2Town = 2;
	public static final int R2Tower = 3;
	public static final int R3Town = 4;
	public static final int R3Story = 5;
	public static final int R3Tower = 6;
	public static final int R4Town = 7;
	public static final int R4Story = 8;
	public static final int R4Tower = 9;
	public static final int R5Town = 10;
	public static final int R5Story = 12;
	public static final int R5Tower = 11;
	public static final int R6Town = 13;
	public static final int R6Story = 15;
	public static final int R6Tower = 14;
	public static final int R7Town = 16;
	public static final int R7Tower = 17;
	public static final int R7Story = 18;
	/**
	 * Equals the number of distinct indices above: 19, one more than the largest.
	 */
	public static final int COUNTER = 19;

	// Negative paths load the next scene at once; building paths only pick newLevel/newScene for the caller.
	public static void findLevelAndScene(int selectedTabPath, int currentLevel, int currentScene){
		
		// Reset first so that a path or scene with no matching case ends with -1/-1 rather than
		// the previous call's answer; path 5 or story scene 0 both end this way.
		newLevel = -1;
		newScene = -1;
		
		// Values are matched exactly, so an unlisted building value also falls through to default.
		switch (selectedTabPath){
			case -2:
				// Returns to the map at its stored scene without touching the profile; newLevel
				// stays -1 because the load already happened here.
				SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
				break;
			case -1:
				
				// -1 means the shown scene has finished, and what follows depends on which kind of
				// level was showing.
				switch (currentLevel){
					case SceneConstants.LEVEL_STORY:
						switch (currentScene) {
							// Story scenes 3, 8, 14, 23, 33, 43 and 52 mark arrival at towns R1 to
							// R7 in turn: the town's entry goes to 1 and both map flags are raised
							// before the map loads.
							case 3:
								Profile.curProfile.timesBeen[R1Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 4:
								// Story scenes 4, 9, 17, 27, 36 and 46 open zones 1 to 6 and load
								// the map at that zone's number instead of
								// GlobalMapScene.currentScene.
								SceneTown.newZoneOpened(1);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 1);
								break;
							case 5:
								// Story scene 5 starts ISPY scene 1. When that finishes, the call
								// comes back under LEVEL_ISPY scene 1, which marks R1Tower and
								// loads story 6.
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 1;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 6:
								// Day-end scenes 6, 12, 16, 19, 25, 30, 35, 39, 45, 48, 53 and 60
								// advance the town day before going back to the map.
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 7:
								// Plain return to the map with no profile or town change; scenes
								// 7, 13, 20–22, 26, 31, 32, 40–42, 49–51 and 61–63 do only this.
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 8:
								Profile.curProfile.timesBeen[R2Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 9:
								SceneTown.newZoneOpened(2);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 2);
								break;
							case 10:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 2;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 11:
								newLevel = SceneConstants.LEVEL_PUZZLE;
								newScene = 0;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 12:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 13:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 14:
								Profile.curProfile.timesBeen[R3Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 15:
								newLevel = SceneConstants.LEVEL_WORDS;
								newScene = 0;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 16:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								// This is the only day-end that also clears resources[21], and the
								// clear runs after the loadLevel call, not before it.
								Profile.curProfile.resources[21].set(0);
								break;
							case 17:
								SceneTown.newZoneOpened(3);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 3);
								break;
							case 18:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 3;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 19:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 20:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 21:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 22:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 23:
								Profile.curProfile.timesBeen[R4Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 24:
								newLevel = SceneConstants.LEVEL_WORDS;
								newScene = 1;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 25:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 26:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 27:
								SceneTown.newZoneOpened(4);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 4);
								break;
							case 28:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 4;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 29:
								newLevel = SceneConstants.LEVEL_BALANCE;
								newScene = 0;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 30:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 31:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 32:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 33:
								Profile.curProfile.timesBeen[R5Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 34:
								newLevel = SceneConstants.LEVEL_WORDS;
								newScene = 2;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 35:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 36:
								SceneTown.newZoneOpened(5);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 5);
								break;
							case 37:
								newLevel = SceneConstants.LEVEL_PUZZLE;
								newScene = 1;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 38:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 5;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 39:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 40:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 41:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 42:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 43:
								Profile.curProfile.timesBeen[R6Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 44:
								newLevel = SceneConstants.LEVEL_WORDS;
								newScene = 3;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 45:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 46:
								SceneTown.newZoneOpened(6);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, 6);
								break;
							case 47:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 6;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 48:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 49:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 50:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 51:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 52:
								Profile.curProfile.timesBeen[R7Town].set(1);
								GlobalMapScene.justArrived = true;
								GlobalMapScene.showTasks = true;
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 53:
								SceneTown.dayPassed();
								// Setting R7Story to 1 makes building path 2105000 pick story 62,
								// and it lets 2110000 get past its first check to the tower count.
								Profile.curProfile.timesBeen[R7Story].set(1);
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 54:
								// Scenes 54, 55 and 56 chain directly from story to story: 54 → 55
								// → 56 → 64.
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 55;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 55:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 56;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 56:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 64;
								
								// Progress is saved before the final scene 64 is loaded.
								Profile.curProfile.save();
								
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 57:
								newLevel = SceneConstants.LEVEL_ISPY;
								newScene = 7;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 58:
								newLevel = SceneConstants.LEVEL_BALANCE;
								newScene = 1;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 59:
								newLevel = SceneConstants.LEVEL_PUZZLE;
								newScene = 2;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 60:
								SceneTown.dayPassed();
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 61:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 62:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 63:
								SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
								break;
							case 64:
								//game completed: show achievements
								Profile.curProfile.timesBeen[R7Story].set(2);
								// With R7Story now 2, building path 2105000 matches none of its
								// cases and leaves -1. Both this value and the completion flag are
								// set before save() is called.
								Profile.curProfile.bGameCompleted = true;
								Profile.curProfile.save();

								Profile.curProfile.goToAchievmentScreen = 0;
								newLevel = SceneConstants.LEVEL_MAINMENU;
								newScene = 4;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							// Story scenes without a case, such as 0 to 2 or anything above 64,
							// load nothing and leave the result at -1.
							default:
								break;
						}
						break;	
					case SceneConstants.LEVEL_BALANCE:
						// A finished mini-game always leads back into the story. Some also set a
						// timesBeen entry, so that the building paths below pick a later scene
						// next time.
						switch (currentScene){
							case 0:
								// Once R4Story is non-zero, marking R4Tower makes building path
								// 2085000 choose story 31 instead of 28.
								Profile.curProfile.timesBeen[R4Tower].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 30;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;	
							case 1:
								// BALANCE 1 changes no profile value before it loads story 59.
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 59;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							default:
								break;
						}
						break;
					case SceneConstants.LEVEL_ISPY:
						switch (currentScene){
							// ISPY scenes 2, 4 and 7 only continue the story. Scenes 1, 3, 5 and 6
							// also set their tower's entry and one or two resource or market
							// flags.
							case 1:
								Profile.curProfile.timesBeen[R1Tower].set(1);
								Profile.curProfile.resources[23].set(1);
								Profile.curProfile.resources[22].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 6;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 2:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 11;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 3:
								Profile.curProfile.timesBeen[R3Tower].set(1);
								Profile.curProfile.marketResources[26].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 19;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 4:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 29;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 5:
								Profile.curProfile.timesBeen[R5Tower].set(1);
								Profile.curProfile.resources[28].set(1);
								Profile.curProfile.marketResources[29].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 39;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 6:
								Profile.curProfile.timesBeen[R6Tower].set(1);
								Profile.curProfile.resources[30].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 48;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 7:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 58;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							default:
								break;
						}
						break;
					case SceneConstants.LEVEL_PUZZLE:
						switch (currentScene){
							case 0:
								// PUZZLE 0 and 2 mark R2Tower and R7Tower; PUZZLE 1 only loads
								// story 38.
								Profile.curProfile.timesBeen[R2Tower].set(1);
								Profile.curProfile.resources[24].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 12;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 1:
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 38;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 2:
								Profile.curProfile.timesBeen[R7Tower].set(1);
								Profile.curProfile.marketResources[32].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 60;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							default:
								break;
						}
						break;
					case SceneConstants.LEVEL_WORDS:
						switch (currentScene){
							case 0:
								// WORDS scenes 0 to 3 mark the story entry of towns R3 to R6 and
								// load story 16, 25, 35 and 45 respectively.
								Profile.curProfile.timesBeen[R3Story].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 16;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 1:
								Profile.curProfile.timesBeen[R4Story].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 25;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 2:
								Profile.curProfile.timesBeen[R5Story].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 35;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							case 3:
								Profile.curProfile.timesBeen[R6Story].set(1);
								newLevel = SceneConstants.LEVEL_STORY;
								newScene = 45;
								SceneProcessor.loadLevel(newLevel, newScene);
								break;
							default:
								break;
						}
						break;
					case SceneConstants.LEVEL_TOWN:
						// Leaving a town raises justArrived but not showTasks, unlike the arrival
						// story scenes. The map reloads at its stored scene, and currentScene is
						// ignored.
						GlobalMapScene.justArrived = true;
						SceneProcessor.loadLevel(SceneConstants.LEVEL_GLOBALMAP, GlobalMapScene.currentScene);
						break;
					// Any other level finishing (loading, main menu, global map, MACH3GAME, help)
					// does nothing.
					default:
						break;
				}
				break;
						
			// Every building case from here on picks a LEVEL_STORY scene and none calls loadLevel.
			// This one and 2070000, 2079000, 2092000 and 2098000 always give the same scene.
			case 2067000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 3;
				break;
			case 2068000:
				// Single-counter buildings switch on one entry: 0 picks the first scene and 1 the
				// later one. R1Tower stays 0 until ISPY scene 1 is finished, so this gives story 5
				// before that and story 7 after it. Any other count leaves -1.
				switch (Profile.curProfile.timesBeen[R1Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 5;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 7;
						break;
					default:
						break;
				}
				break;
			case 2070000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 8;
				break;
			case 2073000:
				switch (Profile.curProfile.timesBeen[R2Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 10;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 13;
						break;
					default:
						break;
				}
				break;
			case 2074000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 14;
				// Each selection of this building also sets resources[25], at once, before the
				// caller has loaded anything.
				Profile.curProfile.resources[25].set(1);
				break;
			case 2077000:
				switch (Profile.curProfile.timesBeen[R3Story].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 15;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 21;
						break;
					default:
						break;
				}
				break;
			case 2078000:
				// Two-stage buildings check the story entry first. While R3Story is 0 the answer
				// is story 22, and this break leaves the outer switch, which skips the tower
				// check. Otherwise R3Tower 0 gives 18 and 1 gives 20.
				if (Profile.curProfile.timesBeen[R3Story].get() == 0) {
					newLevel = SceneConstants.LEVEL_STORY;
					newScene = 22;
					break;
				}
				switch (Profile.curProfile.timesBeen[R3Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 18;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 20;
						break;
					default:
						break;
				}
				break;
			case 2079000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 23;
				break;
			case 2084000:
				switch (Profile.curProfile.timesBeen[R4Story].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 24;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 26;
						break;
					default:
						break;
				}
				break;
			case 2085000:
				// The same two-stage rule for R4: R4Story 0 gives 32; otherwise R4Tower 0 gives 28
				// and 1 gives 31.
				if (Profile.curProfile.timesBeen[R4Story].get() == 0) {
					newLevel = SceneConstants.LEVEL_STORY;
					newScene = 32;
					break;
				}
				switch (Profile.curProfile.timesBeen[R4Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 28;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 31;
						break;
					default:
						break;
				}
				break;
			case 2086000:
				// The same rule with R5Story (index 12) and R5Tower (index 11): 0 gives 42;
				// otherwise 37 or 40.
				if (Profile.curProfile.timesBeen[R5Story].get() == 0) {
					newLevel = SceneConstants.LEVEL_STORY;
					newScene = 42;
					break;
				}
				switch (Profile.curProfile.timesBeen[R5Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 37;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 40;
						break;
					default:
						break;
				}
				break;
			case 2089000:
				switch (Profile.curProfile.timesBeen[R5Story].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 34;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 41;
						break;
					default:
						break;
				}
				break;
			case 2092000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 33;
				break;
			case 2098000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 43;
				break;
			case 2099000:
				switch (Profile.curProfile.timesBeen[R6Story].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 44;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 50;
						break;
					default:
						break;
				}
				break;
			case 2101000:
				if (Profile.curProfile.timesBeen[R6Story].get() == 0) {
					newLevel = SceneConstants.LEVEL_STORY;
					newScene = 51;
					break;
				}
				switch (Profile.curProfile.timesBeen[R6Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 47;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 49;
						break;
					default:
						break;
				}
				break;
			case 2105000:
				// R7Story has three states here: 0 gives 53, 1 gives 62, and 2 (set at story 64)
				// matches nothing, so the result stays -1.
				switch (Profile.curProfile.timesBeen[R7Story].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 53;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 62;
						break;
					default:
						break;
				}
				break;
			case 2110000:
				// R7Story values 1 and 2 both pass this check, so after completion the tower count
				// alone decides between 57 and 61.
				if (Profile.curProfile.timesBeen[R7Story].get() == 0) {
					newLevel = SceneConstants.LEVEL_STORY;
					newScene = 63;
					break;
				}
				switch (Profile.curProfile.timesBeen[R7Tower].get()){
					case 0:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 57;
						break;
					case 1:
						newLevel = SceneConstants.LEVEL_STORY;
						newScene = 61;
						break;
					default:
						break;
				}
				break;
			case 2112000:
				newLevel = SceneConstants.LEVEL_STORY;
				newScene = 52;
				// Like 2074000, this building sets a resource flag, resources[33], on each
				// selection.
				Profile.curProfile.resources[33].set(1);
				break;
			// Unknown building or path values are ignored and keep the -1 reset.
			default:
				break;
		}
	}
	
}
