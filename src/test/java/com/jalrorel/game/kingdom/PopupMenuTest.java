/*
 * Robolectric tests for the popup menu bar. Each test starts from a fresh activity and a new
 * "Player" profile, resets Main's static flags and builds the menu through PopupMenu.init. It then
 * reaches the bar through reflection. Items are clicked by index: 0 sound, 1 music, 2 vibration, 3
 * quick win. SceneProcessor.curLevel is set to the scene under test, and the profile flags,
 * cheatAviable, Main.cheat and Main.bayWinGame are read back.
 */
package com.jalrorel.game.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.m3g.GenaWorld;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.HelpScene;
import com.jalrorel.game.kingdom.scene.SceneBalance;
import com.jalrorel.game.kingdom.scene.SceneISpy;
import com.jalrorel.game.kingdom.scene.ScenePazzle;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneWords;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import java.lang.reflect.Field;

import javax.microedition.MidpTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The popup menu's bar as Main.onCreate builds it: its switches and its quick win. Opening it
 * (menuPressed) fills the labels from the game's strings, which are not shipped; the items are
 * clicked as built.
 */
@RunWith(MidpTestRunner.class)
public class PopupMenuTest {
	private Activity host;
	private ViewGroup bar;

	@Before
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, so it can host views.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The profile system must start before newProfile, whose profile the tests read through
		// Profile.curProfile.
		GameProfileStart.start(host, 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		Main.context = host;
		Main.sounds = new SoundManager();
		// These flags are static and outlive a test, so each test resets them.
		Main.cheat = false;
		Main.bayWinGame = false;
		CurrentData.gameWorld = new GenaWorld();
		PopupMenu.init();
		// one bar is kept for the process, made by the first init
		Field menu = PopupMenu.class.getDeclaredField("menu");
		menu.setAccessible(true);
		// The bar of items is the first child of the menu's root view.
		bar = (ViewGroup) ((ViewGroup) menu.get(null)).getChildAt(0);
	}

	@After
	public void stop() {
		// curLevel is static; clearing it keeps one test's scene out of the next.
		SceneProcessor.curLevel = null;
	}

	private void click(int item) {
		bar.getChildAt(item).performClick();
	}

	@Test
	public void switchesTurnTheProfilesSoundMusicAndVibration() {
		// The sound item's first child is its tick image, whose drawable follows the state.
		ImageView soundTick = (ImageView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
		click(0);
		assertFalse(Profile.curProfile.isSoundOn);
		Object unticked = soundTick.getDrawable();
		click(0);
		assertTrue(Profile.curProfile.isSoundOn);
		// Compares drawable identity: turning sound back on must swap in a different drawable
		// object.
		assertNotSame(unticked, soundTick.getDrawable());
		click(1);
		assertFalse(Profile.curProfile.isMusicOn);
		click(1);
		assertTrue(Profile.curProfile.isMusicOn);

		click(2);
		assertFalse(Profile.curProfile.isVibraOn);
		click(2);
		assertTrue(Profile.curProfile.isVibraOn);
	}

	@Test
	public void quickWinWinsTheGameInPlayOnce() {
		BaseScene[] games = {new SceneBalance(0), new SceneISpy(1), new ScenePazzle(0), new SceneWords()};
		for (BaseScene game : games) {
			SceneProcessor.curLevel = game;
			// One free win makes the click take the free path: it sets Main.cheat and uses up the
			// counter.
			Profile.curProfile.cheatAviable.set(1);
			click(3);
			assertTrue(Main.cheat);
			assertEquals(0, Profile.curProfile.cheatAviable.get());
			// the scene takes the win on its next frame; drawing its end screen then needs the
			// editor's scene nodes, which are not here
			try {
				// This frame must clear Main.cheat and set gameEnd for the asserts below.
				game.update(null);
			} catch (NullPointerException noEditorNodes) {
			}
			assertFalse(Main.cheat);
			assertTrue(game.gameEnd);
			// a won game is offered no further win
			Profile.curProfile.cheatAviable.set(1);
			// With gameEnd set, the click neither spends the free win nor starts a purchase.
			click(3);
			assertFalse(Main.cheat);
			assertFalse(Main.bayWinGame);
			assertEquals(1, Profile.curProfile.cheatAviable.get());
		}
	}

	@Test
	public void quickWinIsBoughtWhenNoFreeOneIsLeft() {
		SceneProcessor.curLevel = new SceneWords();
		// With no free win set in this test, the click sets bayWinGame instead of cheat.
		click(3);
		assertFalse(Main.cheat);
		assertTrue(Main.bayWinGame);
	}

	@Test
	public void quickWinIsOnlyForAGameInPlay() {
		Profile.curProfile.cheatAviable.set(1);
		// Three cases follow, none of which may use the free win or buy: a scene that is not a
		// game, a puzzle with showQurey set, and no scene at all.
		SceneProcessor.curLevel = new HelpScene();
		click(3);
		ScenePazzle asking = new ScenePazzle(0);
		asking.showQurey = true;
		SceneProcessor.curLevel = asking;
		click(3);
		SceneProcessor.curLevel = null;
		click(3);
		assertFalse(Main.cheat);
		assertFalse(Main.bayWinGame);
		assertEquals(1, Profile.curProfile.cheatAviable.get());
	}
}
