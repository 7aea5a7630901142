/*
 * Checks purchases end to end. A provider is registered, answers and reports go into
 * MonetizationManager's pending queue, and flushPending hands them to the active RecordingProfile,
 * which keeps a per-product count that rises on purchase and falls on refund. start makes a fresh
 * profile and sets static HCLib flags by reflection. stop restores those flags and unregisters the
 * provider, since the manager's tables outlive a single test.
 */
package com.jalrorel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import javax.microedition.MidpTestRunner;

/**
 * Purchases through MonetizationManager: a store answer travels through the pending queue to the
 * active profile, which keeps the purchase count.
 */
@RunWith(MidpTestRunner.class)
public class MonetizationManagerTest {

	/** A profile that records the purchase states it is told of. */
	public static class RecordingProfile extends YourCraftProfile {
		/**
		 * Each entry is "product:state", so a test can compare the whole history as one string.
		 */
		final List<String> states = new ArrayList<String>();

		@Override protected void onActivate() {}
		@Override protected void onDemoDialog(String caption, String text, String positive, String negative, String extra) {}
		@Override protected void onLoad(DataInputStreamEx dis, int version) throws IOException {}
		@Override protected void onSave(DataOutputStreamEx dos) throws IOException {}
		/**
		 * Every product is accepted, so only the reported states decide the counts.
		 */
		@Override protected boolean canApplyProduct(int p) { return true; }
		@Override protected void onPurchaseStateChanged(int prod, int state, int originPid) { states.add(prod + ":" + state); }
		@Override protected void onEarnStateChanged(int prod, int state, int originPid, int qty) {}
		@Override protected void onProfileSynchronization(YourCraftProfile profile) {}
		@Override protected void onReceiveBonuses(Hashtable data) {}
	}

	private boolean wasInit;
	private boolean wasReady;
	/** The provider a test registers; the manager's tables are process-wide. */
	private final GooglePlayPurchaser provider = new GooglePlayPurchaser();

	@Before
	public void start() throws Exception {
		GameProfileStart.start(Robolectric.buildActivity(Activity.class).setup().get(), 43, 1, RecordingProfile.class);
		// A nanoTime-based name keeps each test's profile apart from those made before it.
		ProfileManager.newProfile("P" + System.nanoTime());
		Strings.setProperty("AMPRDCTS", "sku.gold,sku.gems");
		// no result toasts: javax.microedition (AndroidUtils) is outside Robolectric's sandbox
		Strings.setProperty(MonetizationProvider.errorsKey, "0");
		Strings.setProperty(MonetizationProvider.successKey, "0");
		// the SDK counts as started and ready, as after HCLib.init and HCLib.ready
		wasInit = setHCLibFlag("initialized", true);
		wasReady = setHCLibFlag("readyCalled", true);
	}

	@After
	public void stop() throws Exception {
		setHCLibFlag("initialized", wasInit);
		setHCLibFlag("readyCalled", wasReady);
		MonetizationManager.unregisterProvider(provider);
	}

	/**
	 * Returns the flag's old value so stop can put it back as it was found.
	 */
	private static boolean setHCLibFlag(String name, boolean value) throws Exception {
		final Field f = HCLib.class.getDeclaredField(name);
		f.setAccessible(true);
		final boolean old = f.getBoolean(null);
		f.setBoolean(null, value);
		return old;
	}

	@Test
	public void purchaseAnsweredUnpaidReachesProfileAsNotBought() {
		MonetizationManager.registerProvider(MonetizationManager.MONETIZATION_TYPE_ANDROID_MARKET, provider);
		final RecordingProfile profile = (RecordingProfile) ProfileManager.getActiveProfile();

		assertTrue(profile.purchaseProduct(1));
		// The purchase stays queued until flushPending delivers it to the profile.
		MonetizationManager.flushPending();

		// The single recorded state is FAILED for product 1, and its count stays 0.
		assertEquals("[1:" + MonetizationManager.MONETIZATION_STATE_FAILED + "]", profile.states.toString());
		assertEquals(0, profile.getProductPurchasesQty(1));
	}

	@Test
	public void purchaseCountRisesOnPurchaseFallsOnRefundNeverBelowZero() {
		final int store = MonetizationManager.MONETIZATION_TYPE_ANDROID_MARKET;
		MonetizationManager.registerProvider(store, provider);
		final RecordingProfile profile = (RecordingProfile) ProfileManager.getActiveProfile();

		MonetizationManager.reportEarnResult(MonetizationManager.MONETIZATION_STATE_PURCHASED, 0, -1, -1, store, -1);
		MonetizationManager.reportEarnResult(MonetizationManager.MONETIZATION_STATE_PURCHASED, 0, -1, -1, store, -1);
		MonetizationManager.flushPending();
		assertEquals(2, profile.getProductPurchasesQty(0));
		// the count is kept masked among the profile's properties
		assertEquals("" + (2 ^ 0xf75aca7b), profile.getPermanentProperty("0"));

		for (int i = 0; i < 3; i++) {
			MonetizationManager.reportEarnResult(MonetizationManager.MONETIZATION_STATE_REFUNDED, 0, -1, -1, store, -1);
		}
		MonetizationManager.flushPending();
		assertEquals(0, profile.getProductPurchasesQty(0));
		// After two purchases the three refunds bring the count to 1, then 0, then hold it at 0.
		// All five reports still reach the profile, so five states are recorded.
		assertEquals(5, profile.states.size());
	}

	@Test
	public void localCreditsNeedLoginAndNeverGoNegative() {
		final RecordingProfile profile = (RecordingProfile) ProfileManager.getActiveProfile();
		// Without a login neither call changes the credits: adding 10 returns 0, removing 50 also
		// returns 0 rather than going negative, and the account entry reads "0".
		assertEquals(0, profile.addLocalCredits(10));
		assertEquals(0, profile.addLocalCredits(-50));
		assertEquals("0", profile.getExtraData("account"));
	}
}
