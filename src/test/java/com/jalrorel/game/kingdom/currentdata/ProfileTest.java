/*
 * Checks the game's Profile running under the SDK's start. Before each test the SDK restarts with
 * a fresh "Player" profile in premium mode, and a recording scene becomes SceneProcessor.curLevel,
 * so whatever the profile sends to the current scene can be read back as strings in call order.
 * Profile.curProfile, SceneProcessor.curLevel and the TaskManager and SceneTown tables are static
 * and shared between tests, which is why setup rebuilds them every time and teardown detaches the
 * scene. The tests cover state copied between profiles, migration of old saves, game mode tables,
 * achievements, purchases and offers, the product tables, account callbacks and server bonuses.
 */
package com.jalrorel.game.kingdom.currentdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.kingdom.DataOutputStreamExOLD;
import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.GlobalMapScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneTown;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.ProfileManager;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;
import com.jalrorel.sdk.YourCraftException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import javax.microedition.MidpTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's profile behind the SDK's start: storage, the old format, the game mode, achievements,
 * products and the account hooks.
 */
@RunWith(MidpTestRunner.class)
public class ProfileTest {
	/** Product ids of the profile's products table. */
	private static final int PRODUCT_HINTS = 0, PRODUCT_BONUSES = 1, PRODUCT_COINS = 4, PRODUCT_QUICK_WIN = 6;

	/** A scene that records what the profile hands it. */
	static class RecordingScene extends BaseScene {
		/**
		 * Each recorded callback appends one string here, so tests can assert both the count and
		 * the order of calls.
		 */
		final List<String> events = new ArrayList<String>();

		@Override public String getLevelFileName() { return null; }
		@Override public String getAtlasFileName() { return null; }
		@Override public void onBack(GL10 gl) {}
		@Override public boolean isInterfacePath(int path) { return false; }
		@Override public void processPressed(int path, GL10 gl) {}
		/**
		 * lastAward is read when the call arrives, so the string shows the award the profile set
		 * just before notifying.
		 */
		@Override public void newAchiev() { events.add("award " + Profile.curProfile.lastAward); }
		@Override public void processApplyProduct(int id) { events.add("product " + id); }
		@Override public void onEndPurchase(String status) { events.add("end " + status); }
		/**
		 * obj is joined through its toString, so a byte array shows up as "[B" followed by a hash,
		 * and the sync check only compares a prefix.
		 */
		@Override public void onEndYourCraftAction(int action, String message, Object obj) {
			events.add("action " + action + " " + message + " " + obj);
		}
	}

	private RecordingScene scene;

	@Before
	public void start() {
		// Restarts the SDK on a new Robolectric activity with Profile as the profile class, so
		// every test begins with the profile store set up the same way.
		GameProfileStart.start(Robolectric.buildActivity(Activity.class).get(), 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		// The product amounts and task lists asserted below come from the premium tables.
		Profile.setGameMode(false);
		scene = new RecordingScene();
		// Installs the recorder as the current scene, so the profile's scene callbacks land in its
		// events.
		SceneProcessor.curLevel = scene;
	}

	@After
	public void stop() {
		// Detaches the scene, so a later test never reports into this test's recorder.
		SceneProcessor.curLevel = null;
	}

	/**
	 * The state goes through onSave and onLoad as when the profile takes the one loaded from the
	 * server (ProfileBase.save itself stops at HCLib.isDefUp's blank key here).
	 */
	@Test
	public void savedStateIsLoadedBack() {
		// Each field gets its own distinctive non-default value, so a field copied from the wrong
		// place would fail its own assertion.
		Profile p = Profile.curProfile;
		p.resources[7].set(321);
		p.marketResources[26].set(1);
		p.buildings[12].set(2);
		p.timesBeen[BuildingsSceneChooser.R3Story].set(2);
		TaskManager.setNextTask(2);
		p.completed[3] = true;
		p.hints[47] = true;
		p.readStory[5] = 2;
		p.mach3_levels_passed[4] = true;
		p.minPazzleTime[1].set(45000);
		p.isMusicOn = false;
		p.cheatAviable.set(3);
		p.hogHintCollected.set(7);
		p.noHintUsedInWords = true;
		p.lastAward = 16;
		p.goToAchievmentScreen = 2;

		// The new profile becomes curProfile and starts from defaults, as the zero coins confirm.
		ProfileManager.newProfile("Other");
		Profile q = Profile.curProfile;
		assertNotSame(p, q);
		assertEquals(0, q.resources[7].get());
		// The 4 set here is replaced by -2 after synchronization, which shows this field is taken
		// from the other profile rather than kept.
		q.currentGameProgressLevel.set(4);
		q.onProfileSynchronization(p);
		assertEquals(321, q.resources[7].get());
		assertEquals(1, q.marketResources[26].get());
		assertEquals(2, q.buildings[12].get());
		// Building slots that p never touched come across at their defaults: 0 for the first
		// building and -1 for the second.
		assertEquals(0, q.buildings[0].get());
		assertEquals(-1, q.buildings[1].get());
		assertEquals(2, q.timesBeen[BuildingsSceneChooser.R3Story].get());
		assertEquals(2, q.currentTask);
		// completed is sized from the copied task's list, so the array follows task 2 and is not
		// simply copied at its old length.
		assertEquals(TaskManager.tasks[2].length, q.completed.length);
		assertTrue(q.completed[3]);
		assertTrue(q.hints[47]);
		assertEquals(2, q.readStory[5]);
		assertTrue(q.mach3_levels_passed[4]);
		assertEquals(45000, q.minPazzleTime[1].get());
		assertFalse(q.isMusicOn);
		// isSoundOn stays true because p never changed it, while music carries p's false.
		assertTrue(q.isSoundOn);
		assertEquals(3, q.cheatAviable.get());
		assertEquals(7, q.hogHintCollected.get());
		assertTrue(q.noHintUsedInWords);
		assertEquals(16, q.lastAward);
		assertEquals(2, q.goToAchievmentScreen);
		assertEquals(-2, q.currentGameProgressLevel.get());
	}

	/**
	 * Writes a record in the old format using DataOutputStreamExOLD. The order of writes is the
	 * layout profileLoadOldData reads: resources, a second XInt array, buildings, flags, visit
	 * counts, the task, completed tasks, hints and so on, ending with the scores.
	 */
	private static byte[] oldProfile(int coins, boolean[] hints, int scores) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStreamExOLD dos = new DataOutputStreamExOLD(bytes);
		XInt[] resources = XInt.createArray(34, 0);
		resources[7].set(coins);
		dos.writeNewXInts(resources);
		dos.writeNewXInts(XInt.createArray(34, 0));
		XInt[] buildings = XInt.createArray(14, -1);
		buildings[0].set(1);
		dos.writeNewXInts(buildings);
		dos.writeBooleans(new boolean[9]);
		XInt[] timesBeen = XInt.createArray(19, 0);
		timesBeen[0].set(1);
		dos.writeNewXInts(timesBeen);
		// The current task index, read back as currentTask 1.
		dos.writeInt(1);
		dos.writeBooleans(new boolean[] {true, true, false, false, false, false});
		dos.writeBooleans(hints);
		dos.writeInts(new int[65]);
		// A single passed match-3 level, read back as mach3_levels_passed[0].
		dos.writeBooleans(new boolean[] {true});
		dos.writeNewXInts(XInt.createArray(3, 0));
		dos.writeBoolean(false); // game completed
		dos.writeBoolean(false); // sound
		dos.writeBoolean(true); // music
		dos.writeBoolean(true); // vibration
		dos.writeBoolean(false); // hints
		dos.writeInt(-1); // last award
		dos.writeNewXInt(new XInt(12)); // coins in one match-3 game
		dos.writeNewXInt(new XInt(9)); // longest chain
		// Eight flags with only the third one set; the load turns this into noHintUsedInWords true
		// and noHintsUsedInMatch3 false.
		for (int i = 0; i < 8; i++) {
			dos.writeBoolean(i == 2);
		}
		// Read back as hogHintCollected 4, and the int written next as 900 scores.
		dos.writeNewXInt(new XInt(4));
		dos.writeInt(scores);
		dos.close();
		return bytes.toByteArray();
	}

	@Test
	public void aDeletedProfileStaysDeletedAfterARestart() {
		ProfileManager.newProfile("Other");
		// Deleting Player and restarting the SDK leaves one profile, so the deletion was saved to
		// storage and not just applied in memory.
		ProfileManager.deleteProfile(ProfileManager.getIndexByName("Player"));
		GameProfileStart.start(Robolectric.buildActivity(Activity.class).get(), 43, 1, Profile.class);
		assertEquals(1, ProfileManager.getProfileQty());
		assertEquals("Other", Profile.curProfile.getProfileName());
	}

	@Test
	public void oldSavesAreMigratedOnce() throws Exception {
		// Key of the old main record, built from length-prefixed UTF bytes. Each per-profile
		// record uses this key with the name appended.
		String oldMain = Utils.utfBytes2String(new byte[] {0, 7, 69, 108, 73, 115, 65, 72, 67}, true);
		ByteArrayOutputStream main = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(main);
		// The main record holds two ints and then names. Bob and Anna each appear twice, yet the
		// profile count ends at 3 (Player, Bob, Anna), so each repeated name makes only one
		// profile.
		dos.writeInt(-1);
		dos.writeInt(0);
		dos.writeUTF("Bob");
		dos.writeUTF("Anna");
		dos.writeUTF("Bob");
		dos.writeUTF("Anna");
		dos.close();
		Utils.saveData(oldMain, main.toByteArray());
		// Sixty-two old hint flags with only hint 7 set, read back as hints[7].
		boolean[] hints = new boolean[62];
		hints[7] = true;
		Utils.saveData(oldMain + "Anna", oldProfile(250, hints, 900));

		// GlRenderer makes a profile for each old name, reads its old data and activates the main one
		Method migrate = GlRenderer.class.getDeclaredMethod("processPreSDKData");
		// processPreSDKData is private and is reached through reflection.
		migrate.setAccessible(true);
		migrate.invoke(new GlRenderer(RuntimeEnvironment.getApplication()));
		assertEquals(3, ProfileManager.getProfileQty());
		assertEquals("Bob", Profile.curProfile.getProfileName());
		// Migration records that it is done in this global property.
		assertTrue(HCLib.getGlobalProperty("data_migr_done", false));
		// once done it is not run again
		ProfileManager.newProfile("Anna 2");
		// A second run changes nothing: the current profile stays "Anna 2" instead of switching
		// back to Bob.
		migrate.invoke(new GlRenderer(RuntimeEnvironment.getApplication()));
		assertEquals("Anna 2", Profile.curProfile.getProfileName());

		// what it reads for a profile
		assertTrue(ProfileManager.activateProfile(ProfileManager.getIndexByName("Anna")));
		Profile anna = Profile.curProfile;
		// Reads the old record stored under the current profile's name.
		anna.profileLoadOldData();
		assertEquals(250, anna.resources[7].get());
		assertEquals(1, anna.buildings[0].get());
		assertEquals(1, anna.timesBeen[0].get());
		assertEquals(1, anna.currentTask);
		assertArrayEquals(new boolean[] {true, true, false, false, false, false}, anna.completed);
		assertTrue(anna.hints[7]);
		assertTrue(anna.mach3_levels_passed[0]);
		assertFalse(anna.isSoundOn);
		assertFalse(anna.isHintsOn);
		assertEquals(12, anna.maxMatch3Monets.get());
		assertEquals(9, anna.maxMatch3Chain.get());
		assertTrue(anna.noHintUsedInWords);
		assertFalse(anna.noHintsUsedInMatch3);
		assertEquals(4, anna.hogHintCollected.get());
		assertEquals(900, anna.getScores());

		// a profile with no old record keeps its state
		assertTrue(ProfileManager.activateProfile(ProfileManager.getIndexByName("Bob")));
		// Bob has no per-profile record, so loading leaves his coins at 0.
		Profile.curProfile.profileLoadOldData();
		assertEquals(0, Profile.curProfile.resources[7].get());
	}

	@Test
	public void gameModeChoosesTheTables() {
		// setGameMode swaps the shared static tables. Item prices are compared by content, and the
		// other tables by identity.
		Profile.setGameMode(true);
		assertArrayEquals(SceneTown.itemPrices_freemium, SceneTown.itemPrices);
		assertSame(SceneTown.buildingPrices_freemium[1], SceneTown.buildingPrices[1]);
		assertSame(SceneTown.buildingProduce_freemium[3], SceneTown.buildingProduce[3]);
		assertSame(TaskManager.tasks_freemium[2], TaskManager.tasks[2]);
		Profile.setGameMode(false);
		assertArrayEquals(SceneTown.itemPrices_premium, SceneTown.itemPrices);
		assertSame(SceneTown.buildingPrices_premium[1], SceneTown.buildingPrices[1]);
		assertSame(SceneTown.buildingProduce_premium[3], SceneTown.buildingProduce[3]);
		assertSame(TaskManager.tasks_premium[2], TaskManager.tasks[2]);
	}

	@Test
	public void achievementsAreGrantedOnceAndShown() {
		Profile p = Profile.curProfile;
		// A fresh profile earns nothing: lastAward stays -1 and the scene is not notified.
		p.recalcAchievments();
		assertEquals(-1, p.lastAward);
		assertEquals(0, p.goToAchievmentScreen);
		assertTrue(scene.events.isEmpty());

		// A chain of 12 earns award 16 but not 17, so 17 needs more than this chain.
		p.maxMatch3Chain.set(12);
		p.recalcAchievments();
		assertTrue(p.getAchievement(16));
		assertFalse(p.getAchievement(17));
		assertEquals(16, p.lastAward);
		assertEquals(1, p.goToAchievmentScreen);
		assertEquals("award 16", scene.events.get(0));

		// seen once: later awards no longer ask for the screen; old ones are not granted again
		p.goToAchievmentScreen = 2;
		p.timesBeen[BuildingsSceneChooser.R1Town].set(1);
		p.bGameCompleted = true;
		// Visiting the town and finishing the game grant awards 0 and 13, and lastAward ends at
		// 13. This call grants two awards yet adds one event, and a repeat call adds none, so the
		// scene gets one notification per call that grants something.
		p.recalcAchievments();
		assertTrue(p.getAchievement(0));
		assertTrue(p.getAchievement(13));
		assertEquals(13, p.lastAward);
		assertEquals(2, p.goToAchievmentScreen);
		p.recalcAchievments();
		assertEquals(2, scene.events.size());

		// the sale cannot be bought here, so its award is neither listed nor granted
		p.isSaleAviable = true;
		assertTrue(Profile.isSkipAchievement(38));
		assertFalse(Profile.isSkipAchievement(37));
		p.recalcAchievments();
		assertFalse(p.getAchievement(38));
	}

	@Test
	public void purchasesAreAppliedAndHandedToTheScene() {
		Profile p = Profile.curProfile;
		// Cleared first, so the purchase can be seen to set it.
		GlobalMapScene.bForceRecheckLevelComplete = false;
		// The hints product adds 25 hints to resources[14]. The scene then gets the product,
		// followed by an end with a null message.
		p.onPurchaseStateChanged(PRODUCT_HINTS, Profile.MONETIZATION_STATE_PURCHASED, 0);
		assertEquals(25, p.resources[14].get());
		assertTrue(GlobalMapScene.bForceRecheckLevelComplete);
		assertEquals("product 0", scene.events.get(0));
		assertEquals("end null", scene.events.get(1));

		// The bonuses product fills three resources: 25, 15 and 2.
		p.onPurchaseStateChanged(PRODUCT_BONUSES, Profile.MONETIZATION_STATE_PURCHASED, 1);
		assertEquals(25, p.resources[15].get());
		assertEquals(15, p.resources[16].get());
		assertEquals(2, p.resources[20].get());

		p.onPurchaseStateChanged(PRODUCT_QUICK_WIN, Profile.MONETIZATION_STATE_PURCHASED, 6);
		assertEquals(1, p.cheatAviable.get());

		// the sale is sold once
		assertTrue(p.canBuyProduct(Profile.PRODUCT_SALE));
		// Buying the sale sets isSaleAviable, after which it can be neither bought nor applied
		// again.
		p.onPurchaseStateChanged(Profile.PRODUCT_SALE, Profile.MONETIZATION_STATE_PURCHASED, 5);
		assertTrue(p.isSaleAviable);
		assertFalse(p.canBuyProduct(Profile.PRODUCT_SALE));
		assertFalse(p.canApplyProduct(Profile.PRODUCT_SALE));

		// a building is raised a level, while it has one
		int cityHall = SceneTown.buyBuildingProducts[0];
		for (int level = 1; level <= 3; level++) {
			assertTrue(p.canBuyProduct(cityHall));
			p.onPurchaseStateChanged(cityHall, Profile.MONETIZATION_STATE_PURCHASED, cityHall);
			assertEquals(level, p.buildings[0].get());
		}
		assertFalse(p.canBuyProduct(cityHall));

		// a failed or cancelled purchase gives nothing and ends with or without a message
		Strings.setProperty(Strings.TXT_ERROR, "Error");
		scene.events.clear();
		p.onPurchaseStateChanged(PRODUCT_COINS, Profile.MONETIZATION_STATE_FAILED, 4);
		p.onPurchaseStateChanged(PRODUCT_COINS, Profile.MONETIZATION_STATE_CANCELED, 4);
		assertEquals(0, p.resources[7].get());
		assertEquals(2, scene.events.size());
		assertEquals("end Error", scene.events.get(0));
		assertEquals("end null", scene.events.get(1));

		// an earned offer gives its product
		p.onEarnStateChanged(Profile.PRODUCT_TO_OFFER[PRODUCT_COINS], Profile.MONETIZATION_STATE_EARNED, -1, 1);
		assertEquals(1000, p.resources[7].get());
		// Ids outside 0 to PRODUCTS_COUNT-1 cannot be bought.
		assertFalse(p.canBuyProduct(-1));
		assertFalse(p.canBuyProduct(Profile.PRODUCTS_COUNT));
	}

	@Test
	public void productTablesAgree() {
		assertEquals(Profile.PRODUCTS_COUNT, Profile.PRODUCTS_ORDER.length);
		boolean[] seen = new boolean[Profile.PRODUCTS_COUNT];
		// PRODUCTS_ORDER must list each id exactly once, with getProductOrder as its inverse.
		for (int i = 0; i < Profile.PRODUCTS_ORDER.length; i++) {
			assertFalse(seen[Profile.PRODUCTS_ORDER[i]]);
			seen[Profile.PRODUCTS_ORDER[i]] = true;
			assertEquals(i, Profile.getProductOrder(Profile.PRODUCTS_ORDER[i]));
		}
		assertEquals(Profile.PRODUCTS_COUNT, Profile.PRODUCT_TO_OFFER.length);
		// no store here: nothing is offered and no description is known
		assertEquals(-1, Profile.getCoinsProductID());
		assertFalse(Profile.isMonetizationSupported());
		assertEquals("", Profile.getProductDescription(0));
	}

	@Test
	public void accountResultsGoToTheScene() {
		Profile p = Profile.curProfile;
		String[][] table = {{"1", "Anna", "900", ""}};
		// Score fetches and submits both report action 2, and the sync reports action 3. An
		// exception's message goes into the message slot, and a result goes into obj.
		p.onGetServerScoresResult(table, null, null);
		p.onSubmitServerScoresResult(null, null, new YourCraftException(Profile.ERROR_CONNECTION));
		p.onSyncAchievementsResult(new byte[0], null, null);
		assertEquals("action 2 null " + table, scene.events.get(0));
		assertEquals("action 2 " + new YourCraftException(Profile.ERROR_CONNECTION).getMessage() + " null",
				scene.events.get(1));
		assertTrue(scene.events.get(2).startsWith("action 3 null [B"));
	}

	@Test
	public void bonusesFromTheServerAreProducts() {
		java.util.Hashtable<String, String> bonuses = new java.util.Hashtable<String, String>();
		// Keys are product ids as strings and values are counts. Two hint products add 2 × 25 = 50
		// hints, and the unknown id 99 changes nothing.
		bonuses.put("" + PRODUCT_HINTS, "2");
		bonuses.put("99", "1");
		Profile.curProfile.onReceiveBonuses(bonuses);
		assertEquals(50, Profile.curProfile.resources[14].get());
	}
}
