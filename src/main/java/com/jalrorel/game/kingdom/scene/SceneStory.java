/*
 * Plays one story cutscene: two characters slide in from the screen edges, then the scene's
 * dialogue texts are shown page by page as the player taps, and afterwards the next level or scene
 * is loaded. The constructor picks music and atlases from the scene index, and initScene resolves
 * the two characters and the first text. On each frame, update runs processWalk until the slide
 * finishes, then processTalk. Taps, the 18003000 button and the back key set the nextStory flag
 * that processTalk consumes, while processEbalco randomly toggles the two characters' sub-elements
 * on a timer. Much of the state is static, so it outlives a single instance.
 */
package com.jalrorel.game.kingdom.scene;

import android.view.MotionEvent;

import com.jalrorel.game.kingdom.constants.TextConstants;
import com.jalrorel.game.kingdom.currentdata.BuildingsSceneChooser;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;
import com.jalrorel.game.kingdom.util.OurMath;
import com.jalrorel.sdk.Utils;

import javax.microedition.khronos.opengles.GL10;

public class SceneStory extends BaseScene
{
	/**
	 * Scene indexes from 0 to 64; each selects a row of STORIES, a position in leftPersForStory
	 * and BCKGs, and a pair in atlasForLevel, so the order here must match those tables.
	 */
	public static final int INTRO = 0;
	public static final int STORY10 = 1;
	public static final int STORY11 = 2;
	public static final int STORY12 = 3;
	public static final int STORY13 = 4;
	public static final int STORY14 = 5;
	public static final int STORY15 = 6;
	public static final int STORY16 = 7;
	public static final int STORY21 = 8;
	public static final int STORY22 = 9;
	public static final int STORY23 = 10;
	public static final int STORY23A = 11;
	public static final int STORY24 = 12;
	public static final int STORY25 = 13;
	public static final int STORY31 = 14;
	public static final int STORY32 = 15;
	public static final int STORY33 = 16;
	public static final int STORY34 = 17;
	public static final int STORY35 = 18;
	public static final int STORY36 = 19;
	public static final int STORY37 = 20;
	public static final int STORY38 = 21;
	public static final int STORY39 = 22;
	public static final int STORY41 = 23;
	public static final int STORY42 = 24;
	public static final int STORY43 = 25;
	public static final int STORY44 = 26;
	public static final int STORY45 = 27;
	public static final int STORY46 = 28;
	public static final int STORY47 = 29;
	public static final int STORY48 = 30;
	public static final int STORY49 = 31;
	public static final int STORY49A = 32;
	public static final int STORY51 = 33;
	public static final int STORY52 = 34;
	public static final int STORY53 = 35;
	public static final int STORY54 = 36;
	public static final int STORY55 = 37;
	public static final int STORY55A = 38;
	public static final int STORY56 = 39;
	public static final int STORY57 = 40;
	public static final int STORY58 = 41;
	public static final int STORY59 = 42;
	public static final int STORY61 = 43;
	public static final int STORY62 = 44;
	public static final int STORY63 = 45;
	public static final int STORY64 = 46;
	public static final int STORY65 = 47;
	public static final int STORY67 = 48;
	public static final int STORY68 = 49;
	public static final int STORY69 = 50;
	public static final int STORY69A = 51;
	public static final int STORY71 = 52;
	public static final int STORY72 = 53;
	public static final int STORY73 = 54;
	public static final int STORY74 = 55;
	public static final int STORY75 = 56;
	public static final int STORY76 = 57;
	public static final int STORY76A = 58;
	public static final int STORY77 = 59;
	public static final int STORY77A = 60;
	public static final int STORY78 = 61;
	public static final int STORY79 = 62;
	public static final int STORY79A = 63;
	public static final int STORY_FINAL = 64;
	
	/**
	 * The left character travels from -784 by 384 to -400 and the right one from 747 by 347 to
	 * 400, which are the resting positions set at the end of processWalk.
	 */
	public static final int storyShiftRight = 347;
	public static final int storyShiftLeft = 384;
	//Число миллисекунд на время движения лево-право и наоборот
	public static final int WALKDELAY = 2000;
	public static final int DELAY = 5000;
	
	/**
	 * Start in ms of the walk or of the last text change; processWalk treats 0 as a walk that has
	 * already finished.
	 */
	public static long time = 0;
	/**
	 * Index, counted from 0, of the last 3-line page of the text on screen.
	 */
	private int maxPages;
	public static int[][] STORIES = {TextConstants.INTRO, TextConstants.STORY10, TextConstants.STORY11, TextConstants.STORY12, TextConstants.STORY13, 
										TextConstants.STORY14, TextConstants.STORY15, TextConstants.STORY16, TextConstants.STORY21, TextConstants.STORY22,
										TextConstants.STORY23, TextConstants.STORY23A, TextConstants.STORY24, TextConstants.STORY25, TextConstants.STORY31,
										TextConstants.STORY32, TextConstants.STORY33, TextConstants.STORY34, TextConstants.STORY35, TextConstants.STORY36,
										TextConstants.STORY37, TextConstants.STORY38, TextConstants.STORY39, TextConstants.STORY41, TextConstants.STORY42,
										TextConstants.STORY43, TextConstants.STORY44, TextConstants.STORY45, TextConstants.STORY46, TextConstants.STORY47,
										TextConstants.STORY48, TextConstants.STORY49, TextConstants.STORY49A, TextConstants.STORY51, TextConstants.STORY52,
										TextConstants.STORY53, TextConstants.STORY54, TextConstants.STORY55, TextConstants.STORY55A, TextConstants.STORY56,
										TextConstants.STORY57, TextConstants.STORY58, TextConstants.STORY59, TextConstants.STORY61, TextConstants.STORY62,
										TextConstants.STORY63, TextConstants.STORY64, TextConstants.STORY65, TextConstants.STORY67, TextConstants.STORY68,
										TextConstants.STORY69, TextConstants.STORY69A, TextConstants.STORY71, TextConstants.STORY72, TextConstants.STORY73,
										TextConstants.STORY74, TextConstants.STORY75, TextConstants.STORY76, TextConstants.STORY76A, TextConstants.STORY77,
										TextConstants.STORY77A, TextConstants.STORY78, TextConstants.STORY79, TextConstants.STORY79A, TextConstants.STORY_FINAL};
	
	/**
	 * Two atlas indexes per scene, read at scene*2 and scene*2+1 in the constructor; for example
	 * STORY11 (2) reads positions 4 and 5 and loads 8 and 21.
	 */
	public static int[] atlasForLevel = {8, 20, 8, 21, 8, 21, 8, 18, 8, 19,
											9, 22, 9, 22, 9, 22, 4, 26, 4, 26,
											9, 23, 9, 23, 9, 23, 9, 23, 8, 12,
											6, 12, 6, 12, 6, 12, 9, 24, 9, 24, 
											9, 24, 6, 12, 9, 24, 8, 13, 5, 13,
											5, 13, 5, 13, 5, 13, 9, 25, 9, 25,
											9, 25, 9, 25, 9, 25, 8, 14, 3, 14, 
											3, 14, 3, 14, 9, 24, 9, 24, 9, 24,
											9, 24, 3, 14, 9, 24, 8, 15, 7, 15,
											7, 15, 7, 15, 9, 23, 9, 23, 9, 23,
											7, 15, 9, 23, 8, 16, 10, 16, 10, 16,
											10, 16, 11, 16, 9, 22, 9, 22, 9, 22,
											9, 22, 9, 22, 10, 16, 9, 22, 8, 17};
											
	/**
	 * Id of the left character for each scene, or -1 when the scene has none; an id must equal the
	 * first entry of a charElements row to be animated.
	 */
	public static int[] leftPersForStory = {-1, 12000000, 12000000, 12000000, 12000000,
												13000000, 13000000, -1, 4000000, 5000000, 
												14000000, 14000000, 13000000, -1, 12000000,
												8000000, 8000000, 8000000, 16000000, 13000000,
												-1, 8000000, -1, 12000000, 6000000,
												6000000, 6000000, 6000000, 13000000, 13000000,
												13000000, -1, -1, 12000000, 3000000,
												3000000, 3000000, 17000000, 17000000, 17000000,
												-1, 3000000, -1, 12000000, 7000000,
												7000000, 7000000, 13000000, 13000000, -1,
												7000000, -1, 12000000, 19000000, 19000000,
												19000000, 20000000, 15000000, 15000000, 13000000, 
												13000000, -1, 19000000, -1, -1
												};
											
	/**
	 * Background id per scene; the constructor calls setMusic only for scenes whose entry is
	 * 1003000.
	 */
	public static int[] BCKGs = {	1003000, 1001000, 1001000, 1003000, 1003000,
									1001000, 1001000, 1001000, 1003000, 1003000, 
									1001000, 1001000, 1001000, 1001000, 1003000, 
									1003000, 1003000, 1003000, 1001000, 1001000,
									1001000, 1003000, 1001000, 1003000, 1003000,
									1003000, 1003000, 1003000, 1001000, 1001000,
									1001000, 1001000, 1001000, 1003000, 1003000, 
									1003000, 1003000, 1001000, 1001000, 1001000,
									1001000, 1003000, 1001000, 1003000, 1003000,
									1003000, 1003000, 1001000, 1001000, 1001000,
									1003000, 1001000, 1003000, 1003000, 1003000,
									1003000, 1003000, 1001000, 1001000, 1001000,
									1001000, 1001000, 1003000, 1001000, 1003000};
									 
	public static boolean skip = false;
	public static boolean isIntro = true;
	
	/**
	 * Row indexes into charElements for the right and left character, set by initScene; when
	 * leftPersonage is -1 no row matches and currentEbalcoL keeps its earlier value.
	 */
	public static int currentEbalcoR;
	public static int currentEbalcoL;
	public static int leftPersonage;
	public static int rightPersonage;
	private int curPage;
	private boolean walk = true;
	/**
	 * True while the entry just shown sits at an even index of curStory; processEbalco then lets
	 * the left character's element at position 1 show and hides the right one's.
	 */
	private boolean loraTalk = false;
	
	/**
	 * Deadlines in ms after which processEbalco re-rolls each side's elements.
	 */
	public static long lastEbalcoLTime = 0;
	public static long lastEbalcoRTime = 0;
	/**
	 * Index of the next curStory entry to show; it equals curStory.length once every text has been
	 * shown, which processPressed and processTalk use as the end test.
	 */
	public static int curText = 0;
	
	/**
	 * One row per character: the character's own id, then pairs of a sub-element id and a percent
	 * chance of showing it on each re-roll. The pair at positions 1 and 2 is additionally gated by
	 * which side is talking.
	 */
	public static int charElements[][] = {
		{9000000, 9003000, 50, 9002000, 20, 9001000, 100}, 
		{13000000, 13006000, 50, 13001000, 100, 13002000, 100, 13003000, 20, 13004000, 100, 13005000, 100}, 
		{12000000, 12003000, 50, 12001000, 100, 12002000, 20}, 
		{4000000, 4006000, 50, 4001000, 100, 4004000, 30, 4003000, 100, 4002000, 100, 4005000, 100}, 
		{5000000, 5005000, 50, 5001000, 100, 5003000, 30, 5002000, 100, 5004000, 100}, 
		{8000000, 8005000, 50, 8001000, 100, 8003000, 30, 8004000, 100, 8002000, 100},
		{6000000, 6003000, 50, 6001000, 100, 6002000, 20},
		{3000000, 3003000, 50, 3004000, 100, 3002000, 30, 3001000, 0},
		{7000000, 7004000, 50, 7002000, 100, 7001000, 100, 7003000, 100, 7005000, 100},
		{19000000, 19005000, 50, 19002000, 100, 19004000, 100, 19003000, 20},
		{20000000, 20003000, 50, 20001000, 100, 20002000, 35},
		{14000000, 14006000, 50, 14001000, 75, 14002000, 75, 14003000, 20, 14004000, 75, 14005000, 75},
		{16000000, 16006000, 50, 16001000, 100, 16002000, 100, 16003000, 20, 16004000, 100, 16005000, 100, 16007000, 100},
		{17000000, 17006000, 50, 17001000, 100, 17002000, 100, 17003000, 20, 17004000, 100, 17005000, 100, 17007000, 100},
		{15000000, 15008000, 50, 15001000, 100, 15002000, 100, 15003000, 20, 15004000, 100, 15005000, 100, 15007000, 100, 15006000, 100},
		{11000000, 11003000, 50, 11002000, 20, 11001000, 100, 11004000, 100},
		{10000000, 10003000, 50, 10002000, 20, 10001000, 100}
	};
	
	public static int[][] leftCharMove = new int[][]{
	};
	
	public static int[] storyItems = {6, 6, 1005000,
										12, 1, 1008000,
										12, 5, 1007000,
										14, 6, 1009000,
										14, 6, 1009000,
										16, 0, 1013000,
										36, 3, 1007000,
										14, 6, 1009000};
										
	/**
	 * Set by a tap, the button or the end of the walk; processTalk consumes it to show the next
	 * page or text, or to finish.
	 */
	private boolean nextStory = false;
	
	//Тексты текущей истории
	public static int[] curStory;
	
	/**
	 * Only 18003000, the button handled in processPressed, counts as an interface path.
	 */
	@Override
	public final boolean isInterfacePath(int path)
	{
		return path == 18003000;
	}
	
	public SceneStory(int scene)
	{
		String music;
		// The checks run in order: STORY74 and the intro/final scenes first, then ranges bounded
		// by the first index of the next group. For example STORY55A (38) fails scene < STORY51
		// (33) but passes scene < STORY61 (43), so it gets region05.
		if(scene == SceneStory.STORY74) {
			music = "region07_bell.ogg";
		} else if(scene == SceneStory.INTRO || scene == SceneStory.STORY_FINAL) {
			music = "music1.ogg";
		} else if(scene < SceneStory.STORY21) {
			music = "region01.ogg";
		} else if(scene < SceneStory.STORY31) {
			music = "region02.ogg";
		} else if(scene < SceneStory.STORY41) {
			music = "region03.ogg";
		} else if(scene < SceneStory.STORY51) {
			music = "region04.ogg";
		} else if(scene < SceneStory.STORY61) {
			music = "region05.ogg";
		} else if(scene < SceneStory.STORY71) {
			music = "region06.ogg";
		} else {
			music = "region07.ogg";
		}
		if(BCKGs[scene] == 1003000) {
			SceneProcessor.setMusic(music);
		}
		
		// Atlases 1 and 2 are always loaded, plus the scene's pair from atlasForLevel.
		atlasIndexesToLoadOnStart = new int[][]{{1, 2, atlasForLevel[scene * 2], atlasForLevel[scene * 2 + 1]}};
		
		sceneData = new int[][]{
			{1001000, 0, 2002000, 0, 2003000, 0, 2001000, 0, 18001000, 0, 19001000, 0, 10004000, 0, 2004000, 0}   
		};
		
		levelText = new int[]{18004000//Информация об уровне
				, 10, 2 // размер шрифта, размер строки 
				, 2004000 //Название компонента для вывода текста
				, 388, 2 };
		
		glowButtons = new int[0][];
		
		// Intro and final scenes skip the walk and show their texts without speaker switching.
		isIntro = (scene == INTRO || scene == STORY_FINAL);
	}
	
	@Override
	public void initScene(int scene, GL10 gl)
	{
		// The code below reads curScene rather than the scene argument.
		super.initScene(scene, gl);
		
		SceneStory.time = System.currentTimeMillis();
		
		leftPersonage = leftPersForStory[curScene];
		if(curScene == SceneStory.STORY54) {
			rightPersonage = 11000000;
		} else if(curScene == SceneStory.STORY72 || curScene == SceneStory.STORY73 || curScene == SceneStory.STORY79) {
			rightPersonage = 10000000;
		} else {
			rightPersonage = 9000000;
		}
		
		curText = 0;
		curStory = STORIES[curScene];
		// Skips leading -1 entries; a row made only of -1 would run past its end.
		while(curStory[curText] == -1)
		{
			curText++;
		}
		
		if(isIntro)
		{
			redrawText(2004000, FontManager.getText(388), 0);
			find(2001000).setRenderingEnable(true);
			find(18001000).setRenderingEnable(true);
			find(rightPersonage).setRenderingEnable(false);
		}
		
		// Marks the rows of the two characters taking part and hides every other character.
		for(int i = 0; i < charElements.length; i++)
		{
			if(charElements[i][0] == rightPersonage)
			{
				currentEbalcoR = i;
			}
			else if(charElements[i][0] == leftPersonage)
			{
				currentEbalcoL = i;
			}
			else
			{
				find(charElements[i][0]).setRenderingEnable(false);
			}
		}
		
		walk = true;
	}
	
	@Override
	public void update(GL10 gl)
	{
		// The walk runs first; talking starts only after processWalk clears walk.
		if(walk)
		{
			processWalk();
		}
		else 
		{
			processTalk();
		}
		
		super.update(gl);
	}
	
	private void processTalk() 
	{
		int len = curStory.length;
		
		// Every text has been shown and a new request arrived, so the story is stored as fully
		// read (1) before the next level loads.
		if(len == curText && nextStory)
		{
			Profile.curProfile.readStory[curScene] = 1;
			
			endLevel();
			nextStory = false;
		}
		
		// In STORY72 these two components are visible only while curText equals 6, that is after
		// the entry at index 5 was shown and no -1 entry followed it.
		if(curScene == SceneStory.STORY72) {
			find(19001000).setRenderingEnable(curText == 6);
			find(10004000).setRenderingEnable(curText == 6);
		}
		if(nextStory && curText < len)
		{
			nextStory = false;
			
			if(isIntro) 
			{
				// A request first scrolls the current text by 3 lines per page until its last
				// page; only then does the next entry replace it.
				if(curPage < maxPages) 
				{
					curPage++;
					((GenaTextarea) find(2005000)).setScroll(curPage * 3);
				} 
				else 
				{
					redrawText(2005000, FontManager.getText(curStory[curText]), 0);
					find(2004000).setRenderingEnable(true);
					// For example, 8 parsed lines give (8-2)/3 = 2, so pages 0, 1 and 2 are shown
					// at scroll 0, 3 and 6.
					maxPages = (((GenaTextarea) find(2005000)).parsed.length - 2) / 3;
					curPage = 0;
					curText++;
					
					// Skipping -1 here leaves curText at the next real text or at len, so the end
					// test above fires on the following request.
					while(curText < len && curStory[curText] == -1)
					{
						curText++;
					}
				}
			} 
			else
			{
				if(curPage < maxPages) {
					curPage++;
					((GenaTextarea) find(2005000)).setScroll(curPage * 3);
				} else {
					// The speaker follows index parity, and -1 placeholders keep that parity
					// intact: even indexes show 2003000 and set loraTalk, odd ones show 2002000.
					loraTalk = curText % 2 == 0;
					find(2002000).setRenderingEnable(!(curText % 2 == 0));
					find(2003000).setRenderingEnable(curText % 2 == 0);
					redrawText(2005000, FontManager.getText(curStory[curText]), 2);
					find(2004000).setRenderingEnable(true);
					maxPages = (((GenaTextarea) find(2005000)).parsed.length - 2) / 3;
					curPage = 0;
					curText++;
					
					while(curText < len && curStory[curText] == -1)
					{
						curText++;
					}
				}
			}
			
			SceneStory.time = System.currentTimeMillis();
		}
		
		processEbalco();
	}
	
	@Override
	public void processPressed(int nId, GL10 gl)
	{
		// While texts remain, the button skips the story: readStory becomes 2 unless it was
		// already 1, and the next level loads at once. After the last text, it only sets
		// nextStory, so processTalk marks the story read and ends it.
		if(nId == 18003000) {
			if(curText < curStory.length) {
				if(Profile.curProfile.readStory[curScene] != 1) {
					Profile.curProfile.readStory[curScene] = 2;
				}
				endLevel();
			} else {
				nextStory = true;
			}
		}
	}
	
	@Override
	public String getLevelFileName()
	{
		return "zS01";
	}
	
	@Override
	public String getAtlasFileName()
	{
		return "cS01";
	}
	
	@Override
	public void onBack(GL10 gl)
	{
		// Back behaves exactly like the 18003000 button.
		processPressed(18003000, gl);
	}
	
	private void processEbalco()
	{
		// nextInt(100) yields 0 to 99, so a percent p shows an element with chance (p+1)/100: 100
		// always shows it, 50 shows it 51% of the time and 0 shows it 1% of the time.
		if(System.currentTimeMillis() > lastEbalcoRTime)
		{
			find(charElements[currentEbalcoR][1]).setRenderingEnable(!loraTalk && OurMath.rnd.nextInt(100) <= charElements[currentEbalcoR][2]);
			
			for(int i = 3; i < charElements[currentEbalcoR].length; i+=2)
			{
				find(charElements[currentEbalcoR][i]).setRenderingEnable(OurMath.rnd.nextInt(100) <= charElements[currentEbalcoR][i + 1]);
			}
			
			// The next right re-roll comes 120 to 219 ms later; the left one below uses 110 to 209
			// ms.
			lastEbalcoRTime = System.currentTimeMillis() + 120 + OurMath.rnd.nextInt(100);
		}
		
		if(System.currentTimeMillis() > lastEbalcoLTime)
		{
			find(charElements[currentEbalcoL][1]).setRenderingEnable(loraTalk && OurMath.rnd.nextInt(100) <= charElements[currentEbalcoL][2]);
			
			for(int i = 3; i < charElements[currentEbalcoL].length; i+=2)
			{
				find(charElements[currentEbalcoL][i]).setRenderingEnable(OurMath.rnd.nextInt(100) <= charElements[currentEbalcoL][i + 1]);
			}
			
			lastEbalcoLTime = System.currentTimeMillis() + 110 + OurMath.rnd.nextInt(100);
		}
	}
	
	private void processWalk()
	{
		// Intro scenes, and a time of 0 set by a tap, skip straight to the resting positions.
		if(SceneStory.time + WALKDELAY > System.currentTimeMillis() && !isIntro) 
		{
			// Linear progress from 0 to 1; at 1000 ms, factor 0.5 puts the left character at -592
			// and the right one at 573.5.
			float factor = (System.currentTimeMillis() - SceneStory.time) / (float) WALKDELAY;
			
			if(leftPersonage != -1)
			{
				find(leftPersonage).setTranslation(-784 + storyShiftLeft * factor, -300);
			}
			find(rightPersonage).setTranslation(747 - storyShiftRight * factor, -300);
		} 
		else 
		{
			if(leftPersonage != -1)
			{
				find(leftPersonage).setTranslation(-400, -300);
			}
			find(rightPersonage).setTranslation(400, -300);
			// Ending the walk sets nextStory, so the first text appears on the next frame without
			// a tap.
			walk = false;
			SceneStory.time = 0;
			nextStory = true;
		}
	}
	
	/**
	 * Intro, STORY10 and STORY11 load fixed levels; every other scene lets BuildingsSceneChooser
	 * pick what follows from curScene. Achievements are recalculated in every case.
	 */
	private void endLevel()
	{
		if(curScene == INTRO) {
			SceneProcessor.loadLevel(5, 1);
		} else if(curScene == STORY10) {
			SceneProcessor.loadLevel(7, 0);
		} else if(curScene == STORY11) {
			SceneProcessor.loadLevel(3, 0);
			Utils.track("\\StartStage1");
		} else {
			BuildingsSceneChooser.findLevelAndScene(-1, 5, curScene);
		}
		Profile.curProfile.recalcAchievments();
	}
	
	@Override
	public void processMotionEvent()
	{
		// Any finger lift ends a running walk at once by zeroing time, and also requests the next
		// page or text.
		for(MotionEvent e : events) {
			if(e.getAction() == MotionEvent.ACTION_UP) {
				time = 0;
				nextStory = true;
			}
		}
	}
}
