/*
 * Shows a bottom bar over the game with toggles for sound, music and vibration, plus a quick-win
 * button. init() builds the single shared instance once and adds it to the activity's content.
 * menuPressed() toggles the bar and refreshes its labels and check marks from the current profile
 * each time it opens. Clicks on any item or its child views reach onClick, which flips a profile
 * setting or spends a quick win. Every click then saves the profile.
 */
package com.jalrorel.game.kingdom;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.MainMenuScene;
import com.jalrorel.game.kingdom.scene.SceneBalance;
import com.jalrorel.game.kingdom.scene.SceneISpy;
import com.jalrorel.game.kingdom.scene.ScenePazzle;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneWords;
import com.jalrorel.game.kingdom.snd.SoundManager;

public class PopupMenu extends LinearLayout implements View.OnClickListener {
	private static PopupMenu menu = null;
	/**
	 * These are loaded once from assets in init; if loading fails they stay null and the check
	 * image is simply blank.
	 */
	private static Drawable iconChecked = null;
	private static Drawable iconUnchecked = null;
	
	private MenuItem itemSound = null;
	private MenuItem itemMusic = null;
	private MenuItem itemVibra = null;
	private MenuItem itemQuickWin = null;

	private LinearLayout llMenu = null;

	private PopupMenu() {
		super(Main.context);
		// The bar is hidden until menuPressed shows it. Bottom gravity keeps the row of items at
		// the screen's lower edge.
		setVisibility(LinearLayout.GONE);
		setGravity(Gravity.BOTTOM);
		llMenu = new LinearLayout(Main.context);
		llMenu.setVisibility(LinearLayout.VISIBLE);
		llMenu.setOrientation(HORIZONTAL);
		addView(llMenu, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
		
	/**
	 * Repeated calls do nothing. Main.context must already be set, and the calls should come from
	 * the UI thread because they add views.
	 */
	public static final void init() {
		if (menu == null) {
			menu = new PopupMenu();
			Main.context.addContentView(menu, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
			try {
				iconChecked = Drawable.createFromResourceStream(Main.context.getResources(), new TypedValue(), 
									Main.context.getResources().getAssets().open("menu/checked.png"), null);
				iconUnchecked = Drawable.createFromResourceStream(Main.context.getResources(), new TypedValue(), 
						Main.context.getResources().getAssets().open("menu/unchecked.png"), null);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			// Labels start empty and are filled from FontManager on each open. The quick-win item
			// has no checkbox and starts hidden.
			menu.itemSound = new MenuItem("", true);
			menu.itemSound.setVisibility(LinearLayout.VISIBLE);
			menu.itemMusic = new MenuItem("", true);
			menu.itemMusic.setVisibility(LinearLayout.VISIBLE);
			menu.itemVibra = new MenuItem("", true);
			menu.itemVibra.setVisibility(LinearLayout.VISIBLE);
			menu.itemQuickWin = new MenuItem("", false);
			menu.itemQuickWin.setVisibility(LinearLayout.GONE);
			// Each item gets weight 1, so the visible items share the row width equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			menu.llMenu.addView(menu.itemSound, lp);
			menu.llMenu.addView(menu.itemMusic, lp);
			menu.llMenu.addView(menu.itemVibra, lp);
			menu.llMenu.addView(menu.itemQuickWin, lp);
		}
	}
	
	/**
	 * Returns true only when it actually hid the bar, so a caller can treat the back key as
	 * consumed.
	 */
	public static final boolean backPressed() {
		boolean ret = (menu.getVisibility() == LinearLayout.VISIBLE);
		if (ret)
			menu.setVisibility(LinearLayout.GONE);
		return ret;
	}

	public static final void menuPressed() {
		// Does nothing until Main.onStart has set bStarted.
		if (Main.bStarted) {
			if (menu.getVisibility() == LinearLayout.VISIBLE)
				menu.setVisibility(LinearLayout.GONE);
			else {
				try {
					BaseScene s = SceneProcessor.curLevel;
					// The menu never opens while logos play or on the main menu's options scene; any
					// exception in this check is ignored and opening continues.
					if (GlRenderer.logo)
						return;
					if (s != null && s instanceof MainMenuScene && ((MainMenuScene)s).curScene == MainMenuScene.SCENE_MAINMENU_OPTIONS)
						return;
				} catch (Exception exc) {}				
				try {
					menu.itemSound.setText(FontManager.getText(131));
					menu.itemSound.setChecked(Profile.curProfile.isSoundOn);
					menu.itemMusic.setText(FontManager.getText(132));
					menu.itemMusic.setChecked(Profile.curProfile.isMusicOn);
					menu.itemVibra.setText(FontManager.getText(133));
					menu.itemVibra.setChecked(Profile.curProfile.isVibraOn);
					// The cheat counter is checked and shown under the same lock that onClick uses
					// to spend it. The item appears only in a cheatable scene, and only if product
					// 6 is supported or at least one use remains. The label appends the counter's
					// string form in parentheses.
					synchronized (Profile.curProfile.cheatAviable) {
						if (isCheatableScene() && (Profile.isProductSupported(6) || Profile.curProfile.cheatAviable.get() > 0)) {
							menu.itemQuickWin.setText(FontManager.getText(128) + " (" + Profile.curProfile.cheatAviable + ")");
							menu.itemQuickWin.setVisibility(LinearLayout.VISIBLE);
						} else
							menu.itemQuickWin.setVisibility(LinearLayout.GONE);
					}
					// The bar becomes visible only if every refresh step succeeded; on an
					// exception it stays hidden.
					menu.setVisibility(LinearLayout.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike menuPressed, this only opens the bar and never closes it.
	 */
	public static final void open() {
		if (menu.getVisibility() == LinearLayout.GONE)
			menuPressed();
	}
	
	private final static class MenuItem extends LinearLayout implements View.OnClickListener {
		private boolean checked = false;
		private TextView text = null;
		private ImageView checkbox = null;
		protected MenuItem(String _text, boolean _checkable) {
			super(Main.context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_VERTICAL);
			// The item passes its own clicks to the outer menu, which must already exist; init
			// assigns menu before creating any item.
			setOnClickListener(menu);
			setPadding(5, 5, 5, 5);
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {0xFF8A0909, 0xFF700909});
			gd.setStroke(1, 0xFF000000);
			setBackgroundDrawable(gd);
			if (_checkable) {
				checkbox = new ImageView(Main.context);
				checkbox.setOnClickListener(this);
				// This does nothing on the quick-win item, which has no checkbox.
				setChecked(false);
				addView(checkbox, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			}
			text = new TextView(Main.context);
			text.setOnClickListener(this);
			text.setText(_text);
			text.setGravity(Gravity.CENTER);
			addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		protected void setChecked(boolean _checked) {
			if (checkbox != null) {
				checked = _checked;
				checkbox.setImageDrawable(checked ? iconChecked : iconUnchecked);
			}
		}
		protected void setText(String _text) {
			text.setText(_text);
		}
		@Override
		public void onClick(View paramView) {
			// Clicks on the checkbox or text are forwarded with the item itself as the view, so
			// onClick's identity comparisons match.
			menu.onClick(this);
		}
	}
	
	@Override
	public void onClick(View paramView) {
		if (paramView == itemSound) {
			Profile.curProfile.isSoundOn = !Profile.curProfile.isSoundOn;
			itemSound.setChecked(Profile.curProfile.isSoundOn);
		} else 
		if (paramView == itemMusic) {
			Profile.curProfile.isMusicOn = !Profile.curProfile.isMusicOn;
			if (!Profile.curProfile.isMusicOn)
				SoundManager.pauseMusic();
			else
				SoundManager.playCurrenMusic();
			itemMusic.setChecked(Profile.curProfile.isMusicOn);
		} else 
		if (paramView == itemVibra) {
			Profile.curProfile.isVibraOn = !Profile.curProfile.isVibraOn;
			itemVibra.setChecked(Profile.curProfile.isVibraOn);
		} else 
		if (paramView == itemQuickWin && isCheatableScene()) {
			backPressed();
			synchronized (Profile.curProfile.cheatAviable) {
				if (Profile.curProfile.cheatAviable.get() > 0) {
					Profile.curProfile.cheatAviable.sub(1);
					Main.cheat = true;
				} else
					Main.bayWinGame = true;
			}
		}
		// The profile is saved after every click, including one on a quick-win item outside a
		// cheatable scene.
		Profile.curProfile.save();
	}
	
	/**
	 * This is true only for the five listed scene types, while the level has not ended and no
	 * query is showing. Any exception counts as false.
	 */
	private final static boolean isCheatableScene() {
		try {
			if (SceneProcessor.curLevel != null && !SceneProcessor.curLevel.gameEnd && !SceneProcessor.curLevel.showQurey) {
				if (SceneProcessor.curLevel instanceof MachGameStarter)
					return true;
				if (SceneProcessor.curLevel instanceof SceneBalance)
					return true;
				if (SceneProcessor.curLevel instanceof SceneISpy)
					return true;
				if (SceneProcessor.curLevel instanceof ScenePazzle)
					return true;
				if (SceneProcessor.curLevel instanceof SceneWords)
					return true;				
			}
		} catch (Exception exc) {}
		return false;
	}
}
