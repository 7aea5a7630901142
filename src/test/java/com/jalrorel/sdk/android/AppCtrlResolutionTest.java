package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The resolution settings as AppCtrl.onCreate applies them to the display. The shipped config
 * names only the start class, so each test sets what loadConfig takes from MAXRESOLUTION
 * ("480x800"), SCRNNDXS ("480x800,720x1280"), SSRP and SSO; loadConfig keeps a setting whose
 * key is absent. The display is 1080x1920 pixels (360x640 dp at xxhdpi) unless a test says so.
 */
@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppCtrlResolutionTest {

	private static final float D = 1e-4f;

	@Before
	@After
	public void resetSettings() {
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

	private static Application start() {
		return Robolectric.buildActivity(Application.class).create().get();
	}

	private static void maxResolution480x800() {
		MidletAppConfig.MAX_RESOLUTION_WIDTH = 480;
		MidletAppConfig.MAX_RESOLUTION_HEIGHT = 800;
	}

	/** 1080x1920 scales by 800/1920 to 450x800; the 1.7 cap then widens the short side to 470. */
	@Test
	public void maxResolutionScalesDownAndCapsTheLongSide() {
		maxResolution480x800();

		start();

		assertEquals(470f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
		assertTrue("downscaling switches to OpenGL", MidletAppConfig.ENABLE_OPENGL);
	}

	@Test
	public void longScreenKeepsTheAspect() {
		maxResolution480x800();
		MidletAppConfig.ENABLED_LONG_SCREEN = true;

		start();

		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
	}

	/** The factors are worked out on the short and the long side, then put on the screen axes. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-xxhdpi")
	public void landscapeSwapsTheAxes() {
		maxResolution480x800();

		start();

		assertEquals(800f / 1920, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(470f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, D);
	}

	/** Nothing is scaled down, so OpenGL is left off; the cap still widens 1080 to 1920/1.7. */
	@Test
	public void aBoundAboveTheDisplayOnlyCapsTheLongSide() {
		MidletAppConfig.MAX_RESOLUTION_WIDTH = 1440;
		MidletAppConfig.MAX_RESOLUTION_HEIGHT = 2560;

		start();

		assertEquals(1129f / 1080, MidletAppConfig.RESOLUTION_SCALE_FACTOR_X, D);
		assertEquals(1f, MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y, 0f);
		assertFalse(MidletAppConfig.ENABLE_OPENGL);
	}

	/** The scaled size (470x800) is matched against the table: the first entry that holds it. */
	@Test
	public void theScaledSizePicksTheScreenSizeEntry() {
		maxResolution480x800();
		MidletAppConfig.SCREEN_SIZE_INDEXES = new int[][] { { 480, 800 }, { 720, 1280 } };
		MidletAppConfig.SCREEN_SIZE_RES_PREFS = new String[] { "sd/", "hd/", "xhd/" };
		MidletAppConfig.SCREEN_SIZE_ORIENTATIONS = new int[] { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_SENSOR };

		Application activity = start();

		assertEquals("sd/", AndroidUtils.strGetResourceAsStreamPrefix);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AndroidUtils.iForcedOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/** 1080x1920 fits no entry: it takes the entry after the table, or the last one given. */
	@Test
	public void aDisplayAboveTheTableTakesTheLastEntries() {
		MidletAppConfig.SCREEN_SIZE_INDEXES = new int[][] { { 480, 800 }, { 720, 1280 } };
		MidletAppConfig.SCREEN_SIZE_RES_PREFS = new String[] { "sd/", "hd/", "xhd/" };
		MidletAppConfig.SCREEN_SIZE_ORIENTATIONS = new int[] { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_SENSOR };

		start();

		assertEquals("xhd/", AndroidUtils.strGetResourceAsStreamPrefix);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AndroidUtils.iForcedOrientation);
	}
}
