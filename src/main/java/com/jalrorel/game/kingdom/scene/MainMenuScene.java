/*
 * Runs the game's main menu and its sub-screens from one scene object. Each sub-screen has a scene
 * id; initScene sets up that screen's nodes and texts and then records it in curScene.
 * processPressed routes taps by curScene, but processMyQuery sees each tap first so an open yes/no
 * query takes every tap. onBack turns the back key into the tap path that closes the current
 * screen. Async results arrive in onEndYourCraftAction, onEndPurchase and onResult, which use the
 * shared header, text and dialogScene fields to show the custom dialog or return to the screen
 * that started the action.
 */
package com.jalrorel.game.kingdom.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.view.MotionEvent;
import android.widget.EditText;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.GameSettings;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.Appearance;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.ProfileManager;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.YourCraftProfile;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements OnResultListener so the offer confirmation box shown from the buy dialog can report
 * the chosen button back to onResult.
 */
public class MainMenuScene extends BaseScene implements OnResultListener {

	/**
	 * Scene ids, also used as row indexes into sceneData, in the same order as the rows built in
	 * the constructor.
	 */
	public static final int SCENE_MAINMENU = 0;
	public static final int SCENE_MAINMENU_OPTIONS = 1;
	private static final int SCENE_MAINMENU_PROFILES = 2;
	public static final int SCENE_MAINMENU_ACHIEVMENTS = 3;
	public static final int SCENE_MAINMENU_CUSTOMDIALOG = 4;
	public static final int SCENE_MAINMENU_BUYDIALOG = 5;
	public static final int SCENE_MAINMENU_DEAD_END = 6;
	public static final int SCENE_MAINMENU_DEAD_END_2_aka_DEFENCE_ANDROID_CRC = 7;
	public static final int SCENE_MY_QUERY = 8;

	/**
	 * Kinds of yes/no query; MY_QUERY_NONE means no query is open and taps are handled normally.
	 */
	private static final byte MY_QUERY_NONE = 0;
	private static final byte MY_QUERY_EXIT = 1;
	private static final byte MY_QUERY_DELETE_PROFILE = 2;

	/**
	 * Horizontal offset of the achievement strip; processMotionEvent keeps it between
	 * -maxLineWidth and 0 while dragging.
	 */
	private float listShift = 0;
	private float lastX, lastY;
	/**
	 * Set during the achievements layout in initScene to the strip's total run minus three
	 * quarters of HEITH, the furthest the strip may be dragged left.
	 */
	public static float maxLineWidth;
	/**
	 * Set from outside; update re-uploads GL texture 2 on the next frame, on the GL thread, and
	 * clears the flag.
	 */
	public static boolean needRedrawTexture2;
	/**
	 * Base item width in the achievement strip, multiplied by each item's zoom scale.
	 */
	public static int HEITH = 68;
	/**
	 * Shared by two screens: in the buy dialog it is the index into Profile.PRODUCTS_ORDER, and on
	 * the achievements screen it is the index of the achievement whose title is shown.
	 */
	private int lastText = 0;
	/**
	 * Scene to return to when the custom dialog is closed or a purchase succeeds.
	 */
	private int dialogScene = 0;

	/**
	 * Query that is open; it stays MY_QUERY_NONE until showMyQuery sets it.
	 */
	private byte myQuery = MY_QUERY_NONE;
	/**
	 * Screen that was showing before the query opened; hideMyQuery returns to it.
	 */
	private int myQueryPrevScene = 0;

        // custom dialog values
        private String header, text;

        /**
         * Makes tuneMainMenuScene move its nodes only once per instance, even though the main menu
         * is set up again on every return.
         */
        private boolean tuneMainMenuScene_processed = false;

        /**
         * Registers the tap sound, the atlases to load, and the per-scene tables used by the base
         * scene.
         */
        public MainMenuScene() {
		super();
		sounds.clear();
		sounds.add("btn_down.ogg");
		// sounds is cleared first so only this scene's tap sound gets loaded.
		loadSounds();

		// load atlases
		atlasIndexesToLoadOnStart = new int[][] { { 1, 2, 3, 4, 5, 6 } };

		// menu
		// options
		// profiles
		// achievments
		// dialog
		// buy dialog
		// dead end
		// dead end 2
		// my query
		sceneData = new int[][] {
				{ 12000000, 1, 11000000, 1, 13000000, 0, 8000000, 0, 6000000,
						0, 7000000, 0, 1000000, 0, 4000000, 0, 2000000, 0,
						3000000, 0, 4000000, 0, 5000000, 0 },
				{ 8000000, 0, 7000000, 0, 6003000, 0, 1000000, 0, 2000000, 0,
						6000000, 1 },
				{ 8000000, 0, 6000000, 0, 1000000, 0, 2000000, 0, 7000000, 1,
						7005000, 0, 7006000, 0, 7008000, 0, 7007000, 0 },
				{ 13000000, 0, 8000000, 0, 6000000, 0, 4000000, 0, 5000000, 0,
						5000000, 0, 12000000, 0, 11000000, 0, 2000000, 0,
						7000000, 0, 1000000, 0, 1000000, 0, 2000000, 0,
						3000000, 1 },
				{ 5000000, 1, 8000000, 0, 7000000, 0, 6003000, 0, 1000000, 0,
						2000000, 0, 6000000, 0, 3000000, 0, 4000000, 0 },
				{ 4000000, 1, 8000000, 0, 7000000, 0, 6003000, 0, 1000000, 0,
						2000000, 0, 6000000, 0, 12000000, 0, 11000000, 0,
						13000000, 0, 6000000, 0, 7000000, 0, 1000000, 0,
						2000000, 0, 3000000, 0, 5000000, 0 },
				{ 5000000, 1, 8000000, 0, 7000000, 0, 6003000, 0, 1000000, 0,
						2000000, 0, 6000000, 0, 3000000, 0, 4000000, 0 },
				{ 5000000, 1, 8000000, 0, 7000000, 0, 6003000, 0, 1000000, 0,
						2000000, 0, 6000000, 0, 3000000, 0, 4000000, 0 },
				{ 8000000, 1, 6000000, 0, 1000000, 0, 2000000, 0, 7000000, 0,
						7005000, 0, 7006000, 0, 7008000, 0, 7007000, 0 }

		};

		// Flat table read in groups of three values.
		levelText = new int[] { 12015000, 9, 0, 12012000, 119, 0, 12014000,
				113, 0, 12013000, 114, 0, 12016000, 24, 1, 12017000, 25, 1,
				7019000, 23, 0, 7017000, -2, 0, 7016000, 26, 0, 7018000, 27, 0,
				7021000, 123, 0, 7020000, 2, 0, 8010000, 114, 0, 8008000, 3, 0,
				8009000, 2, 0, 6021000, 113, 0, 6025000, 132, 0, 6027000, 131,
				0, 6028000, 133, 0, 6023000, 134, 0, 6022000, 0, 1, 6026000, 2,
				0, 4017000, 776, 1, 4018000, 775, 1, 4014000, 14, 0 };

		// Pairs of node ids.
		glowButtons = new int[][] { { 12010000, 12002000 },
				{ 12007000, 12003000 }, { 12009000, 12005000 },
				{ 12008000, 12004000 }, { 7010000, 7005000 },
				{ 7011000, 7008000 }, { 7013000, 7007000 },
				{ 7015000, 7006000 }, { 6017000, 6003000 },
				{ 7012000, 7002000 }, { 7014000, 7001000 },
				{ 13014000, 13008000 }, { 13015000, 13009000 },
				{ 13016000, 13010000 }, { 13017000, 13011000 },
				{ 13018000, 13012000 }, { 13019000, 13013000 },
				{ 4010000, 4006000 }, { 4011000, 4007000 },
				{ 8006000, 8004000 }, { 8007000, 8003000 } };
		// Saves the current profile when the menu is built; a failing save is only printed, so the
		// constructor still finishes.
		try {
			if (Profile.curProfile != null)
					Profile.curProfile.save();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

        /**
         * Static, so the selected product stays the same between visits to the buy dialog and
         * between scene instances; it starts at the first entry of PRODUCTS_ORDER.
         */
        private static int currentProduct2Buy = Profile.PRODUCTS_ORDER[0];
        /**
         * Lets other code choose the product that the buy dialog opens on.
         */
        public static final void setCurrentProduct2Buy(int productId){
            currentProduct2Buy = productId;
        }

	/**
	 * Hides node 10000000 and every achievement node before the screen-specific setup, so only the
	 * achievements case turns them back on. curScene is assigned only at the end, so inside the
	 * switch it still holds the screen that was showing before.
	 */
	@Override
	public void initScene(int scene, GL10 gl) {
		super.initScene(scene, gl);
		find(10000000).setRenderingEnable(false);
		int i;
		for (i = 0; i < Profile.ACHIEVEMENTS_COUNT; i++) {
			find(9000000 + (i + 1) * 1000).setRenderingEnable(false);
		}
		switch (scene) {
			case SCENE_MAINMENU:
                tuneMainMenuScene();
				redrawText(12016000, FontManager.getText(24), 1);
				// Each of the three social buttons shows only if the profile has a URL for that
				// network index.
				find(SOCIAL_BUTTONS[0]).setRenderingEnable(Profile.curProfile.isExternalNetworkURLAvailable(0));
				find(SOCIAL_BUTTONS[1]).setRenderingEnable(Profile.curProfile.isExternalNetworkURLAvailable(1));
				find(SOCIAL_BUTTONS[2]).setRenderingEnable(Profile.curProfile.isExternalNetworkURLAvailable(2));
				find(20000000).setRenderingEnable(false);
				find(19000000).setRenderingEnable(false);
				break;
			// Lays out the non-skipped achievements as a strip from left to right. Each item's
			// scale is 3 - 2*sqrt(|run|/400), with a floor of 0.2. For the first item, run 0 gives
			// scale 3 and width 204. Its centre of 102 is shifted by -1.5*HEITH to 0. The run
			// becomes 204, which gives scale about 1.57 and a centre of about 155 for the second
			// item.
			case SCENE_MAINMENU_ACHIEVMENTS: {
				Profile.curProfile.recalcAchievments();
				if (YourCraftProfile.isFeatureSupported(1L)) {
					find(3005000).setRenderingEnable(true);
					find(3002000).setRenderingEnable(true);
				} else {
					find(3005000).setRenderingEnable(false);
					find(3002000).setRenderingEnable(false);
				}
				redrawText(3006000, FontManager.getText(21) + " : "
						+ Profile.curProfile.getScores(), 0);
				redrawText(3008000, FontManager.getText(732), 1);
				// The appearances are copied from the nodes of achievements 0 and 1 (9001000 and
				// 9002000) before the loop below reassigns them. They are taken only on the first
				// visit, so later visits don't pick up a swapped appearance.
				if (achievedAppearance == null) {
					achievedAppearance = ((GenaMesh) find(9001000))
							.getAppearance();
					unachievedAppearance = ((GenaMesh) find(9002000))
							.getAppearance();
				}
				// This local lastX is the layout run and hides the touch coordinate field of the
				// same name; the layout always starts at run 0, not at listShift.
				float lastX = 0;
				int achCnt = 0;
				int achCntTotal = 0;
				float scale;
				float x;
				for (i = 0; i < Profile.ACHIEVEMENTS_COUNT; i++) {
					if (!Profile.isSkipAchievement(i)) {
						achCntTotal++;
						GenaNode node = find(9000000 + (i + 1) * 1000);
						if (Profile.curProfile.getAchievement(i)) {
							achCnt++;
							((GenaMesh) node).setAppearance(achievedAppearance);
						} else
							((GenaMesh) node)
									.setAppearance(unachievedAppearance);
						scale = 3 - 2 * (float) Math.sqrt(Math.abs(lastX)
								/ 400.0f);
						if (scale < 0.2f)
							scale = 0.2f;
						x = lastX + HEITH * scale / 2;
						lastX = x + HEITH * scale / 2;
						x -= 1.5f * HEITH;
						// Only items whose centre lies between -434 and 434 are drawn. HEITH/2 is
						// integer division, so it gives 34.
						if (x < HEITH / 2 + 400 && x > -400 - HEITH / 2) {
							node.setTranslation(x, 0);
							node.setRenderingEnable(true);
							node.setScale(scale, scale, 1);
						} else
							node.setRenderingEnable(false);
						maxLineWidth = lastX - HEITH * 3f / 4;
					}
				}
				// Coming here to show a new award: the first loop adds up the widths of the
				// non-skipped achievements before lastAward. That sum is turned into a starting
				// offset that moves the strip left. With lastAward 0 the loop does nothing, lx
				// stays -34, and listShift becomes 68. The second loop then lays the strip out
				// again from that offset.
				if (Profile.curProfile.goToAchievmentScreen == 1) {
					if (Profile.curProfile.lastAward != -1) {
						float lx = -HEITH / 2;
						for (i = 0; i < Profile.curProfile.lastAward; i++) {
							if (!Profile.isSkipAchievement(i)) {
								scale = 3 - 2 * (float) Math.sqrt(Math.abs(lx)
										/ 400.0f);
								if (scale < 0.2f)
									scale = 0.2f;
								x = lx + HEITH * scale / 2;
								lx = x + HEITH * scale / 2;
							}
						}
						lx = -lx + HEITH / 2;
						listShift = lx;
						for (i = 0; i < Profile.ACHIEVEMENTS_COUNT; i++) {
							if (!Profile.isSkipAchievement(i)) {
								GenaNode node = find(9000000 + (i + 1) * 1000);
								scale = 3 - 2 * (float) Math.sqrt(Math.abs(lx)
										/ 400.0f);
								if (scale < 0.2f)
									scale = 0.2f;
								x = lx + HEITH * scale / 2;
								lx = x + HEITH * scale / 2;
								x -= 1.5f * HEITH;
								if (x < HEITH / 2 + 400 && x > -400 - HEITH / 2) {
									node.setTranslation(x, 0);
									node.setRenderingEnable(true);
									node.setScale(scale, scale, 1);
								} else
									node.setRenderingEnable(false);
							}
						}
						// Achievement titles are text ids 732 plus the achievement index; 732
						// alone was already drawn above as the default.
						redrawText(3008000, FontManager
								.getText(Profile.curProfile.lastAward + 732),
								1);
					}
				}
				redrawText(3007000, FontManager.getText(119) + " : " + achCnt
						+ "/" + achCntTotal, 0);
			}
                        // Runs after the achievements block but is still part of this case, so it
                        // runs on every visit to the achievements screen.
                        Utils.track("\\awards");
			break;
			case SCENE_MAINMENU_CUSTOMDIALOG:
				for (i = 0; i < Profile.ACHIEVEMENTS_COUNT; i++) {
					find(9000000 + (i + 1) * 1000).setRenderingEnable(false);
				}
				// Default header and text (126/127) apply only while text is still null. Once an
				// async action has set text, even to "", that value is shown.
				if (text == null) {
					header = FontManager.getText(126);
					text = FontManager.getText(127);
				}
				redrawText(5004000, header, 0);
				redrawText(5005000, text, 1);
				break;
			case SCENE_MAINMENU_BUYDIALOG:
				// Index 2 of achievmentsFromMap is a product preselected by the caller. It is used
				// once and then reset to -1, so later visits fall back to currentProduct2Buy.
				if (achievmentsFromMap != null && achievmentsFromMap[2] > -1) {
					lastText = Profile
							.getProductOrder(achievmentsFromMap[2]);
					achievmentsFromMap[2] = -1;
				} else {
					lastText = Profile.getProductOrder(currentProduct2Buy);
				}
				// Moves forward through the product order until the profile can buy the product,
				// wrapping the index modulo 25, so 24 wraps to 0.
				while (!isAviableToBay(Profile.PRODUCTS_ORDER[lastText])) {
					lastText++;
					lastText %= 25;
				}
                                currentProduct2Buy = Profile.PRODUCTS_ORDER[lastText];
                                checkBuyButton(currentProduct2Buy);
                                checkOfferButton(currentProduct2Buy);
				redrawText(4017000, Profile.getProductDescription(currentProduct2Buy), 1);
				redrawText(4018000, FontManager.getText(775), 1);
				break;
			case SCENE_MAINMENU_OPTIONS:
				GenaNode n = find(6010000);
				// Each indicator node is shown only while its profile setting is on.
				n.setRenderingEnable(Profile.curProfile.isMusicOn);
				n = find(6009000);
				n.setRenderingEnable(Profile.curProfile.isSoundOn);
				n = find(6011000);
				n.setRenderingEnable(Profile.curProfile.isVibraOn);
				n = find(6012000);
				n.setRenderingEnable(Profile.curProfile.isHintsOn);
				// With several localizations, shows the active one's full name between arrows;
				// otherwise shows the version string instead.
				if (Strings.isMultilang())
					redrawText(6020000, "< " + Strings.getLocalizationsFull()[Strings.getActiveLocalizationIndex()] + " >", 0);
				else
					redrawText(6020000, GameSettings.strVersionPROVID, 0);
				break;
			case SCENE_MAINMENU_PROFILES:
				redrawText(7017000, Profile.curProfile.getProfileName(), 0);
				break;
			case SCENE_MAINMENU_DEAD_END_2_aka_DEFENCE_ANDROID_CRC: // 7
			case SCENE_MAINMENU_DEAD_END:
				// Creates six parameter slots on first use and fills only 0 and 1. Slots 2 and 3
				// stay null here, so isDefenceSMSEnabled is false unless other code fills them.
				if (GameSettings.defenceSMSParams == null) {
					GameSettings.defenceSMSParams = new String[6];
					GameSettings.defenceSMSParams[0] = FontManager.getText(126);
					GameSettings.defenceSMSParams[1] = FontManager.getText(127);
				}
				if (isDefenceSMSEnabled()) {
					find(8000000).setRenderingEnable(true);
					redrawText(8010000, GameSettings.defenceSMSParams[1], 1);
				} else {
					redrawText(5004000, GameSettings.defenceSMSParams[0], 0);
					redrawText(5005000, GameSettings.defenceSMSParams[1], 1);
				}
				break;
			default:
				break;
		}
		curScene = scene;
	}

    /**
     * On screens wider than 1.6:1, moves node 11000000 up by 10 and node 12000000 down. For
     * example, a 16:9 ratio (about 1.78) moves it down 42, and 5:3 (about 1.67) moves it down 15.
     * The flag is set before the check, so narrower screens also never run it again.
     */
    private final void tuneMainMenuScene() {
        if (! tuneMainMenuScene_processed) {
            tuneMainMenuScene_processed = true;
            float aspect_ratio = CurrentData.halfScreen3DWidth / CurrentData.halfScreen3DHeight;
            if (aspect_ratio > 1.6) {
                float[] out_params = new float[3];

                GenaNode node = find(11000000);
                node.getTranslation(out_params);
                out_params[1] += 10;
                node.setTranslation3F(out_params);

                node = find(12000000);
                node.getTranslation(out_params);
                out_params[1] -= (aspect_ratio > 1.7 ? 42 : 15);
                node.setTranslation3F(out_params);
            }
        }
    }

	/**
	 * Applies changes that other threads request, on the GL thread, before the base update draws
	 * the frame.
	 */
	@Override
	public void update(GL10 gl) {
		if (needRedrawTexture2) {
			Texture.prepareGLTexture(gl, 2);
			needRedrawTexture2 = false;
		}
		switch (curScene) {
			case SCENE_MAINMENU_PROFILES:
				// The name typed in the profile dialog is stored by the UI thread and handled
				// here. The old profile is saved before the new one is created, and music is set
				// to follow the profile that is now current. The field is reset to null so each
				// name is handled once.
				if (lastProfileNameEnter != null) {
					Profile.curProfile.save();
					ProfileManager.newProfile(lastProfileNameEnter);
					if (Profile.curProfile.isMusicOn) {
						if (!GlRenderer.logo)
							SoundManager.playCurrenMusic();
					} else
						SoundManager.pauseMusic();
					redrawText(7017000, Profile.curProfile.getProfileName(), 0);
					lastProfileNameEnter = null;
				}
				break;
			default:
				break;
		}
		super.update(gl);
	}

	/**
	 * An open yes/no query takes the tap first. Otherwise the tap path is handled according to the
	 * screen that is showing.
	 */
	@Override
	public void processPressed(int lastPath, GL10 gl) {
		if (!processMyQuery(lastPath, gl)) {
			switch (curScene) {
				case SCENE_MAINMENU:
					// While the submenu is open, any tap closes it. Taps on rows 13014000 to
					// 13019000 map to submenu index (path-13014000)/1000, so 13016000 gives row 2.
					// Other taps close the submenu without the tap sound.
					if (isSubmenu) {
						enableSubmenu(false);
						if (lastPath == 13014000
								|| lastPath == 13015000
								|| lastPath == 13016000
								|| lastPath == 13017000
								|| lastPath == 13018000
								|| lastPath == 13019000)
							pessSubmenu((lastPath - 13014000) / 1000, gl);
						else
							bIgnoreTapSound = true;
					} else if (lastPath == 10002000)
						bIgnoreTapSound = true;
					else if (lastPath == 12009000)
						initScene(SCENE_MAINMENU_OPTIONS, gl);
					else if (lastPath == 12011000)
						initScene(SCENE_MAINMENU_PROFILES, gl);
					else if (lastPath == 12010000) {
						// With no current task (-1) the tap loads level 5, 0; otherwise it loads
						// level 3 with the task number.
						if (Profile.curProfile.currentTask == -1) {
							SceneProcessor.loadLevel(5, 0);
						} else {
							SceneProcessor.loadLevel(3,
									Profile.curProfile.currentTask + 0);
						}
					} else if (lastPath == 15002000) {
						showMyQuery(FontManager.getText(118),
								MY_QUERY_EXIT, gl);
					} else if (lastPath == 12008000) {
						SceneProcessor.loadLevel(11, 0);
                                                Utils.track("\\Help\\main");
                                                Utils.track("\\OverallHelp");
					} else if (lastPath == 12007000) {
						initScene(SCENE_MAINMENU_ACHIEVMENTS, gl);
					} else if (lastPath == 14002000) {
						enableSubmenu(true);
					} else if (lastPath != 19002000) {
                                                for(int i = 0; i < SOCIAL_BUTTONS_TAPS.length; i++) {
                                                    boolean support = Profile.curProfile.isExternalNetworkURLAvailable(SOCIAL_TO_EXNET[i]);
                                                    if (lastPath == SOCIAL_BUTTONS_TAPS[i] && support) {
                                                        Profile.curProfile.openExternalNetworkURL(SOCIAL_TO_EXNET[i]);
                                                        if (i == 1) {
                                                            Utils.track("\\facebook");
                                                        } else if (i == 2) {
                                                            Utils.track("\\twitter");
                                                        }
                                                        break;
                                                    }
                                                }
                                        }
					break;
				case SCENE_MAINMENU_OPTIONS:
					if (lastPath == 6017000) {
						// Settings are saved only when leaving the options screen; the toggles
						// below change the profile in memory.
						Profile.curProfile.save();
						initScene(SCENE_MAINMENU, gl);
					} else if (lastPath == 6016000) {
						Profile.curProfile.isMusicOn = !Profile.curProfile.isMusicOn;
						// Turning music off pauses all sound through pauseAll, not only the music.
						if (!Profile.curProfile.isMusicOn)
							SoundManager.pauseAll();
						else
							SoundManager.playCurrenMusic();
						GenaNode n = find(6010000);
						n.setRenderingEnable(Profile.curProfile.isMusicOn);
					} else if (lastPath == 6018000) {
						Profile.curProfile.isSoundOn = !Profile.curProfile.isSoundOn;
						GenaNode n = find(6009000);
						n.setRenderingEnable(Profile.curProfile.isSoundOn);
					} else if (lastPath == 6019000) {
						Profile.curProfile.isVibraOn = !Profile.curProfile.isVibraOn;
						GenaNode n = find(6011000);
						n.setRenderingEnable(Profile.curProfile.isVibraOn);
					} else if (lastPath == 6014000) {
						if (Strings.isMultilang()) {
							Strings.activateNextLocalization();
							// Reloads the level texts in the new language, then runs initScene on
							// the same screen so the options texts are drawn again with the new
							// strings.
							initTextForLevel();
							initScene(curScene, gl);
						}
					} else if (lastPath == 6015000) {
						if (Strings.isMultilang()) {
							Strings.activatePrevLocalization();
							initTextForLevel();
							initScene(curScene, gl);
						}
					} else if (lastPath == 6013000) {
						Profile.curProfile.isHintsOn = !Profile.curProfile.isHintsOn;
						GenaNode n = find(6012000);
						n.setRenderingEnable(Profile.curProfile.isHintsOn);
					}
					break;
				case SCENE_MAINMENU_PROFILES:
					if (lastPath == 7013000) {
						initScene(SCENE_MAINMENU, gl);
					} else if (lastPath == 7010000) {
						// The name dialog is a platform view, so it is built on the UI thread; its
						// result goes back through the static lastProfileNameEnter field for
						// update to pick up.
						Main.context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										Main.context);
								final EditText input = new EditText(Main.context);
								// Input is limited to 10 characters and to the characters that
								// LoginFilter.UsernameFilterGeneric allows.
								InputFilter MAXlengthFilter = new InputFilter.LengthFilter(
										10);
								InputFilter LEFilter = new LoginFilter.UsernameFilterGeneric();
								input.setFilters(new InputFilter[] {
										MAXlengthFilter, LEFilter });
								alert.setView(input);
								alert.setTitle(FontManager.getText(28));
								alert.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// A blank or all-space name leaves the field null,
												// so no profile is created. Any other name is stored
												// as typed, without trimming.
												if (input.getText().toString()
														.trim().length() == 0)
													lastProfileNameEnter = null;
												else
													lastProfileNameEnter = input
															.getText()
															.toString();
											}
										});
								alert.show();
							}
						});
					} else if (lastPath == 7012000) {
						// Saves the outgoing profile before switching, then sets music to match
						// the profile that is now current.
						Profile.curProfile.save();
						ProfileManager.activateNext();
						if (Profile.curProfile.isMusicOn) {
							if (!GlRenderer.logo)
								SoundManager.playCurrenMusic();
						} else
							SoundManager.pauseMusic();
						redrawText(7017000, Profile.curProfile.getProfileName(),
								0);
					} else if (lastPath == 7014000) {
						Profile.curProfile.save();
						ProfileManager.activatePrev();
						if (Profile.curProfile.isMusicOn) {
							if (!GlRenderer.logo)
								SoundManager.playCurrenMusic();
						} else
							SoundManager.pauseMusic();
						redrawText(7017000, Profile.curProfile.getProfileName(),
								0);
					} else if (lastPath == 7011000) {
						// Deleting is offered only when more than one profile exists;
						// onMyQueryChoose checks the count again before deleting.
						if (ProfileManager.getProfileQty() > 1)
							showMyQuery(FontManager.getText(29),
									MY_QUERY_DELETE_PROFILE, gl);
					}
					break;
				case SCENE_MAINMENU_ACHIEVMENTS:
					if (lastPath == 3004000) {
						// Opened from the map: the profile is marked to go back to the map (2),
						// the map level saved in achievmentsFromMap[0] and [1] is loaded, and the
						// link is cleared and saved.
						if (achievmentsFromMap != null) {
							Profile.curProfile.goToAchievmentScreen = 2; // go to map
							SceneProcessor.loadLevel(achievmentsFromMap[0],
									achievmentsFromMap[1]);
							achievmentsFromMap = null;
							Profile.curProfile.save();
						} else
							initScene(SCENE_MAINMENU, gl);
					} else if (lastPath == 3005000) {
						if (YourCraftProfile
								.isFeatureSupported(1L)) {
							// Records the achievements screen as the place to return to and clears
							// the dialog strings; the result arrives in onEndYourCraftAction.
							dialogScene = curScene;
							text = "";
							header = "";
							Profile.curProfile.syncAchievementsAsync(null);
						}
					} else
						bIgnoreTapSound = true;
					break;
				case SCENE_MAINMENU_CUSTOMDIALOG:
					if (lastPath == 5003000) {
						// Returns to whichever screen opened the dialog, as recorded in
						// dialogScene.
						initScene(dialogScene, gl);
					}
					break;
				case SCENE_MAINMENU_BUYDIALOG:
					if (lastPath == 4009000) {
						if (achievmentsFromMap != null) {
							SceneProcessor.loadLevel(achievmentsFromMap[0],
									achievmentsFromMap[1]);
							achievmentsFromMap = null;
						} else
							initScene(SCENE_MAINMENU, gl);
					} else if (lastPath == 4012000) { // next
						find(4004000).setRenderingEnable(false);
						// do/while always moves at least one step, then skips products the profile
						// cannot buy. The buttons and description are then refreshed for the new
						// product.
						do {
							lastText++;
							lastText %= 25;
						} while (!isAviableToBay(Profile.PRODUCTS_ORDER[lastText]));
                                                currentProduct2Buy = Profile.PRODUCTS_ORDER[lastText];
                                                checkBuyButton(currentProduct2Buy);
                                                checkOfferButton(currentProduct2Buy);
						redrawText(4017000, Profile
								.getProductDescription(currentProduct2Buy), 1);
						redrawText(4018000, FontManager.getText(775), 1);
					} else if (lastPath == 4013000) { // prev
						do {
							// Adding 25 before the modulo keeps the index from going negative, so
							// 0 steps back to 24.
							lastText--;
							lastText += 25;
							lastText %= 25;
						} while (!isAviableToBay(Profile.PRODUCTS_ORDER[lastText]));
                                                currentProduct2Buy = Profile.PRODUCTS_ORDER[lastText];
                                                checkBuyButton(currentProduct2Buy);
                                                checkOfferButton(currentProduct2Buy);
						redrawText(4017000, Profile
								.getProductDescription(currentProduct2Buy), 1);
						redrawText(4018000, FontManager.getText(775), 1);
					} else if (lastPath == 4010000) { // buy
						// The purchase result comes back through onEndPurchase, which returns to
						// this screen on success.
						dialogScene = curScene;
						text = "";
						header = FontManager.getText(14);
						Profile.startMonetizationAsynch(currentProduct2Buy, false);
					} else if (lastPath == 4011000) { // offer
                                                // When the product's offer entry is 1, a confirm box
                                                // is shown first and onResult starts the offer
                                                // purchase. Otherwise the offer purchase starts at
                                                // once.
                                                if(Profile.PRODUCT_TO_OFFER[currentProduct2Buy] == 1) {
                                                    Button[] buttons = new Button[] {
                                                    new Button(Strings.getProperty(Strings.TXT_OK), null, null, null),
                                                    new Button(Strings.getProperty(Strings.TXT_CANCEL), null, null, null)
                                                    };
                                                    HCLib.getGUI().showMessageBox(new Label(FontManager.getText(849)), new Label(FontManager.getText(850)), buttons, this);
                                                } else {
                                                    dialogScene = curScene;
                                                        text = "";
                                                    header = FontManager.getText(14);
                                                    Profile.startMonetizationAsynch(currentProduct2Buy, true);
                                                }
					} else if (lastPath == 8006000) {
						find(8000000).setRenderingEnable(false);
					}
					break;
				case SCENE_MAINMENU_DEAD_END: // 6
                                case SCENE_MAINMENU_DEAD_END_2_aka_DEFENCE_ANDROID_CRC: // 7
					// Sends the SMS only when slots 2 and 3 are set, and reports success with text
					// 793 or failure with text 794.
					if (lastPath == 8007000 && isDefenceSMSEnabled()) {
						find(8000000).setRenderingEnable(false);
						redrawText(
								5005000,
								Utils.sendSMS(
										GameSettings.defenceSMSParams[2],
										GameSettings.defenceSMSParams[3]) ? FontManager
										.getText(793) : FontManager.getText(794),
								1);
					}
					else if (lastPath == 5003000 || lastPath == 8006000)
						HCLib.destroy();
					break;
			}
		}
	}

	/**
	 * Results with an error message are dropped without showing anything. A null message at the
	 * end also means no dialog.
	 */
	@Override
	public void onEndYourCraftAction(int action, String errMessage, Object obj) {
		if (errMessage == null) {
			String message = null;
			switch (action) {
			case ACTION_SYNCH_ACHEIVEMENTS:
				// With a null result, message stays null and the dialog does not open.
				if (obj != null)
					try {
						Profile.curProfile.recalcAchievments();
						Profile.curProfile.save();
						message = FontManager.getText(793);
					} catch (Exception exc) {
						exc.printStackTrace();
						message = FontManager.getText(794);
					}
				break;
			case ACTION_SCORES:
				message = FontManager.getText(793);
				// For a server account the scores URL is opened and the dialog just confirms with
				// text 793.
				if (YourCraftProfile.isServerAccount()) {
					Profile.curProfile.openScoresURL("scores", 0, 3, 3, 2);
					Profile.curProfile.recalcAchievments();
					Profile.curProfile.save();
				} else // common score
				if (obj != null)
					try {
						// A result that is not a String[][] fails the cast and falls through to
						// the error text 794.
						String[][] scoreTable = (String[][]) obj;
						{ // debug
							for (int i = 0; i < scoreTable.length; i++) {
								String line = " | ";
								for (int j = 0; j < scoreTable[i].length; j++) {
									String f = scoreTable[i][j];
									line += f + " [|] ";
								}
							}
						}
						// organize table
						float w = ((GenaTextarea) find(5005000))
								.getTextWidth();
						message = "";
						// Rows whose second column is "empty" are skipped. Each other row is
						// padded with dots so it fits the text area width w. For example, with
						// w=300, a plain text width of 200 and a dot width of 5, dotCnt is 20 and
						// 19 dots are added. Column 3, when not blank, adds a "> " marker.
						for (int i = 0, j = 0; i < scoreTable.length; i++)
							if (!"empty".equalsIgnoreCase(scoreTable[i][1])) {
								String marker = scoreTable[i][3] != null
										&& scoreTable[i][3].trim().length() > 0 ? "> "
										: "";
								String textPure = marker + scoreTable[i][0]
										+ ". " + scoreTable[i][1]
										+ scoreTable[i][2];
								int pureTxtWidth = FontManager
										.textWidth(textPure, 0,
												textPure.length());
								int dotW = FontManager.textWidth(".", 0, 1);
								int dotCnt = (int) (w - pureTxtWidth) / dotW;
								String dot = "";
								for (int k = 0; k < dotCnt - 1; k++)
									dot += ".";
								message += marker + scoreTable[i][0] + ". "
										+ scoreTable[i][1] + dot
										+ scoreTable[i][2] + "\n";
								j++;
							}
						Profile.curProfile.recalcAchievments();
						Profile.curProfile.save();
					} catch (Exception exc) {
						exc.printStackTrace();
						message = FontManager.getText(794);
					}
			}
			// The custom dialog's close button returns to dialogScene, which the caller set before
			// starting the action.
			if (message != null) {
				text = message;
				initScene(SCENE_MAINMENU_CUSTOMDIALOG, GlRenderer.gl10);
			}
		}
	}

	/**
	 * On failure the error text is shown in the custom dialog, under the header set when the
	 * purchase started. On success, initScene on dialogScene runs the buy dialog setup again,
	 * which refreshes its buttons.
	 */
	@Override
	public void onEndPurchase(String errMessage) {
		if (errMessage != null) {
			text = errMessage;
			initScene(SCENE_MAINMENU_CUSTOMDIALOG, GlRenderer.gl10);
		} else
			initScene(dialogScene, GlRenderer.gl10);
	}

	/**
	 * Both values passed to Utils.sendSMS must be present.
	 */
	private final boolean isDefenceSMSEnabled() {
		return GameSettings.defenceSMSParams != null
				&& GameSettings.defenceSMSParams[2] != null
				&& GameSettings.defenceSMSParams[3] != null;
	}

	/**
	 * The submenu rows are rebuilt each time it opens, and the five main buttons are hidden while
	 * it is open. isSubmenu is read by processPressed, onBack and processMotionEvent.
	 */
	private final void enableSubmenu(boolean enable) {
		GenaNode node = find(13000000);
		if (enable)
			initSubmenu();
		node.setRenderingEnable(enable);
		find(12007000).setRenderingEnable(!enable);
		find(12010000).setRenderingEnable(!enable);
		find(12009000).setRenderingEnable(!enable);
		find(12008000).setRenderingEnable(!enable);
		find(12011000).setRenderingEnable(!enable);
		isSubmenu = enable;
	}

	@Override
	public String getLevelFileName() {
		return "zM01";
	}

	@Override
	public String getAtlasFileName() {
		return "cM01";
	}

	/* Achievements */

	public Appearance achievedAppearance;
	public Appearance unachievedAppearance;
	public static String lastProfileNameEnter = null;
	private boolean isSubmenu;
	private static final int SOCIAL_TYPE_Vkontakte = 0;
	private static final int SOCIAL_TYPE_Facebook = 1;
	private static final int SOCIAL_TYPE_Twitter = 2;
        /**
         * Maps each social button slot to the network index that the profile checks; the mapping
         * is the identity, 0 to 0, 1 to 1 and 2 to 2.
         */
        private static final int[] SOCIAL_TO_EXNET = {
            SOCIAL_TYPE_Vkontakte, SOCIAL_TYPE_Facebook, SOCIAL_TYPE_Twitter
        };
        private static final int[] SOCIAL_BUTTONS = {18000000, 16000000, 17000000};
        /**
         * Each tap path is its button node id plus 2000.
         */
        private static final int[] SOCIAL_BUTTONS_TAPS = {18002000, 16002000, 17002000};
	/**
	 * Static link set by other code: [0] and [1] are the level arguments for going back to the
	 * map, and [2] is a product to preselect in the buy dialog, or -1.
	 */
	public static int[] achievmentsFromMap = null;

        private static boolean bFullscreenBannerOnScreen = false;

        /**
         * Reads the queued touch events for the current screen.
         */
        @Override
	public void processMotionEvent() {
		MotionEvent e1 = events.get(events.size() - 1);
		if (curScene == SCENE_MAINMENU) {
			// A touch to the right of 300 layout units, converted to screen pixels with scaleX,
			// closes the open submenu.
			if (isSubmenu && e1.getX() > 300/ RectanglesManager.scaleX)
				enableSubmenu(false);
		} else if (curScene == SCENE_MAINMENU_ACHIEVMENTS) {
			for (MotionEvent e : events) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					lastX = e.getX(); // pressed by first pointer
					lastY = e.getY();
				} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					float scale = 3 - 2 * (float) Math.sqrt(Math.abs(listShift)
							/ 400.0f);
					if (scale < 0.2f)
						scale = 0.2f;
					// The drag distance is converted with scaleX and multiplied by the zoom at the
					// current offset, so at offset 0 (scale 3) the strip moves three times the
					// finger distance.
					listShift += (e.getX() - lastX) * RectanglesManager.scaleX * scale;
					if (listShift > 0)
						listShift = 0;
					else if (listShift < -maxLineWidth)
						listShift = -maxLineWidth;
					lastX = e.getX();
					lastY = e.getY();
					float x;
					float l = listShift;
					// Finds the largest-scaled item, which is the one nearest the strip's start
					// position. Because the comparison is strict and starts at 0.2, max stays 0
					// when every item is at the floor.
					int max = 0;
					float maxScale = 0.2f;
					for (int i = 0; i < Profile.ACHIEVEMENTS_COUNT; i++)
						if (!Profile.isSkipAchievement(i)) {
							GenaNode node = find(9000000 + (i + 1) * 1000);
							scale = 3 - 2 * (float) Math.sqrt(Math.abs(l)
									/ 400.0f);
							if (scale < 0.2f)
								scale = 0.2f;
							if (scale > maxScale) {
								maxScale = scale;
								max = i;
							}
							x = l + HEITH * scale / 2;
							l = x + HEITH * scale / 2;
							x -= 1.5f * HEITH;
							if (x < HEITH / 2 + 400 && x > -400 - HEITH / 2) {
								node.setTranslation(x, 0);
								node.setRenderingEnable(true);
								node.setScale(scale, scale, 1);
							} else
								node.setRenderingEnable(false);
						}
					// The title is drawn again only when the highlighted achievement changes.
					if (lastText != max) {
						redrawText(3008000, FontManager.getText(max
								+ 732),
								1);
						lastText = max;
					}
				}
			}
		}
	}

	/**
	 * Fills submenu rows from the top in a fixed order. Row 0 always appears; each optional entry
	 * takes the next free row j. pessSubmenu must check the same conditions in the same order, or
	 * a tapped row would run the wrong action.
	 */
	public void initSubmenu() {
                // The reset runs before the feature checks below, so both this method and
                // pessSubmenu see the same feature state.
                if (HCLib.isDemoVersion() || HCLib.isDefUp())
                    YourCraftProfile.reset();
		int j = 0;
		redrawText(13020000, FontManager.getText(126), 0);
		find(13014000).setRenderingEnable(true);
		find(13001000).setRenderingEnable(true);
		j++;
		if (Profile.curProfile
                        .isSupportURLAvailable()
                        && !HCLib.isDefUp()) {
			redrawText(13021000, FontManager.getText(124), 0);
			find(13015000).setRenderingEnable(true);
			find(13002000).setRenderingEnable(true);
			j++;
		}
		if (YourCraftProfile.isFeatureSupported(256L)) {
			redrawText(j * 1000 + 13020000, FontManager.getText(125), 0);
			find(j * 1000 + 13014000).setRenderingEnable(true);
			find(j * 1000 + 13001000).setRenderingEnable(true);
			j++;
		}
		if (YourCraftProfile
				.isFeatureSupported(2L)) {
			redrawText(j * 1000 + 13020000, FontManager.getText(116), 0);
			find(j * 1000 + 13014000).setRenderingEnable(true);
			find(j * 1000 + 13001000).setRenderingEnable(true);
			j++;
		}
		if (Profile.curProfile.isMoreGamesURLAvailable()) {
			redrawText(j * 1000 + 13020000, FontManager.getText(122), 0);
			find(j * 1000 + 13014000).setRenderingEnable(true);
			find(j * 1000 + 13001000).setRenderingEnable(true);
			j++;
		}
		if (Profile.isMonetizationSupported()) {
			redrawText(j * 1000 + 13020000, FontManager.getText(14), 0);
			find(j * 1000 + 13014000).setRenderingEnable(true);
			find(j * 1000 + 13001000).setRenderingEnable(true);
			j++;
		}
		// Centres the rows vertically: with three rows, allH is 160 and shift is 120.
		int allH = (j - 1) * 80;
		int shift = 200 - allH / 2;
		find(13000000).setTranslationY(shift);
		// Clears and hides the unused rows up to six.
		for (; j < 6; j++) {
			redrawText(j * 1000 + 13020000, "", 0);
			find(j * 1000 + 13014000).setRenderingEnable(false);
			find(j * 1000 + 13001000).setRenderingEnable(false);
		}
	}

	public static final int SUB_MENU_H = 200;
	public static final int SUB_MENU_SPACE = 80;

	/**
	 * pp counts only the entries whose condition holds, which repeats the row numbering from
	 * initSubmenu. For example, with no support URL and feature 256 supported, row 1 opens the
	 * discussion.
	 */
	public void pessSubmenu(int num, GL10 gl) {
                if (HCLib.isDemoVersion() || HCLib.isDefUp())
                    YourCraftProfile.reset();
		int pp = 0;
		if (num == pp++) {
			text = FontManager.getText(127);
			header = FontManager.getText(126);
			// dialogScene 0 makes the dialog's close button return to the main menu.
			dialogScene = 0;
			initScene(SCENE_MAINMENU_CUSTOMDIALOG, gl);
		}
                if (Profile.curProfile
                        .isSupportURLAvailable()
                        && !HCLib.isDefUp()) {
			if (num == pp++) {
                            Profile.curProfile.openSupportURL();
                            // Blocks the calling thread for one second after opening the URL, then
                            // ends the app.
                            SystemClock.sleep(1000);
                            HCLib.destroy();
                        }
		}
		if (YourCraftProfile
				.isFeatureSupported(256L)) {
			if (num == pp++)
				Profile.curProfile.openDiscussionURL();
		}
		if (YourCraftProfile
				.isFeatureSupported(2L)) {
			if (num == pp++) {
				if (YourCraftProfile.isServerAccount()
						&& Profile.curProfile.isScoresURLAvailable()) {
					// Scores are submitted only when they are positive and not yet submitted;
					// otherwise the scores page opens.
					if (!Profile.curProfile.isScoreSubmitted("scores")
							&& Profile.curProfile.getScores() > 0) {
						dialogScene = 0;
						text = "";
						header = "";
						Profile.curProfile.submitServerScoresAsync("scores",
								null);
					} else {
						Profile.curProfile.openScoresURL("scores", 0, 3, 3, 2);
					}
				} else {
					// Without a server account, the result comes back as a score table in
					// onEndYourCraftAction, which shows it in the custom dialog and then returns
					// to the main menu.
					dialogScene = 0;
					text = "";
					header = "";
					if (!Profile.curProfile.isScoreSubmitted("scores")
							&& Profile.curProfile.getScores() > 0) {
						dialogScene = 0;
						text = "";
						header = "";
						Profile.curProfile.submitServerScoresAsync("scores",
								"get");
					} else {
						Profile.curProfile.getServerScoresAsync("scores", 0, 3,
								3, 2, null);
					}
				}
			}
		}
		if (Profile.curProfile.isMoreGamesURLAvailable()) {
			if (num == pp++)
				Profile.curProfile.openMoreGamesURL();
		}
		if (Profile.isMonetizationSupported()) {
			if (num == pp++)
				initScene(SCENE_MAINMENU_BUYDIALOG, gl);
		}
	}

	private boolean isAviableToBay(int num) {
		return Profile.curProfile.canBuyProduct(num);
	}

	/**
	 * Passing 8006000 to processMyQuery answers an open query with no. Otherwise back is turned
	 * into each screen's close tap. Screens not listed in the switch ignore back.
	 */
	@Override
	public void onBack(GL10 gl) {
		if (!processMyQuery(8006000, gl)) {
			switch (curScene) {
				case SCENE_MAINMENU:
					if (isSubmenu)
						enableSubmenu(false);
					else
						processPressed(15002000, gl);
					break;
				case SCENE_MAINMENU_ACHIEVMENTS:
					processPressed(3004000, gl);
					break;
				case SCENE_MAINMENU_CUSTOMDIALOG:
					processPressed(5003000, gl);
					break;
				case SCENE_MAINMENU_BUYDIALOG:
					processPressed(4009000, gl);
					break;
				case SCENE_MAINMENU_OPTIONS:
					processPressed(6017000, gl);
					break;
				case SCENE_MAINMENU_PROFILES:
					processPressed(7013000, gl);
					break;
			}
		}
	}

	/**
	 * Only the back and sync buttons on the achievements screen count as interface paths.
	 */
	@Override
	public final boolean isInterfacePath(int path) {
		return curScene == SCENE_MAINMENU_ACHIEVMENTS
				&& (path == 3004000 || path == 3005000);
	}

	public static final String[] EMPTY_KEYS = new String[] {"BUILD1"};

	/**
	 * Always passes the fixed EMPTY_KEYS array to the base class and ignores the array it
	 * receives.
	 */
	@Override
	protected void processDefenceTick(String[] strDEFENCE_KEYS_REF) {
		super.processDefenceTick(EMPTY_KEYS);
	}

    /**
     * The previous screen is saved before initScene overwrites curScene. The query text is drawn
     * after initScene, so the scene setup does not replace it.
     */
    private final void showMyQuery(String text, byte queryId, GL10 gl) {
        myQuery = queryId;
        myQueryPrevScene = curScene;
        initScene(SCENE_MY_QUERY, gl);
        redrawText(8010000, text, 1);

    }

    private final void hideMyQuery(GL10 gl) {
        myQuery = MY_QUERY_NONE;
        initScene(myQueryPrevScene, gl);
    }

    /**
     * Returns true while a query is open, so callers skip their own handling. 8007000 answers yes
     * and 8006000 answers no; other taps are silent.
     */
    private final boolean processMyQuery(int path, GL10 gl) {
        final boolean bMyQueryInWork = myQuery != MY_QUERY_NONE;
        if (bMyQueryInWork) {
            if (path == 8007000 || path == 8006000)
                onMyQueryChoose(path == 8007000, gl);
            else
                bIgnoreTapSound = true;
        }
        return bMyQueryInWork;
    }

    private final void onMyQueryChoose(boolean bYes, GL10 gl) {
        switch (myQuery) {
            case MY_QUERY_EXIT: {
                if (bYes)
                    HCLib.destroy();
                else
                    hideMyQuery(gl);
                break;
            }
            case MY_QUERY_DELETE_PROFILE: {
				if (bYes) {
					// Checks the profile count again in case it changed since the query opened,
					// then sets music to match the profile that is active after the delete.
					if (ProfileManager.getProfileQty() > 1) {
						ProfileManager.deleteActiveProfile();
						if (Profile.curProfile.isMusicOn) {
							if (!GlRenderer.logo)
								SoundManager.playCurrenMusic();
						} else
							SoundManager.pauseMusic();
					}
				}
                // Every answer closes the query. Going back to the profiles screen runs its setup
                // again, which draws the current profile name.
                hideMyQuery(gl);
				break;
			}
                }
    }

    private final void checkBuyButton(int productID) {
        // Negative ids hide the buy button and clear its label.
        boolean buttton = productID > -1 && Profile.isProductSupported(productID);
        find(4004000).setRenderingEnable(buttton);
        find(4010000).setRenderingEnable(buttton);
        redrawText(4014000, buttton ?  FontManager.getText(14) : "", 0);

    }

    private final void checkOfferButton(int productID) {
        // The productID > -1 check comes first so that a negative id is never used as an index
        // into PRODUCT_TO_OFFER.
        boolean buttton = productID > -1
                && Profile.PRODUCT_TO_OFFER[productID] > -1
                && Profile.isEariningIDSupported(Profile.PRODUCT_TO_OFFER[productID]);

        find(4005000).setRenderingEnable(buttton);
        find(4011000).setRenderingEnable(buttton);
        redrawText(4015000, buttton ?  FontManager.getText(849) : "", 0);

    }

        /**
         * Button 0 is OK, the first button of the confirm box, and starts the offer purchase.
         * Other buttons do nothing. A result that is not an Integer is only printed.
         */
        @Override
    public void onResult(Object data) {
        try {
            int btn = (Integer)data;
            if (btn == 0) {
                dialogScene = curScene;
                text = "";
                header = FontManager.getText(14);
                Profile.startMonetizationAsynch(currentProduct2Buy, true);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
