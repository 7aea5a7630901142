package com.jalrorel.game.kingdom.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaWorld;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The rules of the balance, puzzle, words and hidden-object scenes that run without the editor's
 * scene: each scene is made as SceneProcessor makes it, in the empty world GameLoader makes before
 * the scene file is imported (so initScene, which reads that file's nodes, is not run).
 */
@RunWith(MidpTestRunner.class)
public class MiniGameRulesTest implements SceneConstants {
	/** The profile's resource slot of hints. */
	private static final int RES_HINTS = 14;

	private Profile p;

	@Before
	public void start() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GameProfileStart.start(host, 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		Profile.setGameMode(false);
		p = Profile.curProfile;
		Main.context = host;
		Main.sounds = new SoundManager();
		CurrentData.gameWorld = new GenaWorld();
		SceneProcessor.curLevel = null;
	}

	private static long waitOf(int hint) {
		assertEquals(hint, BaseScene.hintDelay);
		return BaseScene.hintDelayTime - System.currentTimeMillis();
	}

	@Test
	public void eachClosedHintQueuesTheNextOfItsChain() {
		SceneISpy hog = new SceneISpy(0);
		hog.hintRemoved(0);
		long wait = waitOf(1);
		assertTrue(wait <= 500 && wait > 400);
		hog.hintRemoved(3);
		assertTrue(waitOf(4) > 4900);
		// none follows hint 5, nor any once the level is won
		hog.hintRemoved(5);
		assertEquals(4, BaseScene.hintDelay);
		hog.gameEnd = true;
		hog.hintRemoved(1);
		assertEquals(4, BaseScene.hintDelay);

		ScenePazzle puzzle = new ScenePazzle(0);
		puzzle.hintRemoved(52);
		assertTrue(waitOf(53) > 14900);
		SceneWords words = new SceneWords();
		words.hintRemoved(55);
		assertTrue(waitOf(56) <= 1000);
		// a new scene drops the pending hint
		new SceneBalance(0);
		assertEquals(-1, BaseScene.hintDelay);
	}

	@Test
	public void hintsAreShownOncePerProfileAndOnlyWhileSwitchedOn() {
		SceneWords words = new SceneWords();
		// asking again for the pending hint keeps its time; a hint seen before is refused
		assertTrue(words.addHint(55, 1000));
		long due = BaseScene.hintDelayTime;
		assertTrue(words.addHint(55, 5000));
		assertEquals(due, BaseScene.hintDelayTime);
		p.hints[56] = true;
		assertFalse(words.addHint(56, 1000));

		p.isHintsOn = false;
		assertFalse(words.addHint(54));
		assertFalse(p.hints[54]);
		p.isHintsOn = true;
		p.bGameCompleted = true;
		assertFalse(words.addHint(54));
		assertFalse(p.hints[54]);
		p.bGameCompleted = false;

		// with a hint on screen a new one waits behind it, marked as seen
		BaseScene.currentHints.add(50);
		assertTrue(words.addHint(54));
		assertTrue(p.hints[54]);
		assertEquals(54, (int) BaseScene.currentHints.get(1));
		assertFalse(words.addHint(54));
		assertEquals(2, BaseScene.currentHints.size());
	}

	@Test
	public void aSecondTapOffTheTilesKeepsTheWordGameTakingTaps() {
		SceneWords words = new SceneWords();
		GenaGroup background = new GenaGroup();
		background.setUserID(2000000);
		CurrentData.gameWorld.addChild(background);
		// the first tile is selected and the second tap hits no tile
		SceneWords.lastTapped = 10000000;
		SceneWords.swapFrom = 0;
		SceneWords.swapTo = 1;
		words.processPressed(2000000, null);
		// no swap was queued, so no arrival would ever clear a code
		assertEquals('-', SceneWords.swapFromCode);
	}

	@Test
	public void hintButtonsWithNoHintsLeftDoNothingWithoutAStore() {
		BaseScene[] games = {new SceneBalance(0), new ScenePazzle(0), new SceneWords(), new SceneISpy(1)};
		int[] hintButton = {5007000, 3007000, 3008000, 3008000};
		for (int i = 0; i < games.length; i++) {
			games[i].processPressed(hintButton[i], null);
			assertFalse(games[i].showQurey);
			assertEquals(0, p.resources[RES_HINTS].get());
		}

		// while a dialog is open every other tap is swallowed, without its sound
		p.resources[RES_HINTS].set(3);
		for (int i = 0; i < games.length; i++) {
			games[i].showQurey = true;
			games[i].processPressed(hintButton[i], null);
			assertTrue(games[i].bIgnoreTapSound);
			assertEquals(3, p.resources[RES_HINTS].get());
		}
	}

	@Test
	public void theEndScreensContinueLeadsToTheNextStory() {
		BaseScene[] games = {new SceneBalance(0), new ScenePazzle(0), new SceneWords(), new SceneISpy(1)};
		int[] story = {30, 12, 16, 6};
		for (int i = 0; i < games.length; i++) {
			SceneProcessor.currentScene = -1;
			games[i].processPressed(2004000, null);
			assertEquals(LEVEL_STORY, SceneProcessor.currentScene);
			assertEquals(story[i], BuildingsSceneChooser.newScene);
		}
		// the puzzle's and the first hidden-object's rewards
		assertEquals(1, p.resources[24].get());
		assertEquals(1, p.resources[22].get());

		// the tutorial's hidden-object level goes straight on to its story
		SceneProcessor.currentScene = -1;
		BuildingsSceneChooser.newScene = -1;
		new SceneISpy(0).processPressed(2004000, null);
		assertEquals(LEVEL_STORY, SceneProcessor.currentScene);
		assertEquals(-1, BuildingsSceneChooser.newScene);
	}

	@Test
	public void miniGameResultsCountTowardTheAwards() {
		p.minPazzleTime[0].set(60001);
		p.recalcAchievments();
		assertFalse(p.getAchievement(29));
		p.minPazzleTime[1].set(60000);
		p.recalcAchievments();
		assertTrue(p.getAchievement(29));
		assertFalse(p.getAchievement(30));
		p.minPazzleTime[2].set(90000);
		p.recalcAchievments();
		assertTrue(p.getAchievement(30));

		p.hogHintCollected.set(9);
		p.recalcAchievments();
		assertFalse(p.getAchievement(28));
		p.hogHintCollected.add(1);
		p.recalcAchievments();
		assertTrue(p.getAchievement(28));

		p.addScores(99990);
		p.recalcAchievments();
		assertFalse(p.getAchievement(42));
		p.addScores(10);
		assertEquals(100000, p.getScores());
		p.recalcAchievments();
		assertTrue(p.getAchievement(42));
	}
}
