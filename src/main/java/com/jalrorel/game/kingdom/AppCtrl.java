/*
 * Drives the game's Android activity through static state shared across the app. The host activity
 * forwards its callbacks here. onCreate sets up the window, the GL surface and a hidden overlay
 * layout, takes a wake lock, registers a screen-state receiver, and starts purchase, analytics and
 * app initialization. onStart runs the loaders once, guarded by started. onResume and onPause pair
 * wake lock handling with the GL view and sync manager. onDestroy stops helpers, clears the static
 * references and ends the process. The constructor must run before any static helper here, since
 * they read activity.
 */
package com.jalrorel.game.kingdom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalrorel.game.kingdom.sync.SyncManager;
import com.jalrorel.game.kingdom.platform.DebugHelper;
import com.jalrorel.game.kingdom.platform.Initializer;
import com.jalrorel.game.kingdom.platform.PlatformSetup;
import com.jalrorel.game.kingdom.lifecycle.LifecycleHelper;

import java.io.InputStream;
import java.util.List;

public class AppCtrl
{
	public static Activity activity;
	public static AppCtrl instance;
	public static int state = -1;
	public static boolean started = false;
	/**
	 * paused and loading start true and are cleared only at the end of onCreate; after that,
	 * onPause and onResume toggle paused.
	 */
	public static boolean paused = true;
	public static boolean loading = true;
	public static int pendingCount = -1;
	public static boolean ready = false;
	public static boolean enabled = false;
	public static boolean debug = false;
	/**
	 * Null until onCreate assigns it from ByteCodec.create().
	 */
	protected static ByteCodec config = null;
	public static LifecycleHelper sessionHelper;
	/**
	 * Created in onCreate as a non-reference-counted lock, so one release undoes several acquires;
	 * onResume and onPause use it without a null check, so onCreate must run first.
	 */
	public static PowerManager.WakeLock wakeLock;
	private GLSurfaceView glView;
	private GameRenderer renderer;
	/**
	 * Assigned in onCreate and cleared in onDestroy; other code reads it through the synchronized
	 * getter.
	 */
	private static LinearLayout overlayLayout;
	/**
	 * Byte table handed to ByteCodec.decode in onCreate, whose result goes to
	 * LicenseValidator.verify.
	 */
	private static byte[] keyBytes = new byte[] {	0,
													0x1B,
													0x63,
													0x6F,
													0x6D,
													0x2E,
													0x61,
													0x6E,
													0x64,
													0x72,
													0x6F,
													0x69,
													0x64,
													0x2E,
													0x76,
													0x65,
													0x6E,
													0x64,
													0x69,
													0x6E,
													0x67,
													0x2E,
													0x42,
													0x49,
													0x4C,
													0x4C,
													0x49,
													0x4E,
													0x47};
	
	/**
	 * Any non-null argument is tested with GameRenderer.matches; if that throws, Object identity
	 * decides, and null gives false either way.
	 */
	@Override
	public boolean equals (final Object pObject) {

		try {
			return (pObject != null) && GameRenderer.matches(pObject);
		} catch (Exception e) {
			return super.equals(pObject);
		}
	}
	
	/**
	 * Returns null instead of throwing when GameAssets.open fails, so callers must check for null.
	 */
	public static final InputStream openAsset(final String pResName) {
		
		InputStream is = null;
		try {
			is = GameAssets.open(pResName);
		} catch (Exception e) {}
		return is;
	}

	/**
	 * Drops one leading slash so the name is relative to the assets root, e.g. "/snd/a.ogg"
	 * becomes "snd/a.ogg"; returns null if openFd throws. An empty name throws from charAt, and
	 * activity must be set.
	 */
	public static AssetFileDescriptor openAssetFd(String pResId) {
		
		AssetFileDescriptor result = null;
		if (pResId.charAt(0) == '/') pResId = pResId.substring(1);
		String[] prefixes = new String[] {	pResId };
		for (int i = 0; i < prefixes.length; ++i) {
			try {
				result = activity.getAssets().openFd(pResId);
				if (result != null) break;
			} catch (Exception e) {}
		}
		return result;
	}
	
	
	/**
	 * Publishes this controller and its activity in static fields; a null activity is rejected
	 * before anything is stored.
	 */
	public AppCtrl(final Activity pActivity)
	{
		if (pActivity == null) throw new RuntimeException("activity == null, sex impossible!");
		instance = this;
		activity = pActivity;
	}

	
	public static void runOnUi() {
		
		// Posts a StartupTask to the activity's UI thread; activity must already be set.
		activity.runOnUiThread(new StartupTask());
	}
	
	public static final synchronized LinearLayout getOverlayLayout() {
		
		return overlayLayout;
	}
	
	public void onStart() 
	{
		// Later calls do nothing because started stays true, but onCreate resets it, so a newly
		// created activity runs this sequence again.
		if (started == false) {
			
			StartupLoader loader = new StartupLoader();
			loader.start();
			Initializer.init();
			com.jalrorel.game.kingdom.resources.loader.ResourceLoader.load();
			started = true;
		}
	}
	
	public void onStop() {}
	/**
	 * Re-acquires the wake lock released in onPause; SyncManager is only flagged as resumed, not
	 * called.
	 */
	public void onResume()
	{
		wakeLock.acquire();
		paused = false;
		glView.onResume();
		SyncManager.resumed = true;
	}
	
	/**
	 * Releases the wake lock last, after rendering, sync and the lifecycle helper have paused.
	 */
	public void onPause()
	{
		paused = true;
		glView.onPause();
		SyncManager.pause();
		LifecycleHelper.release();
		wakeLock.release();
	}
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
    
	public void onCreate() {
		
		started = false;
		// Window features must be requested before setContentView below, or Android rejects them.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		activity.getWindow().setFlags(	WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		config = ByteCodec.create();
		
		// the build must declare the expected vendor
		ManifestReader reader = new ManifestReader();
		String vendor = reader.get("MIDlet-Vendor");
		// A different vendor aborts creation with an exception; if get returns null, equals throws
		// as well.
		if (!vendor.equals("SampleVendor")) throw new RuntimeException();
		PlatformSetup.init();
		// Debug support is turned on only after PlatformSetup.init, and only when it reports a
		// debug setup.
		if (PlatformSetup.isDebug())
			DebugHelper.enable();
		GameInit.setup();
		
		sessionHelper = new LifecycleHelper();
		glView = new GameSurfaceView();
		renderer = new GameRenderer(activity);
		glView.setRenderer(renderer);
		activity.setContentView(glView);
		// The overlay is added on top of the GL content view, fills the parent, and stays hidden
		// until shown elsewhere.
		overlayLayout = new LinearLayout(activity);
		overlayLayout.setVisibility(View.GONE);
		activity.addContentView(overlayLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		
		// Joins six GameAssets parts with "|" between them, giving five separators.
		SignatureHolder.key = new String(GameAssets.signaturePart1) + "|"
		+ new String(GameAssets.signaturePart2) + "|"
		+ new String(GameAssets.signaturePart3) + "|"
		+ new String(GameAssets.signaturePart4) + "|"
		+ new String(GameAssets.signaturePart5) + "|"
		+ new String(GameAssets.signaturePart6);
		
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness and ACQUIRE_CAUSES_WAKEUP turns it
		// on when acquired. Because the lock is not reference counted, the extra acquire in
		// onResume is undone by the single release in onPause.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// ScreenStateReceiver is given this controller and gets the screen-off and user-present
		// broadcasts.
		BroadcastReceiver mReceiver = new ScreenStateReceiver(this);
		activity.registerReceiver(mReceiver, filter);
		
		// A failed decode or verification is swallowed, so PurchaseManager.refresh simply does not
		// run.
		try {
			String key = ByteCodec.decode(keyBytes, true);
			if (LicenseValidator.verify(key)) PurchaseManager.refresh();	
		} catch (Exception e) {}
		
		checkReceivers();
		
		analyticsTracker = GoogleAnalyticsTracker.a();
		// The tracker is started with the decoded ID and the activity; onDestroy later calls d()
		// on it.
		String ga = ByteCodec.decode(new byte[]{0, 13, 85, 65, 45, 50, 53, 48, 51, 52, 50, 53, 50, 45, 49}, true);
		analyticsTracker.a(ga, activity);
		
		AppInitializer.start();

		paused = false;
		loading = false;
	}
	public void onDestroy() {
		
		// Helper stop, Amazon unregistering and tracker shutdown each swallow their own
		// exceptions, so the rest of the teardown still runs.
		try {
		if (PlatformSetup.helper != null) PlatformSetup.helper.stop();
		} catch (Exception e) {}
		PurchaseManager.release();
		try {
			AmazonBridge.unregister();
		} catch (Exception e) {}
		if (analyticsTracker != null) {
			try { analyticsTracker.d(); } catch (Exception e) {}
		}
		glView = null;
		renderer = null;
		activity = null;
		instance = null;
		overlayLayout = null;
		// Static references are cleared, and then the whole process exits, so nothing carries over
		// to a later activity instance.
		System.exit(0);
	}

	/** Registers the Amazon bridge when this package handles Amazon purchase notifications */
	private static void checkReceivers() {

		try {
			boolean found = false;
			String ownPackageName = activity.getPackageName();
			Intent intent = new Intent("com.amazon.inapp.purchasing.NOTIFY");
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, 0);
			// found becomes true if any receiver for the notify action belongs to this package; an
			// exception skips registration.
			for (ResolveInfo ri : list) {
				found |= ri.activityInfo.packageName.equals(ownPackageName);
			}
			if (found) AmazonBridge.register();
		} catch (Exception e) {}
	}
	
	/** Google Analytics tracker */
	private static GoogleAnalyticsTracker analyticsTracker = null;
	/** Cached install state: 0 unknown, 1 already installed, 2 first start */
	private byte firstStartState = 0;
	/** Preference key marking that the install was tracked */
	private String installPrefKey = "GA_INST";

  /** Function checks whether it is first application start since the installation
	 * and send tracking request to Google Analytics
	 */
	protected final void trackFirstStart() {
		// installed turns false only for state 2, or for state 0 when preferences are unavailable.
		// Example: with no GA_INST flag stored, the state becomes 2. One AppFirstStart event is
		// sent and the flag is written. Then the tracker dispatches and the calling thread sleeps
		// one second. State 1 only dispatches.
		boolean installed = true;
		GoogleAnalyticsTracker tracker = analyticsTracker;
		try {
			if (tracker != null) {
				if (firstStartState > 0) {
					if (firstStartState != 1) {
						installed = false;
					}
				} else {
					// If preferences are null the state stays 0, which counts as not installed, so
					// the event is still sent but nothing is stored.
					SharedPreferences prefs = activity.getPreferences(0);
					if (prefs != null) {
						if (prefs.getBoolean(installPrefKey, false)) {
							firstStartState = 1;
						} else {
							firstStartState = 2;
						}
					}
					if (firstStartState != 1) {
						installed = false;
					}
				}
				if (!installed) {
					String category = AppCtrl.class.getPackage().getName();
					// Category falls back to "unknown" for an empty package name; the label stays
					// null if the version lookup fails.
					if (category == null || category.length() <= 0) {
						category = "unknown";
					}
					String label = null;
					try {
						label = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					} catch (Exception e) {}
					analyticsTracker.a("AppFirstStart", category, label, 0);
					SharedPreferences prefs = activity.getPreferences(0);
					if (prefs != null) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean(installPrefKey, true);
						ed.commit();
						// Resetting the cache to 0 makes the next call reread preferences, find
						// the flag and settle on 1.
						firstStartState = 0;
					}
					// give the dispatch a moment to be sent
					analyticsTracker.b();
					SystemClock.sleep(1000L);
				} else {
					analyticsTracker.b();
				}
			}
		} catch (Exception e) {}
	}
}
