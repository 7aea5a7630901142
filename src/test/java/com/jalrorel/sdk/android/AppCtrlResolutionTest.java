package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.midlet.MidletAppConfig;

/**
 * The resolution settings as AppCtrl.onCreate reads them from the config (the asset "dnach",
 * replaced here by each test's lines after the start class) and applies them to the display:
 * MAXRESOLUTION, ELS (long screen), and the table SCRNNDXS with its prefixes SSRP and
 * orientations SSO. The display is 1080x1920 pixels (360x640 dp at xxhdpi) unless a test says so.
 */
@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ReplacedAssets.class)
public class AppCtrlResolutionTest {

	/**
	 * The factors are ratios of whole pixel sizes, so they are compared within this tolerance.
	 */
	private static final float D = 1e-4f;

	/**
	 * Either case of x separates width and height. A word such as "by" is malformed, as the last
	 * test shows.
	 */
	private static final String TABLE = "SCRNNDXS: 480x800, 720X1280";
	/**
	 * There are three prefixes for two entries: the third is taken by a display larger than every
	 * entry.
	 */
	private static final String PREFIXES = "SSRP: sd/,hd/,xhd/";
	/**
	 * There are two orientations for two entries, so past the table the last one given is kept. P
	 * gives portrait and S the sensor.
	 */
	private static final String ORIENTATIONS = "SSO: P,S";

	/** loadConfig keeps a setting whose key is absent, so each test starts from the defaults. */
	@Before
	@After
	public void resetSettings() {
		// The static settings outlive an activity, so every test and the next class start from
		// these values.
		ReplacedAssets.replaced.clear();
		MidletAppConfig.MAX_RESOLUTION_WIDTH = 0;
		MidletAppConfig.MAX_RESOLUTION_HEIGHT = 0;
		MidletAppConfig.ENABLED_LONG_SCREEN = false;
		MidletAppConfig.ENABLE_OPENGL = false;
		MidletAppConfig.SCREEN_SIZE_INDEXES = null;
		MidletAppConfig.SCREEN_SIZE_RES_PREFS = null;
		MidletAppConfig.SCREEN_SIZE_ORIENTATIONS = null;
		AndroidUtils.strGetResourceAsStreamPrefix = null;
		AndroidUtils.iForcedOrientation = -1;
	}

	/** Starts the activity on a config of the start class and the given lines. */
	private static Application start(String... lines) {
		final StringBuilder config = new StringBuilder("MCN: com.jalrorel.game.kingdom.Main\n");
		for (String line : lines) {
			config.append(line).append('\n');
		}
		// This replaces the shipped config, which onCreate reads from the asset.
		ReplacedAssets.replaced.put("dnach", config.toString().getBytes());
		return Robolectric.buildActivity(Application.class).create().get();
	}

	/** 1080x1920 scales by 800/1920 to 450x800; the 1.7 cap then widens the short side to 470. */
	@Test
	public void maxResolutionScalesDownAndCapsTheLongSide() {
		// 800 / 1.7 is about 470.6, so the short side ends at 470 rather than 450.
		start("MAXRESOLUTION: 480x800");

		assertEquals(470f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
		assertTrue("downscaling switches to OpenGL", MidletAppConfig.ENABLE_OPENGL);
	}

	@Test
	public void longScreenKeepsTheAspect() {
		// With the long screen on, the cap is skipped and both axes scale by the same 800/1920.
		start("ELS: true", "MAXRESOLUTION: 480x800");

		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
	}

	/** The factors are worked out on the short and the long side, then put on the screen axes. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-xxhdpi")
	public void landscapeSwapsTheAxes() {
		start("MAXRESOLUTION: 480x800");

		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(470f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
	}

	/** Nothing is scaled down, so OpenGL is left off; the cap still widens 1080 to 1920/1.7. */
	@Test
	public void aBoundAboveTheDisplayOnlyCapsTheLongSide() {
		start("MAXRESOLUTION: 1440x2560");

		// 1920 / 1.7 is about 1129.4, so the short side is taken to 1129 and its factor goes above
		// 1.
		assertEquals(1129f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		// An axis that is not scaled must be exactly 1.
		assertEquals(1f, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, 0f);
		assertFalse(MidletAppConfig.ENABLE_OPENGL);
	}

	/** The scaled size (470x800) is matched against the table: the first entry that holds it. */
	@Test
	public void theScaledSizePicksTheScreenSizeEntry() {
		final Application activity = start(TABLE, PREFIXES, ORIENTATIONS, "MAXRESOLUTION: 480x800");

		// 470x800 fits within 480x800, so the first prefix and the first orientation apply.
		assertEquals("sd/", AndroidUtils.strGetResourceAsStreamPrefix);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AndroidUtils.iForcedOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/** 1080x1920 fits no entry: it takes the entry after the table, or the last one given. */
	@Test
	public void aDisplayAboveTheTableTakesTheLastEntries() {
		start(TABLE, PREFIXES, ORIENTATIONS);

		assertEquals("xhd/", AndroidUtils.strGetResourceAsStreamPrefix);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AndroidUtils.iForcedOrientation);
	}

	/**
	 * A malformed table entry stops loadConfig: the settings read before it stay, the table and
	 * everything read after it keep their defaults, and the display is used unscaled.
	 */
	@Test
	public void aMalformedTableEntryLeavesTheLaterSettingsAtTheirDefaults() {
		// GL comes before the bad table, so it is read. The prefixes, orientations, ELS and the
		// bound come after it and are not.
		start("GL: true", "SCRNNDXS: 480x800, 720by1280", PREFIXES, ORIENTATIONS, "ELS: true", "MAXRESOLUTION: 480x800");

		assertTrue(MidletAppConfig.ENABLE_OPENGL);
		assertNull(MidletAppConfig.SCREEN_SIZE_INDEXES);
		assertNull(MidletAppConfig.SCREEN_SIZE_RES_PREFS);
		assertFalse(MidletAppConfig.ENABLED_LONG_SCREEN);
		assertEquals(0, MidletAppConfig.MAX_RESOLUTION_WIDTH);
		assertEquals(1f, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, 0f);
		assertNull(AndroidUtils.strGetResourceAsStreamPrefix);
		// The forced orientation stays at the -1 that resetSettings gave it.
		assertEquals(-1, AndroidUtils.iForcedOrientation);
	}
}
