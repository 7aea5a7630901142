package com.jalrorel.game.kingdom.currentdata;

import android.app.AlertDialog;

import com.jalrorel.game.kingdom.DataInputStreamExOLD;
import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneStory;
import com.jalrorel.game.kingdom.scene.SceneTown;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;
import com.jalrorel.sdk.ProductDetails;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;
import com.jalrorel.sdk.YourCraftException;
import com.jalrorel.sdk.YourCraftProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The game's profile: the whole game state of one player. ProfileManager creates it from the
 * class GlRenderer hands HCLib.init, and the active one is curProfile.
 */
public class Profile extends YourCraftProfile {

	/**
	 * Only onActivate sets this. Static calls such as startMonetizationAsynch dereference it, so
	 * they need an active profile.
	 */
	public static Profile curProfile = null;

	private static final String SCORES_TABLE = "scores";

	/**
	 * Sizes resources, marketResources and the rows of marketResourcesBase. Every resIdx in
	 * PRODUCT_RESOURCES must stay below 34; the highest used is 20.
	 */
	public static final int RESOURCES_COUNT = 34;
	public static final int ACHIEVEMENTS_COUNT = 43;
	public static final int STORY_SCENES_COUNT = 65;
	public static final int PUZZLES_COUNT = 3;

	/** Resources the match-3 levels bring: wood, stone, coal, iron, grain, mercury, gold. */
	public static final int[] MAIN_RESOURCES = {0, 1, 2, 3, 4, 5, 6};
	public static final int RES_COINS = 7;

	/**
	 * Its row in PRODUCT_RESOURCES is empty; applyProduct sets isSaleAviable for it instead.
	 */
	public static final int PRODUCT_SALE = 5;
	/**
	 * PRODUCT_RESOURCES, PRODUCT_QUICK_WINS and PRODUCT_TO_OFFER are indexed by product id, so
	 * each must keep 25 entries.
	 */
	public static final int PRODUCTS_COUNT = 25;

	/**
	 * Resources each product adds, as {resIdx, count, ...}. Products 0 and 1 are the packs the
	 * match-3 scene mirrors into its stock; 16..24 are larger tiers of the packs.
	 */
	private static final int[][] PRODUCT_RESOURCES = {
			{14, 25},
			{15, 25, 16, 15, 17, 10, 18, 5, 19, 5, 20, 2},
			{0, 25, 1, 25, 2, 25, 3, 25, 4, 25, 5, 25, 6, 25},
			{8, 25, 9, 25, 10, 25, 11, 25, 12, 25, 13, 25},
			{7, 1000},
			{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
			{0, 100, 1, 100, 2, 100, 3, 100, 4, 100, 5, 100, 6, 100},
			{8, 100, 9, 100, 10, 100, 11, 100, 12, 100, 13, 100},
			{7, 5000},
			{14, 100},
			{15, 100, 16, 60, 17, 40, 18, 20, 19, 20, 20, 8},
			{},
			{0, 250, 1, 250, 2, 250, 3, 250, 4, 250, 5, 250, 6, 250},
			{8, 250, 9, 250, 10, 250, 11, 250, 12, 250, 13, 250},
			{7, 15000},
	};

	/** Quick wins each product adds. */
	private static final int[] PRODUCT_QUICK_WINS = {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 5, 0, 0, 0};

	/** Tiers of the resource products, smallest first. */
	private static final int[] MAIN_RESOURCES_PRODUCTS = {2, 16, 22};
	/**
	 * firstSupported returns the first id the store supports, so the smallest supported tier is
	 * the one offered.
	 */
	private static final int[] PRODUCING_RESOURCES_PRODUCTS = {3, 17, 23};
	private static final int[] COINS_PRODUCTS = {4, 18, 24};

	/** The buy dialog's order of products. */
	public static final int[] PRODUCTS_ORDER = {0, 19, 1, 20, 6, 21, 2, 16, 22, 3, 17, 23, 4, 18, 24, 5,
			7, 8, 9, 10, 11, 12, 13, 14, 15};

	/** Earning id offered instead of each product, -1 for none. */
	public static final int[] PRODUCT_TO_OFFER = {0, 1, 2, 3, 4, -1, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1};

	/** Market stock each opened zone adds, per resource. */
	public static final int[][] marketResourcesBase = new int[7][RESOURCES_COUNT];

	static {
		// Zone starts at 1, so row 0 stays all zero. Zones 1 to 6 each add 20 of every main
		// resource.
		for (int zone = 1; zone < marketResourcesBase.length; zone++) {
			for (int i = 0; i < MAIN_RESOURCES.length; i++) {
				marketResourcesBase[zone][MAIN_RESOURCES[i]] = 20;
			}
		}
	}

	/** Old format: profile records are named like the old main record plus the profile name. */
	private static final byte[] OLD_RMS_NAME = {0, 7, 69, 108, 73, 115, 65, 72, 67};

	/**
	 * Replaced whole by onGotProductsDetails. getProductDescription reads it once into a local, so
	 * a replacement in between does not mix two arrays.
	 */
	private static ProductDetails[] productDetails = null;

	// ---- game state ----
	public XInt[] resources = XInt.createArray(RESOURCES_COUNT, 0);
	public XInt[] marketResources = XInt.createArray(RESOURCES_COUNT, 0);
	/**
	 * -1 means not built. Achievements 31 to 37 test for >= 0.
	 */
	public XInt[] buildings = XInt.createArray(SceneTown.atlasIndexesOfBuildings.length, -1);
	public boolean[] buildingsProduce = new boolean[SceneTown.buildPath.length];
	public XInt[] timesBeen = XInt.createArray(BuildingsSceneChooser.COUNTER, 0);
	public int currentTask = 0;
	public boolean[] completed = new boolean[TaskManager.tasks_premium[0].length];
	public boolean[] hints = new boolean[BaseScene.hintDescription.length];
	/**
	 * A value of 1 means read to the end; achievement 41 checks the final story for it.
	 */
	public int[] readStory = new int[STORY_SCENES_COUNT];
	public boolean[] mach3_levels_passed = new boolean[MachGameStarter.LEVEL_NUMBERS.length];
	public XInt[] minPazzleTime = XInt.createArray(PUZZLES_COUNT, 0);
	public boolean bGameCompleted = false;
	public boolean isSaleAviable = false;
	public XInt cheatAviable = new XInt(0);

	public boolean isSoundOn = true;
	public boolean isMusicOn = true;
	public boolean isVibraOn = true;
	public boolean isHintsOn = true;

	public int lastAward = -1;
	/** 0: the achievement screen was not asked for, 1: show it on the next level load, 2: shown. */
	public int goToAchievmentScreen = 0;

	public XInt maxMatch3Monets = new XInt(0);
	public XInt maxMatch3Chain = new XInt(0);
	public boolean match3NChainsInMSec = false;
	public boolean noHintsUsedInMatch3 = false;
	public boolean noHintUsedInWords = false;
	public boolean noHintUsedInPuzzle = false;
	public boolean noHintUsedInHog = false;
	public boolean noHintUsedInBalance = false;
	public boolean hogSpeedCollect = false;
	public boolean hogAccurateCollect = false;
	public XInt hogHintCollected = new XInt(0);

	/** Saved match-3 level, cached by MachGameStarter; -2 means not read yet. Not saved here. */
	public XInt currentGameProgressLevel = new XInt(-2);

	public Profile() {
		// Building 0 starts built, at level 0.
		buildings[0].set(0);
	}

	/**
	 * Fills SceneTown's prices and production and TaskManager.tasks from the freemium or the
	 * premium tables.
	 */
	public static void setGameMode(boolean freemium) {
		// Copies into the existing arrays, so code holding them sees the new values. The target
		// lengths bound each copy.
		System.arraycopy(freemium ? SceneTown.itemPrices_freemium : SceneTown.itemPrices_premium, 0,
				SceneTown.itemPrices, 0, SceneTown.itemPrices.length);
		System.arraycopy(freemium ? SceneTown.buildingPrices_freemium : SceneTown.buildingPrices_premium, 0,
				SceneTown.buildingPrices, 0, SceneTown.buildingPrices.length);
		System.arraycopy(freemium ? SceneTown.buildingProduce_freemium : SceneTown.buildingProduce_premium, 0,
				SceneTown.buildingProduce, 0, SceneTown.buildingProduce.length);
		System.arraycopy(freemium ? TaskManager.tasks_freemium : TaskManager.tasks_premium, 0,
				TaskManager.tasks, 0, TaskManager.tasks.length);
	}

	public final int getRMSID() {
		return getProfileRMSID();
	}

	// ---- scores ----

	public int getScores() {
		return getScore(SCORES_TABLE);
	}

	public void addScores(int scores) {
		setScore(SCORES_TABLE, getScore(SCORES_TABLE) + scores);
	}

	// ---- achievements ----

	/**
	 * Purchase-only achievements are not listed when the purchase cannot be made.
	 */
	public static boolean isSkipAchievement(int id) {
		// Only achievement 38, the sale, depends on a purchase.
		return id == 38 && !isProductSupported(PRODUCT_SALE);
	}

	private boolean isAchieved(int id) {
		switch (id) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6:
				// a visit to each region's town
				return timesBeen[TOWNS[id]].get() > 0;
			case 7: case 8: case 9: case 10: case 11: case 12:
				// each further region's tasks reached
				return currentTask >= id - 6;
			case 13:
				return bGameCompleted;
			case 14:
				return countTrue(mach3_levels_passed) > 0;
			case 15:
				return countTrue(mach3_levels_passed) == mach3_levels_passed.length;
			case 16:
				return maxMatch3Chain.get() >= 10;
			case 17:
				return maxMatch3Chain.get() >= 20;
			case 18:
				return maxMatch3Monets.get() >= 10;
			case 19:
				return maxMatch3Monets.get() >= 30;
			case 20:
				return match3NChainsInMSec;
			case 21:
				return noHintsUsedInMatch3;
			case 22:
				return noHintUsedInWords;
			case 23:
				return noHintUsedInPuzzle;
			case 24:
				return noHintUsedInHog;
			case 25:
				return noHintUsedInBalance;
			case 26:
				return hogSpeedCollect;
			case 27:
				return hogAccurateCollect;
			case 28:
				return hogHintCollected.get() >= 10;
			case 29:
				// a puzzle solved within a minute
				for (int i = 0; i < minPazzleTime.length; i++) {
					// A time of 0 means the puzzle is not solved yet. 60000 ms is one minute.
					if (minPazzleTime[i].get() > 0 && minPazzleTime[i].get() <= 60000) {
						return true;
					}
				}
				return false;
			case 30:
				// Every puzzle must have a recorded time.
				for (int i = 0; i < minPazzleTime.length; i++) {
					if (minPazzleTime[i].get() <= 0) {
						return false;
					}
				}
				return true;
			case 31: case 32: case 33: case 34: case 35: case 36: case 37:
				// each of the town's workshops built
				return buildings[SceneTown.buildPath[id - 30]].get() >= 0;
			case 38:
				return isSaleAviable;
			case 39:
				// every building raised to its last level
				for (int i = 0; i < SceneTown.buildPath.length; i++) {
					int path = SceneTown.buildPath[i];
					// The last level index is the atlas length minus 1.
					if (buildings[path].get() < SceneTown.atlasIndexesOfBuildings[path].length - 1) {
						return false;
					}
				}
				return true;
			case 40:
				return resources[RES_COINS].get() >= 1000;
			case 41:
				// the final story read to its end
				return readStory[SceneStory.STORY_FINAL] == 1;
			case 42:
				return getScores() >= 100000;
		}
		return false;
	}

	private static final int[] TOWNS = {BuildingsSceneChooser.R1Town, BuildingsSceneChooser.R2Town,
			BuildingsSceneChooser.R3Town, BuildingsSceneChooser.R4Town, BuildingsSceneChooser.R5Town,
			BuildingsSceneChooser.R6Town, BuildingsSceneChooser.R7Town};

	private static int countTrue(boolean[] flags) {
		int count = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Grants every achievement whose rule now holds. The last new one becomes lastAward; the
	 * first award ever asks for the achievement screen, and the running scene shows the award.
	 */
	public void recalcAchievments() {
		boolean newAward = false;
		for (int i = 0; i < ACHIEVEMENTS_COUNT; i++) {
			// Because of the && order, addAchievement runs only for allowed ids whose rule holds.
			// Only its true result counts as a new award.
			if (!isSkipAchievement(i) && isAchieved(i) && addAchievement(i)) {
				lastAward = i;
				newAward = true;
			}
		}
		if (newAward) {
			// Only 0 moves to 1, so a screen already shown (2) is not asked for again.
			if (goToAchievmentScreen == 0) {
				goToAchievmentScreen = 1;
			}
			// The award is saved before the scene is told about it.
			save();
			if (SceneProcessor.curLevel != null) {
				SceneProcessor.curLevel.newAchiev();
			}
		}
	}

	// ---- products ----

	public static boolean isMonetizationSupported() {
		return isBillingSupported();
	}

	private static int firstSupported(int[] products) {
		for (int i = 0; i < products.length; i++) {
			if (isProductSupported(products[i])) {
				return products[i];
			}
		}
		return -1;
	}

	public static int getMainResourcesProductID() {
		return firstSupported(MAIN_RESOURCES_PRODUCTS);
	}

	public static int getProducingResourcesProductID() {
		return firstSupported(PRODUCING_RESOURCES_PRODUCTS);
	}

	public static int getCoinsProductID() {
		return firstSupported(COINS_PRODUCTS);
	}

	/** The product's place in PRODUCTS_ORDER, 0 when it is not there. */
	public static int getProductOrder(int productId) {
		for (int i = 0; i < PRODUCTS_ORDER.length; i++) {
			if (PRODUCTS_ORDER[i] == productId) {
				return i;
			}
		}
		// An unknown id gives 0, the place of product 0, so callers cannot tell the two apart.
		return 0;
	}

	/** The store's name and price of the product, "" while the store has not told them. */
	public static String getProductDescription(int productId) {
		ProductDetails[] details = productDetails;
		if (details == null || productId < 0 || productId >= details.length || details[productId] == null) {
			return "";
		}
		ProductDetails d = details[productId];
		// A name "Gold" with price "$1" gives "Gold $1". A missing price leaves just the name.
		return (d.name == null ? "" : d.name) + (d.price == null ? "" : " " + d.price);
	}

	/**
	 * Starts a purchase, or with offer the product's earning offer, off the calling thread. A
	 * transaction that does not start ends the purchase at once.
	 */
	public static void startMonetizationAsynch(final int productId, final boolean offer) {
		// Each call starts its own thread, and curProfile is read on that thread.
		new Thread() {
			@Override
			public void run() {
				boolean started = offer
						? curProfile.earn(PRODUCT_TO_OFFER[productId])
						: curProfile.purchaseProduct(productId);
				// A purchase that never started ends with no error text.
				if (!started) {
					SceneProcessor.onEndPurchase(null);
				}
			}
		}.start();
	}

	/**
	 * The index found is the building's slot in SceneTown.buildPath.
	 */
	private static int buildingOfProduct(int productId) {
		for (int i = 0; i < SceneTown.buyBuildingProducts.length; i++) {
			if (SceneTown.buyBuildingProducts[i] == productId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A building can be bought while it can still be raised, the sale once; packs always.
	 */
	public boolean canBuyProduct(int productId) {
		if (productId < 0 || productId >= PRODUCTS_COUNT) {
			return false;
		}
		if (productId == PRODUCT_SALE) {
			return !isSaleAviable;
		}
		int building = buildingOfProduct(productId);
		if (building >= 0) {
			int path = SceneTown.buildPath[building];
			// A building stays buyable until it reaches its last level.
			return buildings[path].get() < SceneTown.atlasIndexesOfBuildings[path].length - 1;
		}
		return true;
	}

	/** Gives the product's contents to the profile. */
	final void applyProduct(int productId) {
		int[] res = PRODUCT_RESOURCES[productId];
		// Rows are read in pairs, so each row needs an even length. An empty row adds no
		// resources.
		for (int i = 0; i < res.length; i += 2) {
			resources[res[i]].add(res[i + 1]);
		}
		cheatAviable.add(PRODUCT_QUICK_WINS[productId]);
		if (productId == PRODUCT_SALE) {
			isSaleAviable = true;
		}
		int building = buildingOfProduct(productId);
		if (building >= 0) {
			// Raises the building one level; from -1 this builds it at level 0.
			buildings[SceneTown.buildPath[building]].add(1);
		}
	}

	private void productReceived(int productId) {
		// The order is apply, achievements (which may save), save, then the scene.
		applyProduct(productId);
		recalcAchievments();
		save();
		SceneProcessor.processApplyProduct(productId);
	}

	@Override
	protected boolean canApplyProduct(int productId) {
		return canBuyProduct(productId);
	}

	@Override
	protected void onPurchaseStateChanged(int productId, int state, int originPid) {
		// Ids outside 0..24 grant nothing, but the purchase still ends below.
		if (state == MONETIZATION_STATE_PURCHASED && productId >= 0 && productId < PRODUCTS_COUNT) {
			productReceived(productId);
		}
		// Only a failed state shows error text; every other state ends with null.
		SceneProcessor.onEndPurchase(state == MONETIZATION_STATE_FAILED
				? Strings.getProperty(Strings.TXT_ERROR) : null);
	}

	@Override
	protected void onEarnStateChanged(int earnId, int state, int originPid, int qty) {
		if (state == MONETIZATION_STATE_EARNED || state == MONETIZATION_STATE_PURCHASED) {
			for (int i = 0; i < PRODUCT_TO_OFFER.length; i++) {
				// The first product whose offer id matches gets the grant.
				if (PRODUCT_TO_OFFER[i] == earnId) {
					// A qty of 0 or less still grants once; a qty of 3 grants three times.
					for (int q = 0; q < Math.max(1, qty); q++) {
						productReceived(i);
					}
					break;
				}
			}
		}
		SceneProcessor.onEndPurchase(state == MONETIZATION_STATE_FAILED
				? Strings.getProperty(Strings.TXT_ERROR) : null);
	}

	@Override
	protected void onGotProductsDetails(ProductDetails[] details, int originPid) {
		productDetails = details;
	}

	/** Bonuses from the server: product id to count. */
	@Override
	protected void onReceiveBonuses(Hashtable data) {
		if (data != null) {
			for (Enumeration e = data.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				// Keys and values are parsed from their text. An unparsable key gives -1 and is
				// skipped; an unparsable count gives 0 and grants nothing.
				int productId = Utils.str2int("" + key, -1);
				int count = Utils.str2int("" + data.get(key), 0);
				if (productId >= 0 && productId < PRODUCTS_COUNT) {
					for (int i = 0; i < count; i++) {
						productReceived(productId);
					}
				}
			}
		}
	}

	// ---- account ----

	private static String errorText(YourCraftException error) {
		return error == null ? null : error.getMessage();
	}

	@Override
	protected void onAuthorizationFormResult(Object arg, YourCraftException error) {
		SceneProcessor.onEndYourCraftAction(BaseScene.ACTION_AUTH, errorText(error), arg);
	}

	@Override
	protected void onSyncAchievementsResult(byte[] achievements, Object arg, YourCraftException error) {
		SceneProcessor.onEndYourCraftAction(BaseScene.ACTION_SYNCH_ACHEIVEMENTS, errorText(error), achievements);
	}

	/** With arg "get" a successful submit goes on to fetch the table. */
	@Override
	protected void onSubmitServerScoresResult(int[] scores, Object arg, YourCraftException error) {
		// With arg "get", a successful submit reports through onGetServerScoresResult instead of
		// here.
		if (error == null && "get".equals(arg)) {
			getServerScoresAsync(SCORES_TABLE, 0, 3, 3, 2, null);
		} else {
			SceneProcessor.onEndYourCraftAction(BaseScene.ACTION_SCORES, errorText(error), scores);
		}
	}

	@Override
	protected void onGetServerScoresResult(String[][] table, Object arg, YourCraftException error) {
		SceneProcessor.onEndYourCraftAction(BaseScene.ACTION_SCORES, errorText(error), table);
	}

	/** Takes the game state of the profile loaded from the server. */
	@Override
	protected void onProfileSynchronization(YourCraftProfile profile) {
		// The state is copied by writing the other profile with onSave and reading it back with
		// onLoad, version 1. Both must keep the same field order.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStreamEx dos = new DataOutputStreamEx(bytes);
			((Profile) profile).onSave(dos);
			dos.flush();
			onLoad(new DataInputStreamEx(new ByteArrayInputStream(bytes.toByteArray())), 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Shows the demo notice in a dialog over the game. */
	@Override
	protected void onDemoDialog(final String caption, final String text, final String positive,
			final String negative, String extra) {
		// The dialog is built on the UI thread. Its buttons have null listeners, so they only
		// close it.
		Main.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.context)
						.setTitle(caption).setMessage(text).setPositiveButton(positive, null);
				if (negative != null) {
					builder.setNegativeButton(negative, null);
				}
				builder.show();
			}
		});
	}

	@Override
	protected void onActivate() {
		curProfile = this;
	}

	// ---- storage ----

	@Override
	protected void onSave(DataOutputStreamEx dos) throws IOException {
		// The field order here must match onLoad exactly. A new field goes at the same place in
		// both.
		dos.writeXInts(resources);
		dos.writeXInts(marketResources);
		dos.writeXInts(buildings);
		dos.writeBooleans(buildingsProduce);
		dos.writeXInts(timesBeen);
		dos.writeInt(currentTask);
		dos.writeBooleans(completed);
		dos.writeBooleans(hints);
		dos.writeInts(readStory);
		dos.writeBooleans(mach3_levels_passed);
		dos.writeXInts(minPazzleTime);
		dos.writeBoolean(bGameCompleted);
		dos.writeBoolean(isSaleAviable);
		dos.writeXInt(cheatAviable);
		dos.writeBoolean(isSoundOn);
		dos.writeBoolean(isMusicOn);
		dos.writeBoolean(isVibraOn);
		dos.writeBoolean(isHintsOn);
		dos.writeInt(lastAward);
		dos.writeInt(goToAchievmentScreen);
		dos.writeXInt(maxMatch3Monets);
		dos.writeXInt(maxMatch3Chain);
		dos.writeBoolean(match3NChainsInMSec);
		dos.writeBoolean(noHintsUsedInMatch3);
		dos.writeBoolean(noHintUsedInWords);
		dos.writeBoolean(noHintUsedInPuzzle);
		dos.writeBoolean(noHintUsedInHog);
		dos.writeBoolean(noHintUsedInBalance);
		dos.writeBoolean(hogSpeedCollect);
		dos.writeBoolean(hogAccurateCollect);
		dos.writeXInt(hogHintCollected);
	}

	@Override
	protected void onLoad(DataInputStreamEx dis, int version) throws IOException {
		dis.readXInts(resources);
		dis.readXInts(marketResources);
		dis.readXInts(buildings);
		dis.readBooleans(buildingsProduce);
		dis.readXInts(timesBeen);
		currentTask = dis.readInt();
		completed = dis.readBooleans();
		dis.readBooleans(hints);
		dis.readInts(readStory);
		dis.readBooleans(mach3_levels_passed);
		dis.readXInts(minPazzleTime);
		bGameCompleted = dis.readBoolean();
		isSaleAviable = dis.readBoolean();
		dis.readXInt(cheatAviable);
		isSoundOn = dis.readBoolean();
		isMusicOn = dis.readBoolean();
		isVibraOn = dis.readBoolean();
		isHintsOn = dis.readBoolean();
		lastAward = dis.readInt();
		goToAchievmentScreen = dis.readInt();
		dis.readXInt(maxMatch3Monets);
		dis.readXInt(maxMatch3Chain);
		match3NChainsInMSec = dis.readBoolean();
		noHintsUsedInMatch3 = dis.readBoolean();
		noHintUsedInWords = dis.readBoolean();
		noHintUsedInPuzzle = dis.readBoolean();
		noHintUsedInHog = dis.readBoolean();
		noHintUsedInBalance = dis.readBoolean();
		hogSpeedCollect = dis.readBoolean();
		hogAccurateCollect = dis.readBoolean();
		dis.readXInt(hogHintCollected);
		// Clears the cached level so MachGameStarter reads it again for the loaded state.
		currentGameProgressLevel.set(-2);
	}

	/**
	 * Reads this profile's record of the versions before the SDK: the same state in the old
	 * stream format (one-byte array sizes, XIntOld values), stored under the old main record's
	 * name followed by the profile name.
	 */
	public void profileLoadOldData() throws IOException {
		// Without an old record, nothing changes.
		DataInputStreamEx data = Utils.loadData(Utils.utfBytes2String(OLD_RMS_NAME, true) + getProfileName());
		if (data == null) {
			return;
		}
		DataInputStreamExOLD dis = new DataInputStreamExOLD(data);
		try {
			dis.readNewXInts(resources);
			dis.readNewXInts(marketResources);
			dis.readNewXInts(buildings);
			dis.readBooleans(buildingsProduce);
			dis.readNewXInts(timesBeen);
			currentTask = dis.readInt();
			completed = dis.readBooleans();
			dis.readBooleans(hints);
			dis.readInts(readStory);
			dis.readBooleans(mach3_levels_passed);
			dis.readNewXInts(minPazzleTime);
			// The old format has no isSaleAviable, cheatAviable or goToAchievmentScreen, so those
			// keep their current values.
			bGameCompleted = dis.readBoolean();
			isSoundOn = dis.readBoolean();
			isMusicOn = dis.readBoolean();
			isVibraOn = dis.readBoolean();
			isHintsOn = dis.readBoolean();
			lastAward = dis.readInt();
			dis.readNewXInt(maxMatch3Monets);
			dis.readNewXInt(maxMatch3Chain);
			match3NChainsInMSec = dis.readBoolean();
			noHintsUsedInMatch3 = dis.readBoolean();
			noHintUsedInWords = dis.readBoolean();
			noHintUsedInPuzzle = dis.readBoolean();
			noHintUsedInHog = dis.readBoolean();
			noHintUsedInBalance = dis.readBoolean();
			hogSpeedCollect = dis.readBoolean();
			hogAccurateCollect = dis.readBoolean();
			dis.readNewXInt(hogHintCollected);
			// The old score is added to the current score, not set over it.
			addScores(dis.readInt());
		} finally {
			// The stream is closed even if a read fails. Fields read before the failure keep their
			// new values.
			Utils.closeInputStream(dis);
		}
	}

	/**
	 * Hex text to bytes, each byte XORed with xor when doXor is set ("0aff" gives {10, -1}).
	 */
	public static byte[] hexToBytes(String hex, byte xor, boolean doXor) {
		// An odd-length string drops its last character. A non-hex pair throws
		// NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// "ff" parses as 255 and the cast gives -1.
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			if (doXor) {
				ret[i] ^= xor;
			}
		}
		return ret;
	}
}
