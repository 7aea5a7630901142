package com.jalrorel.game.kingdom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrorel.sdk.android.Application;
import com.jalrorel.stubs.GLStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.AndroidUtils;

/**
 * Starts the program as Android would, with Robolectric as the host, and prints each step:
 *
 * <pre>
 * mvn -B -q test -Dtest=StartProgram -Dgrant=true
 * </pre>
 *
 * It does the host's part only: it builds the launcher activity through create, start and
 * resume, answers the permission request (grant=true grants it, grant=false denies it), and then
 * does the GL thread's part, which Robolectric does not run, with the GL stand-in: the surface is
 * created and sized, and frames are drawn one by one. The program's own start ends in HCLib.init,
 * where the SDK's strings resource has no name; the run prints that and stops there.
 */
@RunWith(MidpTestRunner.class)
@Config(shadows = StartProgram.DeviceClock.class)
public class StartProgram {

	/**
	 * SystemClock.sleep waits as on a device; Robolectric's only moves its clock on. The logo
	 * dialog's worker and the UI thread hand over through such sleeps.
	 */
	@Implements(SystemClock.class)
	public static class DeviceClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				// A real wait lets the other thread run meanwhile; the shadow clock then moves on
				// by the same amount.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ShadowPausedSystemClock.sleep(millis);
		}
	}

	/**
	 * The most frames drawn if the start does not stop sooner.
	 */
	private static final int MAX_FRAMES = 30;

	/** The extras of the framework's permission result (PackageManager, hidden). */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	/** A display's frame time (60 Hz), between two frames of the GL thread. */
	private static final long FRAME_MILLIS = 16;

	@Test
	public void start() {
		// Defaults to granting.
		final boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
		final Looper main = Looper.getMainLooper();

		final ActivityController<Application> controller = Robolectric.buildActivity(Application.class).create();
		final Application activity = controller.get();
		print("create: config read " + AndroidUtils.hcApp.getDnach());
		print("create: start class " + AndroidUtils.startClass.getName() + " (MIDP mode " + AndroidUtils.bMIDPLayerMode + ")");
		controller.start().resume();
		print("start, resume: started " + Main.bStarted + ", paused " + Main.bPaused);

		// the permission request started the framework's request activity; its result comes back
		// through the activity, as on a device
		final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request != null) {
			final String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
			if (grant) {
				shadowOf(activity.getApplication()).grantPermissions(permissions);
			} else {
				shadowOf(activity.getApplication()).denyPermissions(permissions);
			}
			final int[] results = new int[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				// Read back after granting or denying, so the results match the choice.
				results[i] = activity.checkSelfPermission(permissions[i]);
			}
			print("permissions " + Arrays.toString(permissions) + (grant ? " granted" : " denied"));
			// The extras copy the framework's reply, so the activity handles it as it would on a
			// device.
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
					new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
		}
		// Waits up to 2 s of wall time for a dialog, running the main looper's tasks meanwhile.
		final Dialog dialog = awaitDialog(main);
		if (dialog instanceof AlertDialog) {
			print("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
		} else {
			print("dialog: none");
		}
		if (!grant) {
			print("the permission was denied: the program waits for its dialog's OK, which exits");
			// After a denial no GL work is done.
			return;
		}

		final GLStub gl = GLStub.create();
		// the renderer the program set on its surface, which a device's GL thread would call
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(((Main) AndroidUtils.hcApp).surface, "mRenderer");
		print("GL thread: renderer " + renderer.getClass().getName());
		// Called in a GL thread's order: created, then changed, then frames.
		renderer.onSurfaceCreated(gl.gl, null);
		print("surface created: " + gl.calls.size() + " GL calls");
		// An 800x480 surface, that is, landscape.
		renderer.onSurfaceChanged(gl.gl, 800, 480);
		print("surface changed: 800x480");
		for (int frame = 1; frame <= MAX_FRAMES; frame++) {
			final int before = gl.calls.size();
			// Kept so that a dialog shown during this frame can be reported.
			final Dialog shown = ShadowDialog.getLatestDialog();
			try {
				renderer.onDrawFrame(gl.gl);
			} catch (RuntimeException e) {
				print("frame " + frame + ": HCLib.init stopped: " + e);
				for (StackTraceElement el : e.getStackTrace()) {
					print("    at " + el);
					// The trace is printed only down to the renderer's frame.
					if (el.getClassName().equals(GlRenderer.class.getName())) {
						break;
					}
				}
				print("the program's start ends here: the SDK's strings resource is blank");
				return;
			}
			// Runs the UI tasks the frame posted, waits one frame time so worker threads can move
			// on, then runs what they posted.
			shadowOf(main).idle();
			pause(FRAME_MILLIS);
			shadowOf(main).idle();
			final Dialog now = ShadowDialog.getLatestDialog();
			final List<String> calls = new ArrayList<String>();
			// Only the GL calls made during this frame.
			for (GLStub.Call c : gl.calls.subList(before, gl.calls.size())) {
				calls.add(c.name);
			}
			print("frame " + frame + ": GL " + calls + (now != shown && now != null ? ", showed " + now.getClass().getSimpleName() : "")
					+ logo(now));
		}
	}

	/** What the logo dialog's image shows now, if it is up. */
	private static String logo(Dialog dialog) {
		// Only a LogoDialog that is still showing is described.
		if (!(dialog instanceof LogoDialog) || !dialog.isShowing()) {
			return "";
		}
		final ImageView image = find(dialog.getWindow().getDecorView());
		final Drawable d = image == null ? null : image.getDrawable();
		return d == null ? ", logo dialog: no image yet" : ", logo dialog: " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight()
				+ " image" + (image.getVisibility() == View.VISIBLE ? "" : " (hidden)");
	}

	/**
	 * Depth-first search that returns the first ImageView it reaches.
	 */
	private static ImageView find(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final ImageView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Dialog awaitDialog(Looper main) {
		final long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			shadowOf(main).idle();
			if (ShadowDialog.getLatestDialog() != null) {
				return ShadowDialog.getLatestDialog();
			}
			// Lets other threads run between polls.
			Thread.yield();
		}
		return null;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void print(String s) {
		System.out.println("[start] " + s);
	}
}
