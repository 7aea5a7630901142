/*
 * Sets up the game activity: a fullscreen GL surface with its renderer, the sound manager, a
 * screen-lock receiver and the popup menu. Its public static fields are shared state read by other
 * classes. LogoDialog waits on bStarted, PopupMenu builds its views from context, and bPaused and
 * bBlocked track the lifecycle and the screen lock.
 */
package com.jalrorel.game.kingdom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.WindowManager;

import com.buongiorno.wrapper.util.Utils;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.android.HCAppBase;

public class Main extends HCAppBase {

	public static final String LOCK_NAME_STATIC = "my.jalrorel";

	/**
	 * Assigned in onCreate and nulled in onDestroy, so static users may only touch it between
	 * those calls.
	 */
	public static Activity context = null;
	private GlRenderer renderer;
	public GLSurfaceView surface;

	public static SoundManager sounds = null;
	
	public static int lastGlow = -1;
	public static int picked = -1;
	public static boolean bStarted = false;
	/**
	 * These start true and are cleared only at the end of onCreate, after every component exists.
	 */
	public static boolean bPaused = true;
	public static boolean bBlocked = true;
	public static int lastPath = -1;
	public static boolean cheat = false;
	public static boolean bayWinGame = false;
	public static boolean backKey = false;

	@Override
	protected void onCreate(Bundle arg0) {
		// This must be set first, because SoundManager, GlRenderer and PopupMenu.init below all
		// run after it.
		context = getContext();
		Main.bStarted = false;
		context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		sounds = new SoundManager();
		surface = new AppSurface();
		renderer = new GlRenderer(context);

		surface.setRenderer(renderer);
		context.setContentView(surface);
		surface.requestFocus();
		
		initScreenStateReceiver();
		// The menu overlay is added after setContentView, so it sits above the GL surface.
		PopupMenu.init();
		bPaused = false;
		bBlocked = false;
	}
	
	// Tracks screen lock state: blocked on screen off, unblocked once the user unlocks
	private final void initScreenStateReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_USER_PRESENT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context paramContext, Intent paramIntent) {
				if (paramIntent != null) {
					if (Intent.ACTION_SCREEN_OFF.equals(paramIntent.getAction())) {
						Main.bBlocked = true;
					} else if (Intent.ACTION_USER_PRESENT.equals(paramIntent.getAction())) { 
						Main.bBlocked = false;
					}
				}
			}
		};
		context.registerReceiver(receiver, f);
	}
	
	/**
	 * Posts to the UI thread, so any thread may call this without touching views directly.
	 */
	public static void openMenu() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PopupMenu.open();
			}
		});
		
	}
	
	@Override
	public void onPause() {
		Main.bPaused = true;
		surface.onPause();
		SceneProcessor.onPause();
		SoundManager.pauseAll();
	}

	@Override
	public void onResume() {
		Main.bPaused = false;
		// Resuming also clears bBlocked, even if no ACTION_USER_PRESENT broadcast has arrived.
		Main.bBlocked = false;
		surface.onResume();
		surface.requestFocus();
		SceneProcessor.bWakeUp = true; 
	}

	@Override
	public void onDestroy() {
		clear();
		Utils.exit(0);
	}
	
	private final void clear() {
		surface = null;
		renderer = null;
		context = null;
	}
	
	@Override
	public void onStart() {
		// This is the flag LogoDialog and PopupMenu.menuPressed wait on before doing anything.
		bStarted = true;
	}
}
