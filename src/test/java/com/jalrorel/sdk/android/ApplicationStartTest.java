/*
 * Builds the launcher Application activity with Robolectric and follows its start. The start reads
 * the config and the start class, requests the manifest's dangerous permissions with code 99, and
 * then shows either the permission prompt or the terms dialog. Assets come through ReplacedAssets,
 * whose map each test clears or fills so a file can be swapped out or made missing. Application
 * keeps its progress in static fields, which freshProcess resets by reflection before each test.
 * Permission answers go back as the activity result the framework's request started, and dialogs
 * posted from the flow's thread are awaited by idling the main looper.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.buongiorno.wrapper.util.Utils;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.game.kingdom.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.midlet.MidletAppConfig;

/**
 * The launcher activity's start as Robolectric builds it: the config and the start class, the
 * permission request (code 99), the terms dialog and the mistakes each step checks for. A broken
 * asset is made here, by {@link ReplacedAssets}, not shipped.
 */
@RunWith(MidpTestRunner.class)
@Config(shadows = ReplacedAssets.class)
public class ApplicationStartTest {

	/**
	 * The permissions the manifest marks dangerous, in the order the request lists them; grantAll
	 * answers every one of them.
	 */
	private static final String[] DANGEROUS = { "android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS",
			"android.permission.RECEIVE_SMS" };

	/** The extras of the framework's permission result (PackageManager, hidden). */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	private ActivityController<Application> controller;
	private Application activity;

	/** The process-wide state a fresh process starts with. */
	@Before
	public void freshProcess() throws Exception {
		// Clearing the map brings back the shipped assets unless a test replaces one.
		ReplacedAssets.replaced.clear();
		// flag, NeedA and p are private statics of Application that last from one activity to the
		// next, so each is set back to the value a fresh process starts with.
		setStatic("flag", true);
		setStatic("NeedA", true);
		setStatic("p", 3);
		Application.termsFlag = true;
		((Map<?, ?>) getStatic("strings")).clear();
		AndroidUtils.startClass = null;
		AndroidUtils.hcApp = null;
		Utils.exitCode = null;
	}

	@After
	public void keepAssets() {
		ReplacedAssets.replaced.clear();
	}

	private static void setStatic(String name, Object value) throws Exception {
		// getDeclaredField looks only at Application itself and not at its superclasses, and
		// setAccessible opens the private field.
		final Field f = Application.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object getStatic(String name) throws Exception {
		final Field f = Application.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private Application create() {
		controller = Robolectric.buildActivity(Application.class).create();
		// The controller and activity are kept in fields so the answer helpers act on the activity
		// built last.
		return activity = controller.get();
	}

	/**
	 * Answers the pending permission request as the host does, through the activity result that
	 * the framework's request started: the first permissions, one result each.
	 */
	private void answer(int... results) {
		// getNextStartedActivityForResult takes the pending request off the queue, so each call to
		// answer uses one request.
		final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		final String[] permissions = new String[results.length];
		// Only the first results.length permissions are named, so answer(0) grants just the first
		// and leaves the rest unanswered, which is a partial grant.
		System.arraycopy(shadowOf(activity).getLastRequestedPermission().requestedPermissions, 0, permissions, 0, results.length);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
	}

	private void grantAll() {
		// A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission is
		// granted.
		answer(new int[DANGEROUS.length]);
	}

	/** The dialog the flow posts from its own thread, once the main looper has run it. */
	private static AlertDialog awaitDialog() {
		// Waits up to 3 s, idling the main looper and yielding so the flow's thread can post its
		// dialog; returns null if no dialog came.
		final long end = System.currentTimeMillis() + 3000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static byte[] records(String... records) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (String r : records) {
			// Each record is written in DataOutputStream's UTF form: a two-byte length, then
			// modified UTF-8 bytes.
			out.writeUTF(r);
		}
		return bytes.toByteArray();
	}

	@Test
	public void theConfigNamesTheStartClassWhichRunsInHCAppBaseMode() {
		create();

		// The shipped config holds only MCN, so getDnach is exactly that one entry.
		assertEquals(Collections.singletonMap("MCN", "com.jalrorel.game.kingdom.Main"), AndroidUtils.hcApp.getDnach());
		assertEquals(Main.class, AndroidUtils.startClass);
		assertTrue(AndroidUtils.hcApp instanceof Main);
		// Main is the HC app instance, so the MIDP layer mode stays off.
		assertFalse(AndroidUtils.bMIDPLayerMode);
		assertNotNull(AndroidUtils.midlet);
		assertSame("the SDK's midlet is registered", AndroidUtils.midlet, HCLib.getMidlet());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aConfigWithoutMCNFinishesTheActivityWithoutAStartClass() {
		// A config with no MCN line leaves M_C_N null, and the activity finishes without starting
		// a game.
		ReplacedAssets.replaced.put("dnach", "FS: true\n".getBytes());

		create();

		assertNull(MidletAppConfig.M_C_N);
		assertNull(AndroidUtils.startClass);
		assertNull(AndroidUtils.hcApp);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMissingConfigFinishesTheActivity() {
		// A null entry makes the config asset missing.
		ReplacedAssets.replaced.put("dnach", null);

		create();

		assertNull(AndroidUtils.hcApp);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theDangerousPermissionsOfTheManifestAreRequested() {
		create();

		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(99, request.requestCode);
		assertEquals(java.util.Arrays.asList(DANGEROUS), java.util.Arrays.asList(request.requestedPermissions));
		// getNeedWhile stays true while the start waits for the permission answers.
		assertTrue(activity.getNeedWhile());
	}

	@Test
	public void allGrantedShowsTheTermsDialog() {
		create();
		grantAll();

		final AlertDialog dialog = awaitDialog();
		assertEquals("Please read and accept the terms of use before you play.", shadowOf(dialog).getMessage());
		// Accept is on the negative button and Terms of use on the positive one; the tests below
		// click the buttons by these slots.
		assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Terms of use", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(dialog.isShowing());
		assertTrue(activity.getNeedWhile());
	}

	@Test
	public void acceptingRecordsTheTermsAndEndsTheWait() {
		create();
		grantAll();

		awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Accepting writes terms_of_use_read to the s4ePrivacyGDPR preferences, which lets a later
		// start skip the dialog, and it ends the wait.
		assertTrue(activity.getSharedPreferences("s4ePrivacyGDPR", 0).getBoolean("terms_of_use_read", false));
		assertFalse(activity.getNeedWhile());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theTermsButtonOpensTheTermsPageAndKeepsTheDialog() {
		create();
		grantAll();

		final AlertDialog dialog = awaitDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		final Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The terms page is a bundled asset opened with ACTION_VIEW, and the dialog stays up so
		// the player still has to accept.
		assertEquals("file:///android_asset/terms.html", page.getDataString());
		assertTrue(dialog.isShowing());
		assertTrue(activity.getNeedWhile());
	}

	@Test
	public void aSecondStartShowsNoTermsDialog() {
		// The terms flag is stored before the permissions are answered, so the flow already finds
		// the terms read.
		create().getSharedPreferences("s4ePrivacyGDPR", 0).edit().putBoolean("terms_of_use_read", true).commit();
		grantAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.getNeedWhile());
	}

	@Test
	public void aMissingTermsFileShowsNoDialog() {
		// With no terms file there is nothing to show, so the flow ends its wait without a dialog.
		ReplacedAssets.replaced.put("terms_cfg.dat", null);
		create();
		grantAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.getNeedWhile());
	}

	@Test
	public void aRecordWithoutAColonEndsReadingAndKeepsTheRecordsBeforeIt() throws IOException {
		// Records take the form name_language: text. The second has no colon, so reading stops
		// there, ok_en after it is never stored, and its lookup gives an empty string.
		ReplacedAssets.replaced.put("terms_cfg.dat", records("body_en: Read me", "no colon", "ok_en: Yes"));
		create();
		grantAll();

		assertEquals("Read me", shadowOf(awaitDialog()).getMessage());
		assertEquals("Read me", Application.getStringByParam("body"));
		assertEquals("", Application.getStringByParam("ok"));
	}

	@Test
	public void aDenialShowsThePermissionPromptWhoseOkExits() {
		create();
		// Denies the second permission, since -1 is PERMISSION_DENIED.
		answer(0, -1, 0);

		final AlertDialog dialog = awaitDialog();
		assertEquals("Please allow all requested permissions otherwise the game will not work properly.",
				shadowOf(dialog).getMessage());
		assertTrue(activity.getNeedWhile());
		// Nothing exits until the prompt's button is pressed.
		assertNull(Utils.exitCode);

		// The prompt's positive button exits with code 0 and finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Integer.valueOf(0), Utils.exitCode);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aStartAfterADenialThatGrantsAllShowsTheTerms() {
		create();
		answer(0, -1, 0);
		awaitDialog();
		// reset clears the remembered dialog, so awaitDialog waits for the new one instead of
		// returning the old prompt.
		ShadowAlertDialog.reset();

		// A new activity in the same process: the statics left by the denial must not stop the
		// terms from showing.
		create();
		grantAll();

		assertEquals("Please read and accept the terms of use before you play.",
				shadowOf(awaitDialog()).getMessage());
	}

	@Test
	public void partialGrantsAreRequestedAgainThreeTimesThenTheAppExits() {
		create();
		// Each answer(0) grants only the first permission; three times over, the flow must make a
		// new request object and not exit.
		for (int retry = 0; retry < 3; retry++) {
			final ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
			answer(0);
			assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
			assertNull(Utils.exitCode);
		}

		// The fourth partial answer ends the retries: exit code 0, the activity finishes, and no
		// dialog is shown.
		answer(0);

		assertEquals(Integer.valueOf(0), Utils.exitCode);
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
