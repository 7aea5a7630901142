/*
 * Runs a drag-and-rotate puzzle scene: pieces start scattered at random spots and right-angle
 * rotations, and each one snaps onto its target once it is close enough and turned the right way.
 * initScene reads each piece's target from its node's world transform, locks a few pieces in place
 * and scatters the rest. processMotionEvent drags and rotates pieces, and checkWright snaps them,
 * detects completion and scores. Static arrays indexed in parallel (objects, tapzones, placed,
 * objectPleces, objectPlecesCur) hold the per-piece state. The hint button slides one piece home
 * through NodeMover, whose onArrived callback reruns the check.
 */
package com.jalrorel.game.kingdom.scene;

import android.graphics.Rect;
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
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.NodeMoverListaner;
import com.jalrorel.game.kingdom.util.NodeToPoint;
import com.jalrorel.game.kingdom.util.StarEffectManager;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ScenePazzle  extends BaseScene implements NodeMoverListaner{

	/**
	 * Cooldown in milliseconds after a hint; update clears hintTime once it passes and refreshes
	 * the hint button.
	 */
	private static final int HINT_CD = 5000;
	/**
	 * Reset in initScene and set when a hint is spent; if it is still false on completion, the
	 * profile's noHintUsedInPuzzle flag is set.
	 */
	public static boolean hintUsed = false;

	/**
	 * Target {x, y, angle} per piece, filled in initScene with angle 0.
	 */
	private static float[][] objectPleces = new float[][]{};
	private static float[][] objectPlecesCur = new float[][]{};
	private static int[] objects = new int[]{};
	private static int[] tapzones = new int[]{};
	/**
	 * Count of pieces that start already placed, by scene index: 2, 4 or 6.
	 */
	private static int[] locked = new int[]{2,4,6};
	
	/**
	 * One row per curScene of piece node ids; each tap zone id in tapzonesAll at the same index is
	 * the piece id plus 2000.
	 */
	private static int[][] objectsAll = new int[][]{ // нужно установить на место!
		{6000000,10000000,11000000,12000000,13000000,14000000,15000000,16000000,17000000,7000000,8000000,9000000},
		{6000000,13000000,14000000,15000000,16000000,17000000,18000000,19000000,20000000,7000000,8000000,9000000,10000000,11000000,12000000},
		{6000000,17000000,19000000,20000000,21000000,22000000,23000000,24000000,25000000,7000000,8000000,9000000,10000000,11000000,12000000,13000000,14000000,15000000,16000000,18000000},
	};
	private static int[][] tapzonesAll = new int[][]{
		{6002000,10002000,11002000,12002000,13002000,14002000,15002000,16002000,17002000,7002000,8002000,9002000},
		{6002000,13002000,14002000,15002000,16002000,17002000,18002000,19002000,20002000,7002000,8002000,9002000,10002000,11002000,12002000},
		{6002000,17002000,19002000,20002000,21002000,22002000,23002000,24002000,25002000,7002000,8002000,9002000,10002000,11002000,12002000,13002000,14002000,15002000,16002000,18002000},
	};
	
	private static boolean[] placed = new boolean[]{false,false,false};
	
	/**
	 * down and object describe the current drag; lastX and lastY are the last pointer position in
	 * screen pixels.
	 */
	public static boolean down = false;
	public static int object = -1;
	public static float lastX = -1.0F,lastY = -1.0F;
	
	/**
	 * World-space bounds the dragged piece's centre must stay inside; a move that would leave it
	 * is ignored and the piece keeps its position.
	 */
	public static final Rect rect = new Rect(-310 + 9,-200,310 - 9,200);

	/**
	 * levelText is read as triples; the first value of each triple is a node id such as 3009000 or
	 * 5003000.
	 */
	public ScenePazzle(int scene){
		sounds.clear();
		sounds.add("btn_down.ogg");
		sounds.add("ispy_remove_item.ogg");
		sounds.add("level_win.ogg");
		sounds.add("level_start.ogg");
				
		loadSounds();

		curScene = scene;

		atlasIndexesToLoadOnStart = new int[][]{{1,2,3,4,5}};
		sceneData = new int[][]{
				{1000000,0,2000000,0,5000000,0}
		};
		glowButtons = new int [][]{
				{3007000,3002000},
				{3006000,3001000},
				{3008000,3003000},
				{1006000,1001000},
				{1007000,1002000}};
		levelText = (new int[]{3009000,114,0 ,1011000,229,1, 1009000,2,0,1008000,3,0, 5003000, 333,2,
				5004000,332,2, 5005000,331,2, 5006000,322,2, 5007000,321,2});
	}

	@Override
	public void processMotionEvent() {
		for (MotionEvent e: events){
			if (e.getAction() == MotionEvent.ACTION_UP){
				// swap is set by the help button, so the up event of that same press is skipped
				// instead of closing the tutorial it just opened.
				if (!swap) {
					if (isTutorial){
						isTutorial = false;
						find(5000000).setRenderingEnable(false);
						return;
					}
				}
				else swap = false;
				// a short tap rotates the held piece by 90 degrees
				if ((e.getEventTime() - e.getDownTime()) < 200){
					if (down && object != -1){
						objectPlecesCur[object][2] += 90;
						// Angles wrap into 0..270, e.g. 270 + 90 = 360 becomes 0, so they can be
						// compared with the target angle of 0.
						if(objectPlecesCur[object][2] >= 360){
							objectPlecesCur[object][2] -= 360;
						}
						find(objects[object]).setOrientation(objectPlecesCur[object][2], 0, 0, 1);
						find(objects[object]).setTranslation(objectPlecesCur[object][0], objectPlecesCur[object][1], 0);
						SoundManager.playSound("btn_down.ogg");
					}
				}
				down = false;
				// swapCheck is set by a hint press; checking here would snap that piece before its
				// move animation ends, so the check waits for onArrived.
				if (!swapCheck) checkWright();
				swapCheck = false;
			}else if (e.getAction() == MotionEvent.ACTION_DOWN){
				down = false;
				// If several unplaced zones match, the loop keeps the last one, and object is
				// cleared when none does.
				int lastPressed = RectanglesManager.getRectanglePath(e.getX(), e.getY());
				if (lastPressed != -1){
					for (int i = 0;i < tapzones.length;++i){
						if (lastPressed == tapzones[i] && !placed[i]){
							down = true;
							object = i;
							lastX = e.getX();
							lastY = e.getY();
						}
					}
				}
				if (!down) object = -1;
			}else if (e.getAction() == MotionEvent.ACTION_MOVE){
				if (object != -1){
					// Screen deltas are scaled into world units and Y is negated because screen Y
					// grows downward; e.g. a 10 px move right with scaleX 0.5 shifts the piece by
					// 5.
					float objX = (e.getX() - lastX) * RectanglesManager.scaleX + objectPlecesCur[object][0];
					float objY = (-e.getY() + lastY) * RectanglesManager.scaleY + objectPlecesCur[object][1];

					if (rect.contains((int)(objX), (int)(objY))){
						objectPlecesCur[object][0] = objX;
						objectPlecesCur[object][1] = objY;
					}
					// z of 5 lifts the dragged piece above the rest; snapped pieces are set to z
					// -1.
					find(objects[object]).setTranslation(objectPlecesCur[object][0], objectPlecesCur[object][1], 5);

					lastX = e.getX();
					lastY = e.getY();

					// Checking during the move snaps a piece while it is still held; checkWright
					// then clears object, which ends the drag.
					checkWright();
				}
			}
		}
	}

	private boolean swap;
	private String timeString;

	/**
	 * A piece snaps when its angle is within 1 degree of the target and its squared distance is
	 * under 225; e.g. offsets 9 and 11 give 202 and snap, while 9 and 12 give 225 and do not.
	 */
	private void checkWright(){
		for (int i = 0;i < tapzones.length;++i){
			if (!placed[i] && (Math.abs(objectPlecesCur[i][2] - objectPleces[i][2]) < 1)){
				if ((objectPlecesCur[i][0] - objectPleces[i][0]) * (objectPlecesCur[i][0] - objectPleces[i][0])
						+ (objectPlecesCur[i][1] - objectPleces[i][1]) * (objectPlecesCur[i][1] - objectPleces[i][1]) < 15 * 15){
					placed[i] = true;
					find(objects[i]).setTranslation(objectPleces[i][0], objectPleces[i][1], -1);
					StarEffectManager.add(objectPleces[i][0], objectPleces[i][1]);
					find(tapzones[i]).setRenderingEnable(false);

					SoundManager.playSound("ispy_remove_item.ogg");

					object = -1;
				}
			}
		}
		
		// The scene is only complete when every piece is placed; gameEnd stops a second
		// completion, because this runs on each move, each tap release and each hint arrival.
		for (int i = 0;i < tapzones.length;++i){
			if (!placed[i]) return;
		}
		if (gameEnd) return;
		gameEnd = true;
		if (!hintUsed)
		{
			Profile.curProfile.noHintUsedInPuzzle = true;
			Profile.curProfile.recalcAchievments();
		}
		SoundManager.playSound("level_win.ogg");
		timeString = GenaTimer.getTime();
		Profile.curProfile.minPazzleTime[curScene].set((int) GenaTimer.getGameTime());
		Profile.curProfile.recalcAchievments();
		// Score is pieces × 20 plus a positive time bonus of (pieces − gameTime/10000) × 10; e.g.
		// 12 pieces and gameTime 50000 give 240 + 70 = 310.
		score.set(0);
		if (objects.length - (int) GenaTimer.getGameTime() / 10000 > 0) score.add((objects.length - (int) GenaTimer.getGameTime() / 10000) * 10);
		score.add(objects.length * 20);

		Profile.curProfile.addScores(score.get());
		Profile.curProfile.recalcAchievments();
	}

	@Override
	public void processPressed(int lastPath, GL10 gl) {
		// While the dialog is open, only its two buttons act; any other press is swallowed and
		// marked so it plays no tap sound.
		if (showQurey){
			if (lastPath != 1007000 && lastPath != 1006000)
			{
				bIgnoreTapSound = true;
				return;
			}
		}

		if (lastPath == 3006000) {
			isTutorial = true;
			swap = true;
			find(5000000).setRenderingEnable(true);
			Utils.track("\\Help\\level");
			Utils.track("\\OverallHelp");
		}
		
		if (lastPath == 2004000)
			BuildingsSceneChooser.findLevelAndScene(-1, 8, curScene);
			
			// With no hints left, the purchase dialog for product 0 opens if that product is
			// supported; otherwise a hint is spent only when no cooldown is running.
			if (lastPath == 3007000) {
				if (Profile.curProfile.resources[14].get() <= 0){
					if (Profile.isProductSupported(0)){
						showQueryDialog(0);
					}
				}else{
					if (hintTime == 0){
						swapCheck = true;
						hintTime = System.currentTimeMillis();
						Profile.curProfile.resources[14].sub(1);
						hintUsed = true;
						setHints();
						// The cover over the hint button is shown after setHints here, and update
						// hides it again once HINT_CD has passed.
						find(3004000).setRenderingEnable(true);
						// move the first unplaced piece to its target
						for (int i = 0; i < placed.length; ++i)
						{
							if(!placed[i])
							{
								find(objects[i]).setOrientation(objectPleces[i][2], 0, 0, 1);
								NodeMover.nodesToMove.add(new NodeToPoint(find(objects[i]),
										objectPlecesCur[i][0], objectPlecesCur[i][1],
										objectPleces[i][0], objectPleces[i][1], 1000, this));
								// The current pose is set to the target at once while the node is
								// still animating; checkWright, run from onArrived, then snaps it.
								objectPlecesCur[i][0] = objectPleces[i][0];
								objectPlecesCur[i][1] = objectPleces[i][1];
								objectPlecesCur[i][2] = objectPleces[i][2];
								break;
							}
						}
					}
				}
			}
			
			if (lastPath == 3008000){
				showQueryDialog(3008000);
			}
			
			if (lastPath == 1007000){
				hideQueryDialog(1007000, gl);
			}
			if (lastPath == 1006000){
				hideQueryDialog(1006000, gl);
			}
		}
	
	private final XInt score = new XInt(0);

	private long hintTime = 0;
	private boolean swapCheck = false;

	@Override
	public String getLevelFileName() {
		// Scene index 0 gives "zP01"; getAtlasFileName builds "cP01" the same way.
		return "zP0"+(1+curScene);
	}

	@Override
	public String getAtlasFileName() {
		return "cP0"+(1+curScene);
	}

	@Override
	public void initScene(int scene, GL10 gl){

		setExitButtonID(3008000);

		hintUsed = false;
		GenaTimer.reset();
		
		// Seeded from the clock, so locked pieces and start positions differ each run.
		Random r = new Random(System.currentTimeMillis());
		
		super.initScene(scene, gl);
		float[] f = new float[16];
		
		// Per-scene rows replace the static arrays, and the parallel arrays are reallocated to the
		// piece count.
		objects = objectsAll[curScene];
		tapzones = tapzonesAll[curScene];
		
		placed = new boolean[objects.length];
		objectPleces = new float[objects.length][];
		objectPlecesCur = new float[objects.length][];
		ArrayList<Integer> lock = new ArrayList<Integer>();
				
		// pick random pieces that start already in place; piece 11 is never picked
		for (int i = 0;i < locked[curScene];++i){
			int t = r.nextInt(objects.length);
			// Redraws until the index is new and not 11, so each locked piece is distinct.
			while (lock.contains(t) || t == 11){
				t = r.nextInt(objects.length);
			}
			lock.add(t);
		}
		// Scattered pieces start outside this inner rectangle: x is drawn from -300..299 and y
		// from -150..149, and draws inside it are repeated, e.g. x 240 is kept.
		Rect rSmall = new Rect(-290 + 55, -200 + 56, 290 - 55, 200 - 56);
		
		for (int i = 0;i < objects.length;++i){
			GenaNode node = find(objects[i]);
			
			// f[12] and f[13] are the translation part of the 4×4 world transform, used as the
			// piece's target position.
			node.getTransformTo(CurrentData.gameWorld, f);
			objectPleces[i] = new float[]{f[12],f[13],0};
			
			if(!lock.contains(i)){
				int x = r.nextInt(600) - 300;
				int y = r.nextInt(300) - 150;
				while (rSmall.contains(x, y)){
					x = r.nextInt(600) - 300;
					y = r.nextInt(300) - 150;
				}
				
				// Random start angle is 0, 90, 180 or 270, so short taps can always reach the
				// target angle 0.
				objectPlecesCur[i] = new float[]{x,y,(r.nextInt(4) * 90)};				

				node.setTranslation(objectPlecesCur[i][0], objectPlecesCur[i][1]);
				node.setOrientation(objectPlecesCur[i][2], 0, 0, 1);
				placed[i] = false;
			}else{
				// Locked pieces sit on their target, count as placed and have their tap zone
				// hidden so they cannot be picked up.
				placed[i] = true;
				objectPlecesCur[i] = new float[]{f[12],f[13],0};
				node.setTranslation(objectPlecesCur[i][0], objectPlecesCur[i][1]);
				node.setOrientation(objectPlecesCur[i][2], 0, 0, 1);
				find(tapzones[i]).setRenderingEnable(false);
			}
		}
		
		setHints();

		SoundManager.playSound("level_start.ogg");
		// Starts the hint chain; hintRemoved follows 50 with 51 after 1000, 51 with 52 after 2000
		// and 52 with 53 after 15000.
		addHint(50);
	}

	private void setHints(){
		// The count text is blanked below 2, and the cover node 3004000 is shown only when no
		// hints remain.
		if (Profile.curProfile.resources[14].get() < 2)
			redrawText(3010000, "", 0);
		else
			redrawText(3010000, ""+Profile.curProfile.resources[14], 0);
		find(3004000).setRenderingEnable(false);
		if(Profile.curProfile.resources[14].get() <= 0)
			find(3004000).setRenderingEnable(true);
	}

	private int queryDialogPath;

	@Override
	public void showQueryDialog( int path ){
		// The exit dialog cannot open after the puzzle is finished; each opening pauses the hint
		// and the game timer.
		if (path == 3008000 && gameEnd) return;

		queryDialogPath = path;
		showQurey = true;

		pauseHint();
		find(1000000).setRenderingEnable(true);
		GenaTimer.startPause();

		if (path == 3008000){
			find(1011000).setRenderingEnable(true);
			find(1010000).setRenderingEnable(false);
			redrawText(1011000, FontManager.getText(229), 1);
			redrawText(1009000, FontManager.getText(2), 0);
		} else if( path == 0 ){
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(0) + "\n" + FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		} else if( queryDialogPath == -10){
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(6) + "\n" + FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		}
	}

	@Override
	public void hideQueryDialog( int path, GL10 gl ){
		// Confirming the exit dialog leaves the scene, while confirming a purchase starts it
		// without ending the pause, which onEndPurchase ends instead; cancelling closes the dialog
		// and resumes the timer.
		if( path == 1007000 ){
			if( queryDialogPath == 3008000 ){
				gameEnd = false;
				find(1000000).setRenderingEnable(false);
				showQurey = false;
				BuildingsSceneChooser.findLevelAndScene(-2, 8, curScene);
			} else if( queryDialogPath == 0 ){
				Profile.startMonetizationAsynch(0, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			} else if( queryDialogPath == -10 ){
				Profile.startMonetizationAsynch(6, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			}
		} else if( path == 1006000 ){
			find(1000000).setRenderingEnable(false);
			showQurey = false;
			GenaTimer.endPause();
		}
	}
	
	@Override
	public void onEndPurchase(String message){
		setHints();
		// The timer resumes only if no other dialog has opened meanwhile.
		if (!showQurey) GenaTimer.endPause();
	}
	
	@Override
	public void processApplyProduct(int productIndex){
		super.processApplyProduct(productIndex);
		switch( productIndex )
		{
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
		// exit dialog.
		if ( isTutorial ) {
			isTutorial = false;
			find(5000000).setRenderingEnable( false );
		} else if (showQurey) {
			processPressed(1006000, gl);
		} else {
			processPressed(3008000, gl);
		}
	}
	@Override
	public final boolean isInterfacePath( int path ) {
		return path == 3006000 ||
				path == 2004000 ||
				path == 3007000 ||
				path == 3008000 ||
				path == 1007000 ||
				path == 1006000;
	}

	@Override
	public void hintRemoved(int ID) {
		switch ( ID ) {
		case 50: addHint(51, 1000); break;
		case 51: addHint(52, 2000); break;
		case 52: addHint(53, 15000); break;
		}
	}

	@Override
	public void onArrived(GenaNode node) {
		// Called by NodeMover when a hinted piece reaches its target, and completes the snap that
		// the tap release skipped.
		checkWright();
	}

	@Override
	public void update(GL10 gl) {
		StarEffectManager.process();

		// The cheat flag ends the scene at once and clears pending hints.
		if (Main.cheat){
			gameEnd = true;
			Main.cheat = false;
			removeHints();
		}

		// Once gameEnd is set, the result panel and its texts are redrawn every frame; score shows
		// the last value checkWright computed.
		if ( gameEnd ) {
			find(2000000).setRenderingEnable( true );
			
			redrawText(2008000, FontManager.getText(139), 2);
			redrawText(2011000, FontManager.getText(140), 2);
			redrawText(2012000, timeString, 2);
			redrawText(2009000, FontManager.getText(147), 2);
			redrawText(2010000, "" + objects.length, 2); 
			redrawText(2005000, FontManager.getText(149), 2);
			redrawText(2006000, score + "", 2);
			redrawText(2007000, FontManager.getText(20), 1);
		}
		
		if(!gameEnd && !showQurey)
			redrawText(3012000, FontManager.getText(225) + " " + GenaTimer.getTime(), 0);

		// When the cooldown has passed, hintTime is cleared so the next hint press is accepted.
		if (hintTime != 0 && System.currentTimeMillis() - hintTime > HINT_CD){
			hintTime = 0;
			setHints();
		}
		
		super.update(gl);
	}
}
