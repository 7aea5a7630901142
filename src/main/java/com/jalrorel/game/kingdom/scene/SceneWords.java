/*
 * Runs a letter-swap puzzle: initScene splits a phrase into two rows at its space, shuffles a copy
 * into currentWord and builds one tile group and one text node per slot. Two taps, or a hint,
 * queue two NodeToPoint animations, and onArrived fires once per node to write the swapped letter
 * into currentWord and the node's text. check lights the marker of each slot holding the right
 * letter; when currentWord equals wrightWord the game ends and a score is added to the profile.
 * Swap state is shared through static fields, and input stays blocked until swapFromCode is back
 * to '-'.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaLetterMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.NodeMoverListaner;
import com.jalrorel.game.kingdom.util.NodeToPoint;
import com.jalrorel.game.kingdom.util.OurMath;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import javax.microedition.khronos.opengles.GL10;

public class SceneWords extends BaseScene implements NodeMoverListaner {
	/**
	 * Hint cooldown in milliseconds, measured against hintTime with System.currentTimeMillis in
	 * update.
	 */
	private static final int HINT_CD = 5000;

	/**
	 * Target letters with the space removed; currentWord holds the board, and the puzzle is solved
	 * when the two match at every index.
	 */
	public static StringBuffer wrightWord = new StringBuffer("helloWorld");
	public static StringBuffer currentWord = new StringBuffer("ehloloWdlr");
	public static GenaGroup[] lettersGroup;
	public static GenaTextarea[] letters;

	/**
	 * ID of the template tile group that initScene duplicates once per slot and then hides.
	 */
	public static int groupID = 4000000;
	public static int letterID = 123;
	public static int selectionID = 3000;
	/**
	 * selectionID and goodID name child nodes inside each tile group: the selection highlight and
	 * the correct-position marker.
	 */
	public static int goodID = 2000;
	public static int badID = 1000;

	public static int lettW = 72;
	public static int lettH = 72;

	/**
	 * User ID of the tile group picked by the first tap, or -1 when nothing is selected.
	 */
	public static int lastTapped = -1;
	public static int swapFrom = -1;
	public static int swapTo = -1;
	/**
	 * '-' means no swap animation is in flight; processPressed ignores taps while it holds a
	 * letter.
	 */
	public static char swapFromCode = '-';
	public static char swapToCode = '-';
	/**
	 * Index where the second row starts; it is the position of the space in the source phrase.
	 */
	public static int newLine = 5;

	private boolean swap;
	private long hintTime = 0;
	private String timeString;
	public static boolean hintUsed = false;
	
	public final static XInt score = new XInt(0);
	/**
	 * Counts player swaps (hint swaps are not counted) and feeds both the result screen and the
	 * score.
	 */
	public final XInt permutations = new XInt(0);

	public SceneWords() {
		super();
		sounds.clear();
		sounds.add("btn_down.ogg");
		sounds.add("level_win.ogg");
		sounds.add("level_start.ogg");
		atlasIndexesToLoadOnStart = new int[][]{{1,2,3,4,5}};

		sceneData = new int[][] {
				{1000000, 0, 2000000, 0, 5000000, 0},
		};
		glowButtons = new int[][] {
				{3008000, 3002000},
				{3007000, 3001000},
				{3009000, 3003000},
				{1006000, 1001000},
				{1007000, 1002000},
		};
		levelText = new int[] {
				3010000, 114, 0,
				1011000, 229, 1,
				1009000, 2, 0,
				1008000, 3, 0,

				5004000, 342, 2,
				5005000, 343, 2,
				5003000, 344, 2,
				5006000, 322, 2,
				5007000, 321, 2,
		};
	}

	@Override
	public void processPressed(int path, GL10 gl) {
		// While a query dialog is open, only its two buttons (1007000, 1006000) get through; other
		// taps are dropped without the tap sound.
		if(showQurey && path!= 1007000 && path!= 1006000)
			bIgnoreTapSound = true;
		else{
			if (isTutorial||swapFromCode!='-') {
				return;
			} 

			if (path == 3007000) {
				// swap makes the next processMotionEvent skip its batch, so the events of this
				// press do not close the tutorial straight away.
				isTutorial=true;
				swap=true;
				find(5000000).setRenderingEnable(true);
				Utils.track("\\Help\\level");
				Utils.track("\\OverallHelp");
			} else if (path == 2004000) {
				BuildingsSceneChooser.findLevelAndScene(-1, 9, curScene);
			} else if (path == 3009000) {
				showQueryDialog(path);
			} else if (path == 1007000) {
				hideQueryDialog(1007000, gl);				
			} else if (path == 1006000) {
				hideQueryDialog(1006000, gl);
			} else if (path == 3008000) {
				if (Profile.curProfile.resources[14].get() > 0) {
					// hintTime is non-zero during the cooldown, so a second hint press within
					// HINT_CD does nothing while hints remain.
					if (hintTime == 0) {
						hintTime = System.currentTimeMillis();
						Profile.curProfile.resources[14].sub(1);hintUsed=true;
						setHints();
						// Keeps the hint button overlay shown for the cooldown; update calls
						// setHints after HINT_CD to restore the state that matches the remaining
						// count.
						find(3004000).setRenderingEnable(true);
						swapFrom=-1;

						for(int i = 0; i < currentWord.length(); i++){
							if(currentWord.charAt(i) != wrightWord.charAt(i)) {
								if(swapFrom == -1) {
									swapFrom = i;
									// Searches from swapFrom onward for the letter that belongs at
									// the first wrong slot, so swapTo is always at or after
									// swapFrom.
									swapTo = currentWord.indexOf(""+ wrightWord.charAt(i), swapFrom);
									swapFromCode = currentWord.charAt(swapFrom);
									swapToCode = currentWord.charAt(swapTo);
									// Text node IDs equal their group ID plus length·1000000; with
									// length 10 and swapTo 3 this is (10+3+10)·1000000 = 23000000.
									NodeMover.nodesToMove.add(new NodeToPoint(find((wrightWord.length() + swapTo + 10) *1000000),
											getX(swapTo), getY(swapTo), getX(swapFrom),getY(swapFrom), 200, this));
									NodeMover.nodesToMove.add(new NodeToPoint(find((wrightWord.length() + swapFrom + 10) *1000000), 
											getX(swapFrom), getY(swapFrom), getX(swapTo),getY(swapTo), 200, this));
									break;
								}
							}
						}
					}
				}else if(Profile.isProductSupported(0))
					showQueryDialog(0);
			} else {
				if(isTutorial)return;
				if(lastTapped == -1) {
					int tappedGroup = getTappedGroup(path);
					if(tappedGroup != -1) {
						// Group IDs are (slot+10)·1000000, so group 12000000 gives slot 2.
						swapFrom = (tappedGroup / 1000000) - 10;
						lastTapped = tappedGroup;
						find(tappedGroup).find(selectionID).setRenderingEnable(true);
					}
				} else {
					int tappedGroup = getTappedGroup(path);
					if(tappedGroup != -1) {
						find(lastTapped).find(selectionID).setRenderingEnable(false);
						swapTo = (tappedGroup / 1000000) - 10;
						permutations.add(1);
						// tappedGroup plus length·1000000 is the text node of slot swapTo; it
						// moves to swapFrom while the other node moves the opposite way.
						NodeMover.nodesToMove.add(new NodeToPoint(find(wrightWord.length() * 1000000 + tappedGroup),
								getX(swapTo), getY(swapTo), getX(swapFrom), getY(swapFrom), 200, this));
						NodeMover.nodesToMove.add(new NodeToPoint(find(lastTapped + wrightWord.length() * 1000000), 
								getX(swapFrom), getY(swapFrom), getX(swapTo), getY(swapTo), 200, this));
						// Recording both letters before either animation arrives lets onArrived
						// tell the two nodes apart by their current text.
						swapFromCode = currentWord.charAt(swapFrom);
						swapToCode = currentWord.charAt(swapTo);
						lastTapped = -1;
					}
				}
			} 
		}
	}

	@Override
	public void initScene(int curScene, GL10 gl) {

		setExitButtonID(3009000);
		hintUsed=false;
		GenaTimer.reset();
		super.initScene(curScene, gl);

		switch (curScene) {
		// The chosen phrase must contain a space: its index becomes newLine and the space is
		// deleted.
		case 0: wrightWord = new StringBuffer(FontManager.getText(292)); break;
		case 1: wrightWord = new StringBuffer(FontManager.getText(293)); break;
		case 2: wrightWord = new StringBuffer(FontManager.getText(294)); break;
		case 3: wrightWord = new StringBuffer(FontManager.getText(295)); break;
		}
		newLine = wrightWord.indexOf(" ");
		wrightWord = wrightWord.deleteCharAt(newLine);

		currentWord = new StringBuffer(wrightWord);
		// Shuffles by swapping two random indices once per letter; a and b may be equal, and slots
		// can end up unchanged.
		for (int i = 0; i < currentWord.length(); i++) {
			int a = OurMath.random(wrightWord.length());
			int b = OurMath.random(wrightWord.length());
			char s = currentWord.charAt(a);
			currentWord.setCharAt(a, currentWord.charAt(b));
			currentWord.setCharAt(b, s);
		}

		lettersGroup = new GenaGroup[wrightWord.length()];
		letters = new GenaTextarea[wrightWord.length()];
		for(int i = 0; i < wrightWord.length(); i++) {
			// Each slot gets a copy of the template group, with both its selection and its correct
			// marker hidden.
			GenaGroup newGroup = (GenaGroup) find(groupID).duplicate();
			newGroup.setUserID((i + 10) * 1000000);
			lettersGroup[i] = newGroup;
			CurrentData.gameWorld.addChild(newGroup);
			newGroup.setTranslation(getX(i), getY(i));
			newGroup.find(selectionID).setRenderingEnable(false);
			newGroup.find(goodID).setRenderingEnable(false);

			GenaTextarea gt = new GenaTextarea();
			// The text node ID is the group ID offset by length·1000000, which is how tap and hint
			// code find the node for a slot.
			gt.setUserID((wrightWord.length() + (i + 10)) * 1000000);
			gt.setTextwidth(lettW);
			gt.setTextheight(lettH);
			gt.setScale(1.5f, 1.5f, 1.5f);
			gt.setTextalign(GenaLetterMesh.AA_CC_FONT);
			gt.setAlign(SceneConstants.NO_ALIGN);
			gt.setText("" + currentWord.charAt(i), 1);
			gt.setTranslation(getX(i), getY(i), 15);
			CurrentData.gameWorld.addChild(gt);
		}
		find(groupID).setRenderingEnable(false);
		setHints();
		// Lights the markers of letters the shuffle left in their correct place.
		check();
		SoundManager.playSound("level_start.ogg");

		addHint(54);
	}

	@Override
	public String getLevelFileName() {
		return "zW01";
	}

	@Override
	public String getAtlasFileName() {
		return "cW01";
	}

	@Override
	public void hintRemoved(int ID) {
		// Chains the tutorial hints 54, 55, 56, each shown 1000 after the previous one is removed.
		if(ID == 54)
			addHint(55, 1000);
		else if(ID == 55)
			addHint(56, 1000);
	}

	private void check() {

		for(int i = 0; i < wrightWord.length(); i++) {
			if(wrightWord.codePointAt(i) == currentWord.codePointAt(i))
				find((i + 10) * 1000000).find(goodID).setRenderingEnable(true);
			else
				find((i + 10) * 1000000).find(goodID).setRenderingEnable(false);
		}
	}

	@Override
	public void onArrived(GenaNode node) {
		GenaTextarea gt = (GenaTextarea) node;
		// The node holding swapToCode is the one from slot swapTo: it takes swapFromCode and snaps
		// back to swapTo. Clearing swapFromCode makes the other node, whichever arrives first,
		// take the else branch. Both arrival orders leave each slot holding the other's letter.
		if(gt.getText().charAt(0) == swapToCode && swapFromCode != '-') {
			gt.setText("" + swapFromCode, 1);
			currentWord.setCharAt(swapTo, swapFromCode);
			gt.setTranslation(getX(swapTo), getY(swapTo));
			swapFromCode = '-';
			check();
		} else {
			gt.setText("" + swapToCode, 1);
			currentWord.setCharAt(swapFrom, swapToCode);
			gt.setTranslation(getX(swapFrom), getY(swapFrom));
			check();
		}

		for(int i = 0; i < currentWord.length(); i++) {
			if(currentWord.charAt(i) != wrightWord.charAt(i)) return;
		}
		// The no-hint achievement flag is set only when no hint was bought since initScene.
		if (!hintUsed) {
			Profile.curProfile.noHintUsedInWords = true;
			Profile.curProfile.recalcAchievments();
		}
		gameEnd = true; 
		SoundManager.playSound("level_win.ogg");
		timeString = GenaTimer.getTime();
		score.set(0);
		// Time bonus: for length 10 and game time 35000, 35000/10000 = 3 gives (10−3)·10 = 70.
		if (wrightWord.length()-(int)GenaTimer.getGameTime()/10000>0)
			score.add((wrightWord.length()-(int)GenaTimer.getGameTime()/10000)*10);
		// Swap bonus: for length 10 and 12 swaps, 12 < 40 so (20−12)·20 = 160 is added, then the
		// base 10·20 = 200.
		if ((wrightWord.length()*4-permutations.get())>0)
			score.add((wrightWord.length()*2-permutations.get())*20);
		score.add(wrightWord.length()*20);
		Profile.curProfile.addScores(score.get());
		Profile.curProfile.recalcAchievments();		
	}

	/**
	 * Returns the user ID of the tapped node's parent when that parent is a letter tile group,
	 * else -1.
	 */
	private int getTappedGroup(int path) {
		int ret = -1;

		GenaNode gn = find(path);
		if(gn.getParent() != null) {
			for(int i = 0; i < wrightWord.length(); i++) {
				if(gn.getParent().getUserID() == (i + 10) * 1000000) {
					return gn.getParent().getUserID();
				}
			}			
		}
		return ret;
	}

	/**
	 * Centres each row; integer math with newLine 5 and lettW 72 gives slot 0 at −180+36 = −144.
	 * Slots from newLine on are centred by the second row's own width.
	 */
	public static float getX(int i) {
		if(i < newLine) {
			return (-newLine * lettW / 2) +(i * lettW) + lettW /2;
		} else {
			return (-((currentWord.length() * lettW - newLine * lettW) / 2)) + ((i - newLine) * lettW) + lettW /2;
		}
	}

	/**
	 * The first row sits half a letter above the origin and the second half a letter below it.
	 */
	public static float getY(int i) {
		if(i < newLine) {
			return lettH /2;
		} else {
			return -lettH/2;
		}	
	}

	@Override
	public void update(GL10 gl) {
		// The cheat flag ends the game at once, without setting the score or the time string.
		if(Main.cheat){
			gameEnd=true;
			Main.cheat=false;
			removeHints();
		}
		
		// Redraws the result panel every frame while the game is over.
		if(gameEnd) {
			find(2000000).setRenderingEnable(true);

			redrawText(2008000, FontManager.getText(139), 2);
			redrawText(2011000, FontManager.getText(140), 2);
			redrawText(2012000, timeString, 2);
			redrawText(2009000, FontManager.getText(145), 2);
			redrawText(2010000, ""+permutations, 2);
			redrawText(2005000, FontManager.getText(149), 2);
			redrawText(2006000, ""+score, 2);
			redrawText(2007000, FontManager.getText(20), 1);
		}
		if(!gameEnd && !showQurey)
			redrawText(3013000, FontManager.getText(225) + " " + GenaTimer.getTime(), 0);

		// Ends the hint cooldown once HINT_CD has passed and refreshes the hint count and button
		// overlay.
		if(hintTime != 0 &&(System.currentTimeMillis() - hintTime) > HINT_CD) {
			hintTime = 0;
			setHints();
		} 
		super.update(gl);
	}

	private void setHints() {
		// The count label is left empty unless at least two hints remain; the 3004000 overlay is
		// shown when none remain.
		if (Profile.curProfile.resources[14].get() < 2)
			redrawText(3011000, "", 0);
		else
			redrawText(3011000, "" + Profile.curProfile.resources[14], 0);

		find(3004000).setRenderingEnable(false);
		if(Profile.curProfile.resources[14].get() <= 0) 
			find(3004000).setRenderingEnable(true);		
	}

	@Override
	public void processMotionEvent() {
		if (swap)
			swap=false;
		else
		for (MotionEvent event : events) {
			// The tutorial overlay closes on the first release seen after the skipped batch.
			if(isTutorial && event.getAction() == MotionEvent.ACTION_UP) {				
				isTutorial=false;
				find(5000000).setRenderingEnable(false);
			}
		}
	}

	private int queryDialogPath ;

	@Override
	public	void showQueryDialog(int path){
		// The exit dialog is not opened once the game has ended.
		if ((path==3009000)&&(gameEnd))return;
		queryDialogPath=path;
		showQurey = true;				
		pauseHint();
		find(1000000).setRenderingEnable(true);
		// The game timer stays paused until cancel (1006000) or onEndPurchase ends the pause.
		GenaTimer.startPause();
		if (path==3009000){
			find(1011000).setRenderingEnable(true);
			find(1010000).setRenderingEnable(false);
			redrawText(1011000, FontManager.getText(229), 1);
			redrawText(1009000, FontManager.getText(2), 0);
		}else if (path==0) {
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(0)+"\n"+FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		}else
		if (queryDialogPath==-10) {
			find(1011000).setRenderingEnable(false);
			find(1010000).setRenderingEnable(true);
			redrawText(1010000, Profile.getProductDescription(6)+"\n"+FontManager.getText(775), 1);
			redrawText(1009000, FontManager.getText(14), 0);
		}		
	}
	
	@Override
	public	void hideQueryDialog(int path, GL10 gl){
		// Confirm leaves the scene for the exit dialog, or starts an async purchase of product 0
		// or 6; the pause is not ended here.
		if (path==1007000){
			if (queryDialogPath==3009000) {			
				gameEnd=false;
				find(1000000).setRenderingEnable(false);
				showQurey = false;
				BuildingsSceneChooser.findLevelAndScene(-2, 9, curScene);
			}else if(queryDialogPath==0){
				Profile.startMonetizationAsynch(0, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;				
			}else if(queryDialogPath==-10){
				Profile.startMonetizationAsynch(6, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;				
			}
		}else if (path==1006000){
	find(1000000).setRenderingEnable(false);
			showQurey = false;
			GenaTimer.endPause();
		}		
	}
	
	@Override
	public void onEndPurchase(String sku){
		setHints();
		// Resumes the timer only when no dialog is still open.
		if (!showQurey)
			GenaTimer.endPause();
	}
	
	@Override
	public void processApplyProduct(int productID) {
		super.processApplyProduct(productID); 
		switch (productID) { 
		case 0:			
			setHints();
			break;
		case 6:
			Main.openMenu();
			setHints();
			break; 
		default:
			break;
		}
	}

	@Override
	public void onBack(GL10 gl){
		// Back is ignored during the tutorial; otherwise it cancels an open dialog or opens the
		// exit dialog.
		if(isTutorial) 
			return;
		else
			if(showQurey) 
				processPressed(1006000, gl);
			else
				processPressed(3009000, gl);
	};	
	@Override
	public final boolean isInterfacePath(int path) {
		// No path counts as an interface path in this scene.
		return false;		
	}

}
