/*
 * Drives BuildingsSceneChooser.findLevelAndScene and SceneProcessor.loadLevel on a fresh profile
 * and checks which level and scene each picks, along with the profile counters they change. The
 * chooser reports its choice through the static newLevel and newScene fields and in most cases
 * also moves SceneProcessor.currentScene, so each test reads those statics after every call.
 * GlobalMapScene, SceneProcessor and the profile are shared statics, so start() resets them before
 * each test to keep one test's results out of the next.
 */
package com.jalrorel.game.kingdom.currentdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.scene.GlobalMapScene;
import com.jalrorel.game.kingdom.scene.MainMenuScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Which level and scene follow a story, a mini-game or a tapped building, and the game's end.
 */
@RunWith(MidpTestRunner.class)
public class ProgressionTest implements SceneConstants {
	/**
	 * The current profile made in start(); the tests read its counters and resources.
	 */
	private Profile p;

	@Before
	public void start() {
		// Boots the profile system with a Robolectric activity and the same arguments Mach3Fixture
		// uses; the profile must exist before any chooser call because the chooser writes into it.
		GameProfileStart.start(Robolectric.buildActivity(Activity.class).get(), 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		// Fixes the non-freemium mode, since TownTest shows the mode changes what things cost.
		Profile.setGameMode(false);
		p = Profile.curProfile;
		// Clears flags and the loaded level that a previous test may have left set.
		GlRenderer.logo = false;
		SceneProcessor.curLevel = null;
	}

	@Test
	public void storiesLeadToTheMapOrAGame() {
		GlobalMapScene.currentScene = 0;
		// Story 3 leads back to the map: the town's visit counter goes to 1, the map is flagged as
		// just arrived with its tasks shown, and newLevel -1 means no further level was chosen.
		BuildingsSceneChooser.findLevelAndScene(-1, LEVEL_STORY, 3);
		assertEquals(1, p.timesBeen[BuildingsSceneChooser.R1Town].get());
		assertTrue(GlobalMapScene.justArrived);
		assertTrue(GlobalMapScene.showTasks);
		assertEquals(LEVEL_GLOBALMAP, SceneProcessor.currentScene);
		assertEquals(-1, BuildingsSceneChooser.newLevel);

		BuildingsSceneChooser.findLevelAndScene(-1, LEVEL_STORY, 5);
		// Story 5 instead goes straight to I-Spy scene 1, which becomes the current scene.
		assertEquals(LEVEL_ISPY, BuildingsSceneChooser.newLevel);
		assertEquals(1, BuildingsSceneChooser.newScene);
		assertEquals(LEVEL_ISPY, SceneProcessor.currentScene);

		// a story that ends a day pays the town first
		BuildingsSceneChooser.findLevelAndScene(-1, LEVEL_STORY, 6);
		// resources[7] goes from 0 to 1, the same single unit that SceneTown.dayPassed pays on an
		// empty town in TownTest.
		assertEquals(1, p.resources[7].get());

		// a won mini-game records the tower and gives its items before its story
		BuildingsSceneChooser.findLevelAndScene(-1, LEVEL_ISPY, 1);
		// Winning I-Spy scene 1 counts one tower visit and gives one of resource 22, then queues
		// story 6.
		assertEquals(1, p.timesBeen[BuildingsSceneChooser.R1Tower].get());
		assertEquals(1, p.resources[22].get());
		assertEquals(LEVEL_STORY, BuildingsSceneChooser.newLevel);
		assertEquals(6, BuildingsSceneChooser.newScene);
	}

	@Test
	public void aBuildingsSceneDependsOnTimesBeen() {
		// Building 2068000 picks scene 5 while R1Tower's counter is 0, scene 7 at 1 and nothing
		// (-1, -1) at 2, so the scene moves on with each visit.
		BuildingsSceneChooser.findLevelAndScene(2068000, LEVEL_GLOBALMAP, 0);
		assertEquals(5, BuildingsSceneChooser.newScene);
		p.timesBeen[BuildingsSceneChooser.R1Tower].set(1);
		BuildingsSceneChooser.findLevelAndScene(2068000, LEVEL_GLOBALMAP, 0);
		assertEquals(7, BuildingsSceneChooser.newScene);
		p.timesBeen[BuildingsSceneChooser.R1Tower].set(2);
		BuildingsSceneChooser.findLevelAndScene(2068000, LEVEL_GLOBALMAP, 0);
		assertEquals(-1, BuildingsSceneChooser.newLevel);
		assertEquals(-1, BuildingsSceneChooser.newScene);
		// choosing a building loads nothing
		SceneProcessor.currentScene = LEVEL_GLOBALMAP;
		// With the map already current, building 2070000 sets newScene 8 but leaves currentScene
		// on the map.
		BuildingsSceneChooser.findLevelAndScene(2070000, LEVEL_GLOBALMAP, 0);
		assertEquals(8, BuildingsSceneChooser.newScene);
		assertEquals(LEVEL_GLOBALMAP, SceneProcessor.currentScene);
	}

	@Test
	public void theLastStoryEndsTheGameOnTheAwards() {
		// A pending award-screen request, which the final story must clear to 0.
		p.goToAchievmentScreen = 1;
		// Story 64 marks the game completed, raises the R7Story counter to 2 and lands on
		// main-menu scene 4.
		BuildingsSceneChooser.findLevelAndScene(-1, LEVEL_STORY, 64);
		assertTrue(p.bGameCompleted);
		assertEquals(2, p.timesBeen[BuildingsSceneChooser.R7Story].get());
		assertEquals(0, p.goToAchievmentScreen);
		assertEquals(LEVEL_MAINMENU, SceneProcessor.currentScene);
		assertEquals(4, BuildingsSceneChooser.newScene);
	}

	@Test
	public void aFirstAwardTakesTheNextLoadToTheAwards() {
		// A chain of 10 lets recalcAchievments grant a first award, which redirects the next load.
		p.maxMatch3Chain.set(10);
		p.recalcAchievments();
		// The load asked for map scene 2 goes to the main menu instead, and achievmentsFromMap
		// keeps the requested level and scene for the return.
		SceneProcessor.loadLevel(LEVEL_GLOBALMAP, 2);
		assertEquals(LEVEL_MAINMENU, SceneProcessor.currentScene);
		assertArrayEquals(new int[] {LEVEL_GLOBALMAP, 2}, MainMenuScene.achievmentsFromMap);
		// With the flag set to 2, the same load reaches the map, so this value does not redirect.
		p.goToAchievmentScreen = 2;
		SceneProcessor.loadLevel(LEVEL_GLOBALMAP, 2);
		assertEquals(LEVEL_GLOBALMAP, SceneProcessor.currentScene);
	}
}
