/*
 * Runs a level in which the player pans a scaled picture and taps listed objects; each found
 * object flies to a fixed point while the labels, counters, hints, miss penalties and final score
 * update. Per-level tables give each group as pairs of a tapped node and a flown node. Group 0 is
 * always tappable and refills hints, while groups 1 onward are listed and tappable at most
 * objToFindCount at a time. processPressed handles taps, processObject recounts groups and ends
 * the level, processMotionEvent pans and counts misses, and update drives the timers and the
 * result panel. objects, names, collected and objToFindCount are static, so they hold the level
 * built last.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.ISpyHintEffect;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.NodeMoverListaner;
import com.jalrorel.game.kingdom.util.NodeToPoint;
import com.jalrorel.game.kingdom.util.StarEffectManager;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class SceneISpy extends BaseScene implements NodeMoverListaner
{
	/**
	 * Found count per group, indexed like objects and reset in initScene; a group is done when its
	 * count reaches objects[i].length / 2.
	 */
	private static int[] collected;
	/**
	 * Total objects in groups 1 onward, recomputed by each processObject call; group 0 never
	 * counts toward finishing the level.
	 */
	private static int maxObjects;
	/**
	 * One entry per level, picked by the constructor's level. Each level is a list of groups, and
	 * each group is a flat list of pairs: the even entry is the node id a tap must hit, and the
	 * odd entry after it is the node that is flown away or pointed at by a hint.
	 */
	public static int[][][] ALL_objects = 
	{
		{{5016000, 5001000, 5017000, 5002000, 5014000, 5003000, 5015000, 5004000}, {5024000, 5011000}, {5023000, 5010000}, {5022000, 5009000}, {5021000, 5008000}, {5020000, 5007000}, {5019000, 5006000}, {5018000, 5005000}},
		{{5057000, 5001000, 5055000, 5002000, 5056000, 5003000}, {5067000, 5018000, 5066000, 5017000, 5065000, 5016000, 5064000, 5015000, 5063000, 5014000}, {5077000, 5047000, 5076000, 5046000, 5075000, 5045000, 5074000, 5044000, 5073000, 5043000}, {5082000, 5052000, 5081000, 5051000, 5080000, 5050000, 5079000, 5049000, 5078000, 5048000}, {5062000, 5013000, 5061000, 5012000, 5060000, 5011000, 5059000, 5010000, 5058000, 5009000}, {5072000, 5033000, 5071000, 5032000, 5070000, 5031000, 5069000, 5030000, 5068000, 5029000}},
		{{5043000, 5001000, 5041000, 5003000, 5042000, 5002000}, {5048000, 5008000, 5047000, 5007000, 5046000, 5006000, 5045000, 5005000, 5044000, 5004000}, {5058000, 5018000, 5057000, 5017000, 5056000, 5016000, 5055000, 5015000, 5054000, 5014000}, {5053000, 5013000, 5052000, 5012000, 5051000, 5011000, 5050000, 5010000, 5049000, 5009000}, {5068000, 5028000, 5067000, 5027000, 5066000, 5026000, 5065000, 5025000, 5064000, 5024000}, {5063000, 5023000, 5062000, 5022000, 5061000, 5021000, 5060000, 5020000, 5059000, 5019000}},
		{{5066000, 5002000, 5065000, 5003000, 5064000, 5001000}, {5101000, 5061000, 5100000, 5060000, 5099000, 5059000, 5098000, 5058000, 5097000, 5057000}, {5096000, 5047000, 5095000, 5046000, 5094000, 5045000, 5093000, 5044000, 5092000, 5043000}, {5076000, 5013000, 5075000, 5012000, 5074000, 5011000, 5073000, 5010000, 5072000, 5009000}, {5091000, 5037000, 5090000, 5036000, 5089000, 5035000, 5088000, 5034000, 5087000, 5033000}, {5071000, 5005000, 5070000, 5008000, 5069000, 5007000, 5068000, 5006000, 5067000, 5004000}, {5086000, 5021000, 5084000, 5017000, 5081000, 5023000, 5083000, 5019000, 5085000, 5022000, 5080000, 5020000, 5079000, 5018000, 5082000, 5016000, 5078000, 5015000, 5077000, 5014000}},
		{{5056000, 5001000, 5057000, 5003000, 5058000, 5002000}, {5088000, 5053000, 5087000, 5052000, 5086000, 5051000, 5085000, 5050000, 5084000, 5049000}, {5083000, 5038000, 5082000, 5037000, 5081000, 5036000, 5080000, 5035000, 5079000, 5034000}, {5078000, 5026000, 5077000, 5028000, 5076000, 5027000, 5075000, 5025000, 5074000, 5024000}, {5073000, 5023000, 5072000, 5022000, 5071000, 5021000, 5070000, 5020000, 5069000, 5019000}, {5068000, 5013000, 5067000, 5012000, 5066000, 5011000, 5065000, 5010000, 5064000, 5009000}, {5063000, 5008000, 5062000, 5007000, 5061000, 5006000, 5060000, 5005000, 5059000, 5004000}},
		{{5057000, 5001000, 5058000, 5002000, 5056000, 5003000}, {5083000, 5038000, 5082000, 5037000, 5081000, 5036000, 5080000, 5035000, 5079000, 5034000}, {5073000, 5023000, 5072000, 5022000, 5071000, 5021000, 5070000, 5020000, 5069000, 5019000}, {5063000, 5013000, 5062000, 5012000, 5061000, 5011000, 5060000, 5010000, 5059000, 5009000}, {5078000, 5033000, 5077000, 5032000, 5076000, 5031000, 5075000, 5030000, 5074000, 5029000}, {5093000, 5048000, 5092000, 5047000, 5091000, 5046000, 5090000, 5045000, 5089000, 5044000}, {5088000, 5043000, 5087000, 5042000, 5086000, 5041000, 5085000, 5040000, 5084000, 5039000}, {5068000, 5018000, 5067000, 5017000, 5066000, 5016000, 5065000, 5015000, 5064000, 5014000}},
		{{5057000, 5002000, 5058000, 5003000, 5056000, 5001000}, {5072000, 5022000, 5069000, 5019000, 5073000, 5023000, 5071000, 5021000, 5070000, 5020000}, {5063000, 5008000, 5062000, 5007000, 5061000, 5006000, 5060000, 5005000, 5059000, 5004000}, {5087000, 5039000, 5086000, 5038000, 5085000, 5037000, 5084000, 5036000, 5083000, 5035000, 5082000, 5034000, 5081000, 5033000, 5080000, 5032000, 5079000, 5031000, 5078000, 5030000, 5077000, 5029000, 5088000, 5040000, 5076000, 5028000, 5075000, 5027000, 5074000, 5026000}, {5068000, 5013000, 5067000, 5012000, 5066000, 5011000, 5065000, 5010000, 5064000, 5009000}},
		{{5105000, 5003000, 5104000, 5001000, 5106000, 5002000}, {5123000, 5030000, 5125000, 5032000, 5126000, 5033000, 5124000, 5031000, 5122000, 5029000}, {5138000, 5058000, 5141000, 5061000, 5140000, 5060000, 5139000, 5059000, 5137000, 5057000}, {5131000, 5043000, 5130000, 5042000, 5129000, 5041000, 5128000, 5040000, 5127000, 5039000}, {5121000, 5023000, 5120000, 5022000, 5119000, 5021000, 5118000, 5020000, 5117000, 5019000}, {5111000, 5013000, 5110000, 5012000, 5109000, 5011000, 5108000, 5010000, 5107000, 5009000}, {5151000, 5071000, 5150000, 5070000, 5149000, 5069000, 5148000, 5068000, 5147000, 5067000}, {5136000, 5052000, 5135000, 5051000, 5134000, 5050000, 5133000, 5049000, 5132000, 5048000}, {5146000, 5066000, 5145000, 5065000, 5144000, 5064000, 5143000, 5063000, 5142000, 5062000}, {5156000, 5101000, 5155000, 5100000, 5154000, 5099000, 5153000, 5098000, 5152000, 5097000}, {5116000, 5018000, 5115000, 5017000, 5114000, 5016000, 5113000, 5015000, 5112000, 5014000}}
	};
	
	/**
	 * Groups of the current level, taken from ALL_objects by the constructor; being static, a
	 * newer instance replaces it for an older one.
	 */
	public static int[][] objects;
	
	public static int[] names = new int[0]; // text ids of the object group names
	
	/**
	 * Each row has one entry fewer than its ALL_objects row, since group 0 has no label, and
	 * processObject reads it backwards: group i uses names[names.length - i], so in level 0 group
	 * 1 shows 239 and group 7 shows 241.
	 */
	public static int[][] ALL_names = 
	{
		{241, 238, 237, 235, 236, 240, 239},
		{243, 244, 245, 246, 247},
		{249, 250, 251, 252, 253},
		{260, 256, 259, 255, 257, 258},
		{262, 263, 265, 266, 267, 264},
		{269, 270, 271, 272, 274, 273, 275},
		{279, 280, 277, 278},
		{282, 283, 284, 285, 286, 287, 288, 289, 290, 291}
	};
	
	/**
	 * Label slots for the listed group names: slots 0 to 2 when three groups are listed, and only
	 * slot 1 when objToFindCount is 1.
	 */
	public static int[] textArea = {3012000, 3013000, 3014000, 3015000};
	
	
	/**
	 * Game times of up to four previous finds, oldest first, read by the speed achievement check
	 * in processPressed.
	 */
	public final ArrayList<Long> timeOfFlare = new ArrayList<Long>(4);

	/**
	 * Only picks the level's tables and registers assets; the per-run state is set in initScene.
	 */
	public SceneISpy(int level) 
	{
		super();
		
		// Every sound this class plays by name is listed here before loadSounds().
		sounds.clear();
		sounds.add("btn_down.ogg");
		sounds.add("ispy_hit.ogg");
		sounds.add("ispy_miss.ogg");
		sounds.add("ispy_remove_item.ogg");
		sounds.add("level_win.ogg");
		sounds.add("level_start.ogg");

		loadSounds();
		
		// One row per level, matching the eight entries of ALL_objects.
		atlasIndexesToLoadOnStart = new int[][]
		{ 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5}, 
			{1,2,3,4,5} 
		};
		
		sceneData = new int[][] {{1000000, 0, 2000000, 0, 6000000, 0}};
		
		glowButtons = new int[][] {
		//glowButton, shell
		{3008000, 3002000}, 
		{3007000, 3001000}, 
		{3009000, 3003000}, 
		{1006000, 1001000}, 
		{1007000, 1002000} };
		
		// Triples of node id, text id and the same third argument redrawText takes; the 1011000
		// and 1009000 triples match the text showQueryDialog redraws for the exit dialog.
		levelText = new int[] {
		3010000, 114, 0, 
		1011000, 229, 1, 
		1009000, 2, 0, 
		1008000, 3, 0, 
		6003000, 338, 2, 
	         6004000, 337, 2, 6005000, 339, 2, 6006000, 322, 2, 6007000, 321, 2, 6008000, 341, 0};
		// level must be 0 to 7; through curScene it also picks the level and atlas file names.
		objects = ALL_objects[level];
		names = ALL_names[level];
		curScene = level;
	}
	
	@Override
	public void initScene(int level, GL10 gl) 
	{
		// Works on a local copy of the profile counts; in this class they are written back only
		// when processObject finishes the level.
		XInt.copyArray(Profile.curProfile.resources, resources); // load resources
		
		// The counters are set back here so that a repeated initScene on the same object starts
		// from zero.
		hints_collected.set(0);
    {
      setExitButtonID(3009000);
    }
		timeToWait = 0;
		missclick.set(0);
		hintUses = false;
		// objToFindCount is static, so it is restored to 3 on each run before level 0 lowers it to
		// 1.
		objToFindCount = 3;
		super.initScene(level, gl);
		
		if ( level == 0 )
		{
			objToFindCount = 1;
		}
		
		// collected must exist before processObject(-1), which records nothing but draws the first
		// labels and hides the groups past the listed window.
		collected = new int[objects.length];
		processObject(-1);
		setHints();

		// scale enlarges the picture on narrow screens and also widens the pan limits;
		// halfScreenWidth 160 gives 1.25, and from 400 up it stays 1.0.
		if ( RectanglesManager.halfScreenWidth >= 400 ) scale = 1.0f; else
			scale = 1.25f - (RectanglesManager.halfScreenWidth - 160)/480;
		// 4002000 stays hidden until update shows it during a miss wait.
		find(4002000).setRenderingEnable(false);
		find(4002000).setScale(2, 2, 1);
		find(5000000).setScale(scale, scale, 1);
		find(5000000).setTranslation(curX, curY);
		// Game time restarts here; the speed achievement, the time bonus and the timer text all
		// read it.
		GenaTimer.reset();
		
		if (level == 0) {
		  // Level 0 starts the hint chain at step 0 after 1000; hintRemoved then queues each
		  // following step.
		  addHint(0, 1000); // add first hint
		}
		
		SoundManager.playSound("level_start.ogg");
		
	}
	
	/**
	 * How many unfinished groups from 1 onward are listed and tappable at once.
	 */
	private static int objToFindCount = 3;
	
	/**
	 * Pan offset; curY is kept in the screen-down sense, so the picture receives it negated.
	 */
	private float curX = 0, curY = 0;
	private float dragX, dragY;
	/**
	 * Set when the help button opens the tutorial, so the next processMotionEvent pass is skipped
	 * and the release of that same tap does not close it again.
	 */
	private boolean swap;
	private final XInt missclick = new XInt(0);
	/**
	 * Wall-clock time until which object taps are blocked after rapid misses; 0 means no wait is
	 * running.
	 */
	private long timeToWait = 0;
	/**
	 * Times of the latest misses, at most four, read by checkForWait.
	 */
	private final ArrayList<Long> missclickTime = new ArrayList<Long>(3);
	
	//process touching screen
	@Override
	public void processMotionEvent() 
	{
		if ( swap ) { swap = false; return; }
		
		// While a dialog is open, touches neither pan the picture nor count as misses.
		if (showQurey) 
		{
			move = false;
			return;
		}
		
		for (MotionEvent event : events) 
		{
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_UP:
					
					if ( isTutorial )
					{
						isTutorial = false;
						find(6000000).setRenderingEnable(false);
						move = false;
						return;
					}
					
					// A release counts as a miss only when no object or button was hit this frame
					// (processPressed clears bCheck4Missclick), the level is running, the touch
					// lies below the top strip of 35 screen units and the gesture was not a drag.
					if ( bCheck4Missclick && !gameEnd )
					{
						if ( event.getY() > 35.0f / RectanglesManager.scaleY )
						{
							if ( !move ) 
							{
								// During a wait the release is not counted again but still goes
								// through checkForWait, so further rapid misses can extend the
								// block.
								if ( timeToWait == 0 )
								{
									bMissclick = true;
									missclick.add(1);
								}
								
								checkForWait();
							}
						}
					}
					move = false;
					break;
				case MotionEvent.ACTION_DOWN:
					dragX = event.getX();
					dragY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// w2 reduces to 400 * scale minus the half screen width in world units, and h2
					// likewise with 300: with scale 1, scaleX 1 and halfScreenWidth 320, w2 is 80.
					// Each axis moves only if the new offset stays strictly inside the limits, so
					// a step that would cross one is dropped, not clamped.
					move = true;
					float w2 =  ((float)((400f / RectanglesManager.scaleX * scale) - RectanglesManager.halfScreenWidth)) * RectanglesManager.scaleX;
					float h2 =  ((float)((300f / RectanglesManager.scaleY * scale) - RectanglesManager.halfScreenHeight)) * RectanglesManager.scaleY;
					if ( curX + event.getX() - dragX < w2 && curX + event.getX() - dragX > -w2) 
						curX += event.getX() - dragX;
					if ( curY + event.getY() - dragY < h2 && curY + event.getY() - dragY > -h2) 
						curY += event.getY() - dragY;
					// The drag origin advances on every event, so each move applies only the
					// change since the previous one.
					dragX = event.getX();
					dragY = event.getY();
					find(5000000).setTranslation(curX,-curY);
					break;
				default: break;
			}
			// Both nodes follow the finger, converted from screen pixels to centred world units
			// with y flipped; update decides which of the two is visible.
			find(4001000).setTranslation((event.getX() - RectanglesManager.halfScreenWidth) * RectanglesManager.scaleX, 
					(-event.getY() + RectanglesManager.halfScreenHeight) * RectanglesManager.scaleY);
			find(4002000).setTranslation((event.getX() - RectanglesManager.halfScreenWidth) * RectanglesManager.scaleX, 
					(-event.getY() + RectanglesManager.halfScreenHeight) * RectanglesManager.scaleY);
		}
	}

	/**
	 * Wall-clock start of the hint cooldown; 0 means the hint button can be used.
	 */
	private long hintTime = 0;

	/**
	 * Hint cooldown in milliseconds, also the delay before the later tutorial hint steps.
	 */
	private final static int HINT_CD = 5000;
	
	@Override
	public void hintRemoved(int hin) {
		if ( !gameEnd)
		{
			int time = hin > 2 ? HINT_CD : 500;
			if ( hin < 5 ) addHint(hin+1, time);
			if ( hin == 0 ) setUpWorldForHint( hintDescription[1][3] );
			if ( hin == 2 ) setUpWorldForHint( hintDescription[3][3] );
		}
	}
	
	private boolean move=false;
	private boolean found = false;
	private float scale = 2;
	/**
	 * Index 14 is the hint stock that this class spends, raises and shows.
	 */
	private final XInt[] resources = XInt.createArray(Profile.RESOURCES_COUNT, 0);
	private boolean hintUses = false;
	private final XInt hints_collected = new XInt(0);
	
	private final XInt score = new XInt(0);
	
	/**
	 * Frame flags that update resets: bCheck4Missclick lets a release count as a miss, bMissclick
	 * records one, and bPathPressed records a press.
	 */
	private boolean bCheck4Missclick = false;
	private boolean bMissclick = false;
	private boolean bPathPressed = false;
	
	@Override
	public void processPressed(int id, GL10 gl) {
		
		// Any press marks the frame as a hit, which keeps processMotionEvent from counting the
		// release as a miss; only the object branch turns the check back on.
		bPathPressed = true;
		bCheck4Missclick = false;
		
		// While a dialog is shown, only its two buttons are handled; any other press just silences
		// the tap sound.
		if (showQurey && id != 1007000 && id != 1006000 ) bIgnoreTapSound = true;
		else
		{			
			if (id == 3007000) 
			{
				isTutorial = true;
				swap = true;
				find(6000000).setRenderingEnable(true);
				pauseHint();
				
				Utils.track("\\Help\\level");
				Utils.track("\\OverallHelp");
			} else
			if (id == 2004000)
    {
      // Leaving from level 0 loads a fixed level and scene; other levels go back through
      // BuildingsSceneChooser with curScene.
      if (curScene == 0) {
        SceneProcessor.loadLevel(5, 2);
      } else {
        BuildingsSceneChooser.findLevelAndScene(-1, 7, curScene);
      }
    } else
			if (id == 3008000) 
			{
				if (!gameEnd) 
				{
					// A hint needs at least one in stock and no running cooldown; with none left,
					// the purchase dialog for product 0 opens when that product is supported.
					if ( resources[14].get() > 0 ) {
						if (hintTime == 0) {
							hintTime = System.currentTimeMillis();
							resources[14].sub(1);
							hintUses = true;
						  setHints();
							find(3004000).setRenderingEnable(true);
							Utils.track("\\UsedHint\\LevelHog" + (curScene + 1));
							
							boolean bContinue = true;
							
							// The search starts at group 1, so group 0 is never pointed at, and
							// stops at the first pair whose tap node is still shown, which skips
							// found objects and the groups processObject hides.
							for (int i = 1; i < objects.length && bContinue; i++) 
							{
								for (int j = 0; j < objects[i].length && bContinue; j += 2) {
									if (find(objects[i][j]) != null && find(objects[i][j + 1]) != null && find(objects[i][j]).isRenderingEnabled() ) 
									{
										setUpWorldForHint(objects[i][j + 1]);
										GenaNode obj = find(objects[i][j + 1]);
										if (obj != null)
										{
											NodeMover.nodesToMove.add(new ISpyHintEffect(obj));
										}
										
										bContinue = false;
									}
								}
							}
						}
					} else
					{
					  if ( Profile.isProductSupported(0) ) showQueryDialog(0);
					}
				}
			} else if ( id == 3009000 ) {
			  showQueryDialog(id);
			} else if ( id == 1007000 ) {
			  hideQueryDialog(id, gl);
			} else if (id == 1006000) {
			  hideQueryDialog(id, gl);
			} else {
			  // While the miss wait runs, object taps are ignored and count toward extending it.
			  if ( timeToWait != 0 ) { checkForWait(); return; }
			  found = false;
			  
			  bCheck4Missclick = true;
			 
			  // cnt is the number of unfinished groups before group i, so group i is tappable only
			  // within the first objToFindCount unfinished groups: with three listed, groups 1 and
			  // 2 done and 3 to 6 open, group 5 sees cnt 2 and is tappable while group 6 sees 3
			  // and is not.
			  int cnt = 0;
			  
			  for (int i = 0; i < objects.length; i++) {
			    for (int j = 0; j < objects[i].length; j += 2) 
			    {
			      boolean norm = i == 0;
			      if (id == objects[i][j] && ( norm || cnt < objToFindCount )) 
			      {
			        find(objects[i][j]).setRenderingEnable(false);
			        
			        GenaNode node = find(objects[i][j+1]);
			        
			        if ( node != null ) {
			          if (norm) {
			            hints_collected.add(1);
			          }			          
			          
			          //check if the last five were collected fast enough to get the achievement
	    				long currentTime = GenaTimer.getGameTime();
	    				// Example: with 0, 5, 10 and 15 s stored, a find at 28 s gives 28000 - 0
	    				// <= 30000, so the flag is set; then 0 s is dropped and 28 s appended.
	    				if (timeOfFlare.size() == 4) {
	    					if (currentTime - timeOfFlare.get(0) <= 30000) {
	    						Profile.curProfile.hogSpeedCollect = true;
	    						Profile.curProfile.recalcAchievments();
	    					}
	    					timeOfFlare.remove(0);
	    				}
	    				timeOfFlare.add(currentTime);
	    				StarEffectManager.add(node);
	    				
	    				
			          // The node is moved under the game world at its current world position
			          // (f[12], f[13] of its transform) on layer 99, so panning no longer shifts
			          // it and it draws above the picture while it flies.
			          float [] f = new float[16];
			          node.getTransformTo(CurrentData.gameWorld, f);
			          node.getParent().removeChild(node);
			          ((GenaMesh)node).setLayer(99);
			          CurrentData.gameWorld.addChild(node);
			          node.setTranslation(f[12], f[13], 99);
			          
			          if ( !norm )
			          {
			          	// Group items fly to (-350, 220) and hint items to (0, 220) over 1000;
			          	// this scene is the listener, so onArrived hides each one on arrival.
			          	NodeMover.nodesToMove.add(new NodeToPoint(node, f[12], f[13], -350, 220, 1000, this));
			          } else
			          {
			        	  NodeMover.nodesToMove.add(new NodeToPoint(node, f[12], f[13], 0, 220, 1000, this));
			        	  // A hint item adds one to the stock; the hint display is refreshed
			        	  // through setHints only when no cooldown runs, while the count text is
			        	  // redrawn either way.
			        	  resources[14].add(1);
			        	  if ( hintTime == 0 ) { hintTime = 0; setHints(); }
				  			  redrawText(3011000, "" + resources[14], 0);
				  			 
				  			  Utils.track("\\FoundHint\\LevelHog" + (curScene + 1));
			          }
			          found = true;
			          
			          move = false;
			          
			          bCheck4Missclick = false;
			          
			          // The return skips the cnt update and the final move reset, after
			          // processObject has already recounted the groups.
			          clearControlEvents();
			          
			          processObject(i);
			          return;
			        }
			      }
			    }
			    if (i != 0 && collected[i] < (objects[i].length / 2) )
			      cnt++;
			  }
			}
			
			move = false;
		}
	}

	/**
	 * Records one find in group curCollected (-1 records none), then redraws the labels, hides
	 * groups beyond the listed window, updates the remaining count and, once nothing is left, ends
	 * and scores the level.
	 */
	private void processObject(int curCollected) 
	{
		boolean makelastvisible = false;
		
		if ( curCollected != -1 ) 
		{
			collected[curCollected]++;
			if ( collected[curCollected] == objects[curCollected].length / 2 )
			{
				makelastvisible = true;
			}
		}
		
		// counter is the number of unfinished groups met so far; every object of a group reached
		// once counter has hit objToFindCount is hidden.
		int counter = 0;
		for (int i = 1; i < objects.length; i++) {
      for (int j = 0; j < objects[i].length; j += 2) 
      {
        // This condition does not depend on j, so when a group has just finished, every object of
        // the unfinished group now at the last visible position is shown.
        if ( makelastvisible && counter == objToFindCount - 1 && collected[i] < objects[i].length / 2 ) find(objects[i][j]).setRenderingEnable(true);
      	if ( counter >= objToFindCount )
      	{
      		find(objects[i][j]).setRenderingEnable(false);
      	}
      }
			if ( (collected[i] < ( objects[i].length /2 )) && counter < objToFindCount ) 
			{
				// The label shows the name and how many are still missing: a group of 10 entries
				// holds 5 objects, so after 2 finds it reads (3).
				redrawText(textArea[objToFindCount == 1 ? (counter+1) : counter],
						FontManager.getText(names[names.length - i]) + " (" +(( objects[i].length /2 ) - collected[i]) + ')', 0);
				counter++;
			}	
		}
		
		// all is minus the total found, so maxObjects + all is the number still missing in groups
		// 1 onward; finds in group 0 do not count here.
		int all = 0;
		maxObjects = 0;
		for (int i = 1; i < objects.length; i++) 
		{
			maxObjects += objects[i].length / 2;
			all -= collected[i];
		}
		
		if ( maxObjects + all == 0 )
		{	  
			// gameEnd makes update show the result panel and stops misses and the exit dialog.
			gameEnd = true;
			
			XInt.copyArray(resources, Profile.curProfile.resources);
			Profile.curProfile.hogHintCollected.add(hints_collected.get());
			
			if (!hintUses) 
			  Profile.curProfile.noHintUsedInHog = true;

			// Example: 50 objects, game time 200000 and 5 misses give (50 - 20) * 10 = 300 for
			// time, (50 - 20) * 20 = 600 for accuracy and 50 * 20 = 1000 for finding, 1900 in all;
			// a bonus is skipped once its difference is not positive.
			score.set(0);
			if (maxObjects - ((int) GenaTimer.getGameTime() / 10000) > 0) {
			  score.add((maxObjects - ((int) GenaTimer.getGameTime() / 10000)) * 10); //add score for time
			}
			// Three misses or fewer set the accuracy flag.
			if ( missclick.get() <= 3) Profile.curProfile.hogAccurateCollect = true; 
			Profile.curProfile.recalcAchievments();
			if (maxObjects - missclick.get() * 4 > 0) {
			  score.add((maxObjects - missclick.get() * 4) * 20); //add score for missclick
			}
			score.add(maxObjects * 20); //add score for collected
			Profile.curProfile.addScores(score.get());
			Profile.curProfile.recalcAchievments();
			timeString = GenaTimer.getTime();
			SoundManager.playSound("level_win.ogg");
		}
		
		// The remaining count text is also drawn by the -1 call from initScene.
		redrawText(3016000, FontManager.getText(224) + ' ' + (maxObjects + all), 0);
		for ( int i = counter; i < objToFindCount; i++ )
		{
			// Clears each unused slot, using the same slot offset as the labels above.
			redrawText(textArea[objToFindCount == 1 ? (i+1) : i], "", 0);
		}
	}
	
	@Override
	public String getLevelFileName() {
		// The level file name ends with the level index, so level 3 gives zI03.
		return "zI0" + curScene;
	}
	
	@Override
	public String getAtlasFileName() {
		// The atlas name is built the same way, so level 3 gives cI03.
		return "cI0" + curScene;
	}

	@Override
	public void onArrived(GenaNode node) {
		node.setRenderingEnable(false);
		SoundManager.playSound("ispy_remove_item.ogg");
	}
	
	@Override
	public void update(GL10 gl) 
	{
		StarEffectManager.process();
		
		// The cheat flag ends the level without going through processObject, so no score is
		// computed, and is cleared so it acts only once.
		if ( Main.cheat )
		{
			removeHints();
			gameEnd = true;
			Main.cheat = false;
		}
		
		// The result texts are redrawn on every frame while gameEnd holds.
		if (gameEnd) {
		    find(2000000).setRenderingEnable(true);
	        redrawText(2008000, FontManager.getText(139), 2);
		    redrawText(2011000, FontManager.getText(140), 2);
		    redrawText(2012000, timeString, 2);
		    redrawText(2009000, FontManager.getText(142), 2);
		    redrawText(2010000, "" + missclick, 2);
		    redrawText(2005000, FontManager.getText(149), 2);
		    redrawText(2006000, "" + score, 2);
		    redrawText(2007000, FontManager.getText(20), 1);
	    }
		
		// The timer text freezes while the level is over, a dialog is open or the tutorial shows.
		if ( !gameEnd && !showQurey && !isTutorial ) { redrawText(3017000, FontManager.getText(225) + ' ' + GenaTimer.getTime(), 0); }
		
		// The hint cooldown uses wall-clock time, so it keeps running through a game-time pause.
		if ( hintTime != 0 )
		{
			long ftime = System.currentTimeMillis() - hintTime;
			if ( ftime > HINT_CD )
			{
				hintTime = 0;
				setHints();
			}
		}
		
		// After the wait 4001000 is shown again; during it 4002000 takes its place.
		if ( timeToWait != 0 )
		{
			long time = System.currentTimeMillis();
			if ( time > timeToWait )
			{
				timeToWait = 0;
				find(4002000).setRenderingEnable(false);
				find(4001000).setRenderingEnable(true);
			} else
			{
				find(4002000).setRenderingEnable(true);
				find(4001000).setRenderingEnable(false);
			}
		}
		
		// These flags are cleared before super.update; a miss that processMotionEvent records
		// after this point plays the miss sound only if no press was recorded in the same span.
		bCheck4Missclick = true;
		bMissclick = false;
		bPathPressed = false;
		
		super.update(gl);
		
		if ( bMissclick && !bPathPressed ) SoundManager.playSound("ispy_miss.ogg");		
		
	}

  /**
   * The count text is blank at 0 or 1 hints and shown from 2. Node 3004000 shows when none are
   * left; processPressed also shows it for the cooldown, and the call here at cooldown end hides
   * it again when stock remains.
   */
  private void setHints() {
		
  	if ( resources[14].get() < 2 ) redrawText(3011000, "", 0);
		else redrawText(3011000, "" + resources[14], 0);
			
		find(3004000).setRenderingEnable(false);
		
		if ( resources[14].get() <= 0 ) find(3004000).setRenderingEnable(true);
	}
  
  @Override
  public void playTapSound( int index )
  {
  	// No tap sound plays during the miss wait; a find plays the hit sound once, a press in a frame
  	// still checking for misses plays the miss sound, and other presses use the base sound.
  	if ( timeToWait != 0 ) return;
  	if ( found ) 
  	{
    	SoundManager.playSound("ispy_hit.ogg");
    	found = false;
    } else if ( bCheck4Missclick) SoundManager.playSound("ispy_miss.ogg"); 
    else super.playTapSound( index );

  }

	/**
	 * Pans so node n moves toward the screen centre: its world position is subtracted from the
	 * offset (y in the negated sense) and the result is clamped to the same limits as dragging, so
	 * near an edge it stays off centre. A missing node changes nothing, and any exception is
	 * printed and swallowed.
	 */
	private void setUpWorldForHint(int n) {
		try {
			GenaNode obj = find(n);
			if ( obj  != null )
			{
				float [] matrix = new float[16];
				obj.getTransformTo(CurrentData.gameWorld, matrix);
				float x = -matrix[12];
				float y =  matrix[13];
				float w2 =  ((float)( (400f / RectanglesManager.scaleX * scale) - RectanglesManager.halfScreenWidth)) * RectanglesManager.scaleX;
				float h2 =  ((float)( (300f / RectanglesManager.scaleY * scale) - RectanglesManager.halfScreenHeight)) * RectanglesManager.scaleY;
				
				curX += x;
				curY += y;
				
				curX = Math.max(-w2, Math.min(w2, curX));
				curY = Math.max(-h2, Math.min(h2, curY));
				
				find(5000000).setTranslation(curX, -curY);
				
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	private String timeString;
	/**
	 * Which dialog is open: 3009000 for exit, 0 for the hint purchase or -10 for the product 6
	 * purchase; hideQueryDialog acts on it.
	 */
	private int queryDialogPath;
	
	/**
	 * Five misses within 3000 ms start a 1500 ms block: with misses at 0, 0.5, 1 and 1.5 s stored,
	 * a fifth at 2 s removes the 0 s entry, 2000 < 3000, so taps are blocked until 3.5 s. The
	 * first four misses only fill the list.
	 */
	private void checkForWait()
	{
		// No wait applies while the tutorial or a dialog is up, and any running wait is cancelled.
		if ( isTutorial || showQurey )
		{
			timeToWait = 0;
			return;
		}
		
		synchronized (missclickTime) 
		{
			long curTime = System.currentTimeMillis();
			
			if ( missclickTime.size() < 4 ) missclickTime.add(System.currentTimeMillis());
			else 
			{
				long firstClick = missclickTime.remove(0);
				
				if ( curTime - firstClick < 3000 ) timeToWait = System.currentTimeMillis() + 1500;
				
				missclickTime.add(curTime);
			}
		}
	}
	
	@Override
	public void showQueryDialog(int path) 
	{
		// The exit dialog is refused once the level is over; the others open at any time, and each
		// opened dialog pauses game time.
		if ( path != 3009000 || !gameEnd ) 
		{
			timeToWait = 0;
			queryDialogPath = path;
			showQurey = true;
			pauseHint();
			find(1000000).setRenderingEnable(true);
	
			GenaTimer.startPause();
			if ( path == 3009000 )
			{
				find(1011000).setRenderingEnable(true);
				find(1010000).setRenderingEnable(false);
				redrawText(1011000, FontManager.getText(229), 1);
				redrawText(1009000, FontManager.getText(2), 0);
			} else if ( path == 0 ) {
				find(1011000).setRenderingEnable(false);
				find(1010000).setRenderingEnable(true);
				redrawText(1010000, Profile.getProductDescription(0) + '\n' + FontManager.getText(775), 1);
				redrawText(1009000, FontManager.getText(14), 0);				
			} else if ( queryDialogPath == -10) {
				find(1011000).setRenderingEnable(false);
				find(1010000).setRenderingEnable(true);
				redrawText(1010000, Profile.getProductDescription(6) + '\n' + FontManager.getText(775), 1);
				redrawText(1009000, FontManager.getText(14), 0);				
			}
		}
	}
	
	@Override public void hideQueryDialog(int path, GL10 gl) 
	{
		// 1007000 confirms the open dialog and 1006000 cancels it; only the cancel ends the
		// game-time pause here, while the purchase paths leave that to onEndPurchase.
		if ( path == 1007000 ) 
		{
			if ( queryDialogPath == 3009000 ) {
			  gameEnd = false;
			  find(1000000).setRenderingEnable(false);
			  showQurey = false;
			  if (curScene == 0) {
			    SceneProcessor.loadLevel(2, 0);
			  } else {
			    BuildingsSceneChooser.findLevelAndScene(-2, 7, curScene);
			  }
			} else if ( queryDialogPath == 0 ) {
			  Profile.startMonetizationAsynch(0, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			} else if ( queryDialogPath == -10 ) {
			  Profile.startMonetizationAsynch(6, false);
				find(1000000).setRenderingEnable(false);
				showQurey = false;
			}
		} else if ( path == 1006000 )
		{
			find(1000000).setRenderingEnable(false);
			showQurey = false;
			GenaTimer.endPause();
		}
	}
	
	@Override
	public void onEndPurchase(String text) {
		setHints();
		if ( !showQurey ) GenaTimer.endPause();
	}
	
	@Override
	public void processApplyProduct(int productID) 
	{
		super.processApplyProduct(productID);
	  switch ( productID )
	  {
	    case 0:
	    {
	      // Product 0 adds 25 hints to the local stock, which reaches the profile when the level
	      // ends.
	      resources[14].add(25);
	      setHints();
	    }
	  	break;
	  	case 6:
	  	{
	  		Main.openMenu();
	  		setHints();
	  	}
        break;
	  }
	}
	
	@Override
	public void onBack(GL10 gl) 
	{
		// Back closes the tutorial first, then an open dialog as if cancelled, and otherwise asks
		// to exit.
		if ( isTutorial )
		{
			isTutorial = false;
			find(6000000).setRenderingEnable(false);
		} else if (showQurey) processPressed(1006000, gl);
		else
		{
			processPressed(3009000, gl);
		}
	}
	
	@Override
	public final boolean isInterfacePath( int path )
	{
		// Only these four button ids count as interface paths; object ids and the dialog buttons
		// do not.
		return path == 3007000 || path == 2004000 || path == 3008000 || path == 3009000; 
	}
}
