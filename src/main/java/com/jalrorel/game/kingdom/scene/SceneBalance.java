/*
 * Runs a balance puzzle in which the player toggles eight power-of-two weights onto a beam until
 * their sum equals the current item's weight. Taps go through processPressed to checkItem, which
 * sums the weights on the board and builds four angle keyframes. update then steps through those
 * keyframes, one every DELAY ms, and calls redrawScene each frame. When the swing ends, checkEnd
 * checks whether the beam settled level. A level result advances to the next item once hintRemoved
 * receives ID 60, or ends the game with a score. Static fields hold the board and animation state
 * shared across these methods, and initScene must run first because it allocates maxAngle.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.StarEffectManager;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import javax.microedition.khronos.opengles.GL10;

public class SceneBalance extends BaseScene {
	/**
	 * Length in milliseconds of each of the three swing segments, so a full swing settles after
	 * about 3000 ms.
	 */
	public static final int DELAY = 1000;
	/**
	 * Four beam angles for one swing: index 0 is the start, 1 and 2 are overshoots, and 3 is the
	 * resting angle. checkEnd treats a resting angle of 0 as balanced.
	 */
	public static float[] maxAngle;
	public static boolean hintUsed = false;
	/**
	 * Weight of board slot i is 2^i, so any total from 0 to 255 can be built from a unique set of
	 * slots.
	 */
	public static int[] weith = { 1, 2, 4, 8, 16, 32, 64, 128 };
	/**
	 * Whether weight slot i is on the beam; checkItem toggles or clears it, and redrawScene shows
	 * it.
	 */
	public static boolean[] onBoard = new boolean[8];
	public static final int HINT_DELAY = 60000;
	public static final int SCENE_GAME = 0;
	public static final int SCENE_WIN = 1;
	private static final int HINT_CD = 5000;
	/**
	 * Hint node for each bit i of the item weight; a node is shown only when that bit is set.
	 */
	public static final int[] HINT_ID = { 4005000, 4004000, 4006000,
			4003000, 4007000, 4002000, 4008000, 4001000 };
	public static int curItem = -1;
	public static float curAngle = 0;
	public static int curPos = 0;
	public static long time = 0;
	/**
	 * Item node paths per scene, 9 for scene 0 and 15 for scene 1. Together they match the 24
	 * entries of itemWeith.
	 */
	public static final int[][] items = { { 6002000, 6004000, 6006000,
			6009000, 6011000, 6005000, 6007000, 6008000, 6010000 },
			{ 6012000, 6013000, 6014000, 6015000, 6016000, 6017000, 6018000,
					6019000, 6020000, 6021000, 6022000, 6023000, 6024000,
					6025000, 6026000 } };
	public static final int[][] itemTests = {
			{ 296, 297, 298, 299, 300, 301, 302, 303, 304 },
			{ 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317,
					318, 319 } };
	/**
	 * Weight of item curItem in scene s sits at index curItem + s * 9. For example, scene 1, item
	 * 0 uses index 9, which is 75.
	 */
	public static final int[] itemWeith = { 180, 45, 93, 21, 170, 80, 25, 50,
			71, 75, 91, 190, 65, 45, 50, 26, 17, 23, 76, 81, 19, 10, 41, 61 };
	/**
	 * Beam-side and board-side nodes for weight slot i; both are toggled together in redrawScene.
	 */
	public static final int[] UP_ID = { 7001000, 7002000, 7003000, 7004000,
			7005000, 7006000, 7007000, 7008000 };
	public static final int[] DOWN_ID = { 4010000, 4012000, 4014000, 4016000,
			4018000, 4020000, 4022000, 4024000 };

	private int queryDialogPath;
	public boolean showHint = false;
	public long showHintTime = 0;
	/**
	 * Time the last hint was bought, or 0 when a hint can be bought again.
	 */
	private long hintTime = 0;
	private static final XInt score = new XInt(0);
	private String timeString;

	public SceneBalance(int curScene) {
		sounds.clear();
		sounds.add("btn_down.ogg");
		sounds.add("stat01.ogg");
		sounds.add("stat02.ogg");
		sounds.add("level_win.ogg");
		sounds.add("level_start.ogg");
		loadSounds();
		gameEnd = false;
		// The last atlas index depends on the scene, 5 for the game scene and 6 otherwise.
		atlasIndexesToLoadOnStart = new int[][] { { 1, 2, 3, 4, 7,
				(curScene == SCENE_GAME ? 5 : 6) } };
		sceneData = new int[][] {
				{ 1000000, 0, 2000000, 0, 6003000, 0, 4005000, 0, 4004000, 0,
						4006000, 0, 4003000, 0, 4007000, 0, 4002000, 0,
						4008000, 0, 4001000, 0, 1001000, 0, 1002000, 0,
						8000000, 0 } };
		glowButtons = new int[][] {
				{ 5007000, 5002000 }, { 5006000, 5001000 },
				{ 5008000, 5003000 }, { 1006000, 1001000 },
				{ 1007000, 1002000 } };
		levelText = new int[] {
				5010000,
				114,
				0,
				1011000,
				229,
				1,
				1009000,
				2,
				0,
				1008000,
				3,
				0,
				8003000,
				334,
				2,
				8004000,
				335,
				2,
				8005000,
				336,
				2,
				8006000,
				322,
				2,
				8007000,
				321,
				2, };
	}

	@Override
	public void update(GL10 gl) {
		StarEffectManager.process();
		if (Main.cheat) {
			gameEnd = true;
			Main.cheat = false;
		}
		// Refills the result panel every frame once the game has ended, including when Main.cheat
		// forced the end.
		if (gameEnd) {
			find(2000000).setRenderingEnable(true);
			redrawText(2008000, FontManager.getText(139), 2);
			redrawText(2011000, FontManager.getText(140), 2);
			redrawText(2012000, timeString, 2);
			redrawText(2009000, FontManager.getText(148), 2);
			redrawText(2010000, items[curScene].length + "", 2);
			redrawText(2005000, FontManager.getText(149), 2);
			redrawText(2006000, score + "", 2);
			redrawText(2007000, FontManager.getText(20), 1);
		}
		if (showHint) {
			// Hides the bit hints after HINT_DELAY, which is 60 s.
			if (System.currentTimeMillis() - showHintTime > HINT_DELAY) {
				for (int i = 0; i < 8; ++i)
					find(HINT_ID[i]).setRenderingEnable(false);
				showHint = false;
			}

		}
		// Interpolates linearly within segment curPos. After its DELAY it moves to the next
		// segment; after segment 2 it settles on maxAngle[3] and calls checkEnd, which runs every
		// frame after that until checkItem restarts the swing.
		if (System.currentTimeMillis() - time < DELAY) {
			curAngle = maxAngle[curPos]
					+ (maxAngle[curPos + 1] - maxAngle[curPos])
					* (System.currentTimeMillis() - time) / DELAY;
			redrawScene();
		} else if (curPos < maxAngle.length - 2) {
			curPos++;
			time = System.currentTimeMillis();
		} else {
			curAngle = maxAngle[3];
			redrawScene();
			checkEnd();
		}

		// level timer
		if (!gameEnd && !showQurey) {
			redrawText(5013000, FontManager.getText(225) + " "
					+ GenaTimer.getTime(), 0);
			redrawText(5012000, FontManager.getText(224) + " "
					+ (items[curScene].length - curItem), 0);
		}

		// Re-enables buying a hint only after both the 5 s cooldown and the hint display have
		// ended.
		if (hintTime != 0 && System.currentTimeMillis() - hintTime > HINT_CD
				&& !showHint) {
			hintTime = 0;
			setHints();
		}
		super.update(gl);
	}

	@Override
	public void initScene(int scene, GL10 gl) {
		hintTime = 0;
		showHint = false;
		showHintTime = 0;
		hintUsed = false;
		showQurey = false;
		super.initScene(scene, gl);
		GenaTimer.reset();
		// Only scenes 0 and 1 reset the board, allocate maxAngle and show the first item with an
		// empty beam.
		if (scene < 2) {
			curItem = 0;
			curAngle = 0;
			curPos = 0;
			maxAngle = new float[4];
			for (int i = 0; i < onBoard.length; i++)
				onBoard[i] = false;
			checkItem(-1);
			find(3000000).setTranslation(
					0,
					-RectanglesManager.halfScreenHeight
							* RectanglesManager.scaleY + 412);
			setHints();
		}
		SoundManager.playSound("level_start.ogg");
	}

	@Override
	public void processPressed(int lastPath, GL10 gl) {
		// While the query dialog is open, only its two buttons are handled, and other taps stay
		// silent. During the tutorial no tap is handled at all.
		if (showQurey && (lastPath != 1007000) && (lastPath != 1006000)) {
			bIgnoreTapSound = true;
			return;
		}
		if (!isTutorial) {

			if (lastPath == 5006000) {
				// swap makes processMotionEvent skip the current event batch, so the tap that
				// opens the tutorial does not also close it.
				swap = true;
				isTutorial = true;
				find(8000000).setRenderingEnable(true);
				Utils.track("\\Help\\level");
				Utils.track("\\OverallHelp");
			}

			if (lastPath == 2004000)
				BuildingsSceneChooser.findLevelAndScene(-1, 6, curScene);

			switch (lastPath) {
			case 4027000:
				checkItem(0);
				break;
			case 4028000:
				checkItem(1);
				break;
			case 4029000:
				checkItem(2);
				break;
			case 4030000:
				checkItem(3);
				break;
			case 4031000:
				checkItem(4);
				break;
			case 4032000:
				checkItem(5);
				break;
			case 4033000:
				checkItem(6);
				break;
			case 4034000:
				checkItem(7);
				break;
			case 1006000:
				hideQueryDialog(1006000, gl);
				break;
			case 1007000:
				hideQueryDialog(1007000, gl);
				break;
			case 5007000:
				if (Profile.curProfile.resources[14].get() > 0) {
					if (hintTime == 0) {
						hintTime = System.currentTimeMillis();
						Profile.curProfile.resources[14].sub(1);
						hintUsed = true;
						setHints();
						find(5004000).setRenderingEnable(true);
						// Shows hint node i exactly when bit i of the item weight is set. For
						// example, 45 = 32+8+4+1 shows nodes for bits 0, 2, 3 and 5.
						for (int i = 0; i < 8; ++i)
							find(HINT_ID[i])
									.setRenderingEnable(
											((itemWeith[curItem + curScene * items[0].length] >> i) & 1) == 1);
						showHint = true;
						showHintTime = System.currentTimeMillis();
					}
				} else {
					// With no hints left, a purchase dialog opens, but only if product 0 is
					// supported.
					if (Profile.isProductSupported(0))
						showQueryDialog(0);
				}
				break;
			case 5008000:
				showQueryDialog(5008000);
				break;

			}
		}
	}

	/**
	 * Shows only the current item, hides the other scene's items, then toggles slot item, or
	 * clears the board for -1. It restarts the swing from the current angle toward the new resting
	 * angle.
	 */
	private void checkItem(int item) {
		for (int i = 0; i < items[curScene].length; i++)
			find(items[curScene][i]).setRenderingEnable(i == curItem);
		for (int i = 0; i < items[(curScene + 1) % 2].length; i++)
			find(items[(curScene + 1) % 2][i]).setRenderingEnable(false);
		int curW = 0;
		if (item != -1) {
			onBoard[item] = !onBoard[item];
			for (int i = 0; i < onBoard.length; ++i)
				if (onBoard[i])
					curW += weith[i];
		} else {
			for (int i = 0; i < onBoard.length; ++i)
				onBoard[i] = false;
		}
		maxAngle[0] = curAngle;
		if (curW > itemWeith[curItem + curScene * items[0].length]) {
			// The resting angle grows with the square root of the imbalance times 1.5. Heavier
			// weights give a positive angle and lighter ones a negative angle.
			float toPos = (float) Math.sqrt(curW - itemWeith[curItem + curScene * items[0].length]) * 3 / 2;
			float range = toPos - curAngle;
			int sign = range > 0 ? 1 : -1;
			// Worked example: a swing from 0 to 4.5 gives keyframes 0, 8.5, 2.5, 4.5. A swing from
			// 0 to -4.5 gives 0, -6.75, -3.375, -4.5, because max and min pick the smaller
			// overshoot on the negative side.
			maxAngle[1] = Math.max(toPos + sign * 4, toPos + range / 2);
			maxAngle[2] = Math.min(toPos - sign * 2, toPos - range / 4);
			maxAngle[3] = toPos;
		} else {
			// An exact match lands here with toPos = -0.0, which compares equal to 0 in checkEnd.
			float toPos = -(float) Math.sqrt(-curW + itemWeith[curItem + curScene * items[0].length]) * 3
					/ 2;
			float range = toPos - curAngle;
			int sign = range > 0 ? 1 : -1;
			maxAngle[1] = Math.max(toPos + sign * 4, toPos + range / 2);
			maxAngle[2] = Math.min(toPos - sign * 2, toPos - range / 4);
			maxAngle[3] = toPos;
		}
		curPos = 0;
		time = System.currentTimeMillis();
		redrawScene();
	}

	/**
	 * Rotates node 3000000 about -z, then moves groups 6000000 and 7000000 to the world
	 * translation, f[12] and f[13], of nodes 3001000 and 3002000. This keeps both groups attached
	 * to the rotated beam.
	 */
	private void redrawScene() {
		for (int i = 0; i < onBoard.length; ++i) {
			find(UP_ID[i]).setRenderingEnable(onBoard[i]);
			find(DOWN_ID[i]).setRenderingEnable(onBoard[i]);
		}
		find(3000000).setOrientation(curAngle, 0, 0, -1);
		float[] f = new float[16];
		GenaNode to = find(3001000);
		to.getTransformTo(CurrentData.gameWorld, f);
		find(6000000).setTranslation(f[12], f[13]);
		to = find(3002000);
		to.getTransformTo(CurrentData.gameWorld, f);
		find(7000000).setTranslation(f[12], f[13]);
		redrawText(5009000, FontManager.getText(itemTests[curScene][curItem]),
				0);

	}

	private void checkEnd() {
		// An angle of 0 happens only when the board total equals the item weight exactly.
		if (maxAngle[3] == 0) {
			// Item complete
			if (curItem == items[curScene].length - 1) {
				gameEnd = true;
				if (!hintUsed) {
					Profile.curProfile.noHintUsedInBalance = true;
					Profile.curProfile.recalcAchievments();
				}
				timeString = GenaTimer.getTime();
				// gamePoints
				score.set(0);
				// Score example: with 9 items and a game time of 40000, the bonus is (9 - 4) * 10
				// = 50, plus 9 * 20 = 180, for 230.
				if (items[curScene].length
						- (int) GenaTimer.getGameTime() / 10000 > 0) {
					score.add((items[curScene].length - (int) GenaTimer
							.getGameTime() / 10000) * 10);
				}
				score.add(items[curScene].length * 20);
				Profile.curProfile.addScores(score.get());
				Profile.curProfile.recalcAchievments();
				SoundManager.playSound("level_win.ogg");
			} else {
				SoundManager.playSound("stat01.ogg");
				showHintTime = 0;
				wellDone();
			}
			// Clearing the board sets a nonzero target angle, so checkEnd does not fire again.
			// curItem is still the finished item here, so that item is the one hidden and given
			// the star effect.
			checkItem(-1);
			GenaNode node = find(items[curScene][curItem]);
			node.setRenderingEnable(false);
			StarEffectManager.add(node);
		}

	}

	@Override
	public String getLevelFileName() {
		return "zB01";
	}

	@Override
	public String getAtlasFileName() {
		return "cB01";
	}

	/**
	 * Set on tutorial open and consumed by the next processMotionEvent call.
	 */
	private boolean swap;

	/**
	 * The hint count label stays blank when fewer than 2 hints remain. Node 5004000 is shown only
	 * when none remain.
	 */
	private void setHints() {
		if (Profile.curProfile.resources[14].get() < 2) {
			redrawText(5011000, "", 0);
		} else {
			redrawText(5011000, Profile.curProfile.resources[14] + "",
					0);
		}
		find(5004000).setRenderingEnable(false);
		if (Profile.curProfile.resources[14].get() <= 0)
			find(5004000).setRenderingEnable(true);
	}

	@Override
	public void playTapSound(int path) {
		switch (path) {
		case 4027000:
		case 4028000:
		case 4029000:
		case 4030000:
		case 4031000:
		case 4032000:
		case 4033000:
		case 4034000:
			SoundManager.playSound("stat02.ogg");
			break;
		default:
			super.playTapSound(path);
			break;
		}
	}

	@Override
	public final boolean isInterfacePath(int path) {
		return false;
	}

	@Override
	public void processMotionEvent() {
		// Outside the skipped batch, any ACTION_UP event closes the tutorial overlay.
		if (swap)
			swap = false;
		else {
			for (MotionEvent event : events) {
				if (isTutorial)
					if (event.getAction() == MotionEvent.ACTION_UP) {
						isTutorial = false;
						find(8000000).setRenderingEnable(false);
					}
			}
		}
	}

	@Override
	public void hintRemoved(int ID) {
		super.hintRemoved(ID);
		// ID 60 ends the completed-item hint, so the next item is shown on an empty board.
		if (ID == 60) {
			curItem++;
			checkItem(-1);
		}
	}

	@Override
	public void showQueryDialog(int path) {
		queryDialogPath = path;
		showQurey = true;
		find(1000000).setRenderingEnable(true);
		GenaTimer.startPause();
		if (path == 5008000) {
			find(1011000).setRenderingEnable(true);
			find(1010000).setRenderingEnable(false);
			redrawText(1011000, FontManager.getText(229), 1);
			redrawText(1009000, FontManager.getText(2), 0);
		} else if (path == 0) {
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(0) + "\n"
					+ FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		} else if (queryDialogPath == -10) {
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(6) + "\n"
					+ FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		}
	}

	@Override
	public void hideQueryDialog(int path, GL10 gl) {
		// Confirming a leave exits through findLevelAndScene. Confirming a purchase closes the
		// dialog but keeps the timer paused until onEndPurchase.
		if (path == 1007000) {
			if (queryDialogPath == 5008000) {
				gameEnd = false;
				find(1000000).setRenderingEnable(false);
				showQurey = false;
				BuildingsSceneChooser.findLevelAndScene(-2, 6, curScene);
			} else if (queryDialogPath == 0) {
				Profile.startMonetizationAsynch(0, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			} else if (queryDialogPath == -10) {
				Profile.startMonetizationAsynch(6, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			}
		} else if (path == 1006000) {
			find(1000000).setRenderingEnable(false);
			showQurey = false;
			GenaTimer.endPause();
		}
	}

	@Override
	public void onEndPurchase(String productID) {
		setHints();
		// The timer resumes only if no dialog reopened while the purchase ran.
		if (!showQurey)
			GenaTimer.endPause();
	}

	@Override
	public void processApplyProduct(int id) {
		super.processApplyProduct(id);
		switch (id) {
		case 0:
			setHints();
			break;
		case 6:
			Main.openMenu();
			setHints();
			break;
		}

	}

	@Override
	public void onBack(GL10 gl) {
		// Back closes the tutorial first, then cancels an open dialog, and otherwise opens the
		// leave dialog.
		if (isTutorial) {
			isTutorial = false;
			find(8000000).setRenderingEnable(false);
		} else {
			if (showQurey)
				processPressed(1006000, gl);
			else
				processPressed(5008000, gl);
		}

	}
}
