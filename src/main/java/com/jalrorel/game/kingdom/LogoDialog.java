/*
 * Plays a sequence of full-screen logo images with a fade-in and fade-out for each, then closes
 * itself. start() launches a worker thread that loads each bitmap from SceneProcessor and hands
 * each UI step to the UI thread through runTask. The two threads coordinate through the volatile
 * runTask field: the caller stores a task code, this object runs as a Runnable, and run() resets
 * the code to TASK_NONE, which releases the waiting caller.
 */
package com.jalrorel.game.kingdom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrorel.game.kingdom.scene.SceneProcessor;

public class LogoDialog extends Dialog implements Runnable, DialogInterface.OnKeyListener, Animation.AnimationListener {
	private static final int TASK_WORKING_THREAD = 0;
	private static final int TASK_NONE = TASK_WORKING_THREAD + 1,
							 TASK_SHOW_BMP = TASK_NONE + 1,
							 TASK_HIDE_BMP = TASK_SHOW_BMP + 1,
							 TASK_DISMISS_DIALOG = TASK_HIDE_BMP + 1;
	private static final long LOGO_TIME = 2500, ANIM_TIME = 150;
	
	/**
	 * Written by both the worker and UI threads; volatile so each poll in waitTask sees the latest
	 * value.
	 */
	private volatile int runTask = TASK_NONE;
	
	private final AlphaAnimation anmShow;
	private final AlphaAnimation anmHide;
	
	private final LinearLayout mainLayout;
	private final ImageView imageView;
	
	/**
	 * Loaded on the worker thread and read on the UI thread in run(); null ends the logo loop.
	 */
	private Bitmap nextBitmap = null;

	public LogoDialog() {
		super(Main.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		anmShow = new AlphaAnimation(0, 1);
		anmHide = new AlphaAnimation(1, 0);
		mainLayout = new LinearLayout(Main.context);
		LinearLayout.LayoutParams p;
		
		imageView = new ImageView(Main.context);
		
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		mainLayout.addView(imageView, p);
		
		setOnKeyListener(this);
		// Together with onKey consuming every non-volume key, this keeps the logos from being
		// skipped.
		setCancelable(false);
		
		setContentView(mainLayout);
		
		anmShow.setDuration(ANIM_TIME);
		anmShow.setRepeatCount(0);
		anmShow.setAnimationListener(this);
		anmHide.setDuration(ANIM_TIME);
		anmHide.setRepeatCount(0);
		anmHide.setAnimationListener(this);
	}
	
	/**
	 * Returns as soon as the worker thread starts, because run() clears runTask before entering
	 * the logo loop.
	 */
	public final void start() {
		show();
		runTask(TASK_WORKING_THREAD, false);
	}
	
	/**
	 * Waits out any pending task, dispatches this object, then blocks until run() resets runTask,
	 * so each call is a synchronous hand-off of one step.
	 */
	private final void runTask(int task, boolean runOnUiThread) {
		waitTask();
		runTask = task;
		if (runOnUiThread)
			Main.context.runOnUiThread(this);
		else
			new Thread(this).start();
		waitTask();
	}
	
	private final void waitTask() {
		while (runTask != TASK_NONE)
			SystemClock.sleep(10);
	}
	
	private final void workingThread() {
		while (!Main.bStarted)
			SystemClock.sleep(40);
		
		nextBitmap = SceneProcessor.getNextLogoBitmap();
		while (nextBitmap != null) {
			SystemClock.sleep(75);
			
			runTask(TASK_SHOW_BMP, true);
			// The next bitmap loads while the current one is shown, and that load time is
			// subtracted from the display time. A 400 ms load leaves 2100 ms of sleep, and a load
			// over 2500 ms still sleeps 1 ms.
			long t = System.currentTimeMillis();
			nextBitmap = SceneProcessor.getNextLogoBitmap();
			SystemClock.sleep(Math.max(LOGO_TIME - Math.abs(System.currentTimeMillis() - t), 1));
			if (nextBitmap == null) {
				GlRenderer.logo = false;
				Thread.yield();
			}
			runTask(TASK_HIDE_BMP, true);
			// Waits for onAnimationEnd to set the view GONE, so the next fade-in never overlaps
			// this fade-out.
			while (imageView.getVisibility() == View.VISIBLE)
				SystemClock.sleep(5);
		}
		SystemClock.sleep(150);
		runTask(TASK_DISMISS_DIALOG, true);
	}

	@Override
	public void run() {
		try {
			switch (runTask) {
			case TASK_WORKING_THREAD:
				// Cleared before the long-running loop so that start() can return.
				runTask = TASK_NONE;
				workingThread();
				break;
			case TASK_SHOW_BMP:
				imageView.setImageBitmap(nextBitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.startAnimation(anmShow);
				break;
			case TASK_HIDE_BMP:
				imageView.startAnimation(anmHide);
				break;
			case TASK_DISMISS_DIALOG:
				dismiss();
				break;
			}
		} finally {
			runTask = TASK_NONE;
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		return true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the fade-out hides the view, and this is the change the worker loop polls for.
		if (animation == anmHide)
			imageView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}	

}
