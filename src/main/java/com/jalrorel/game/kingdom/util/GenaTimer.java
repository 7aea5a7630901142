/*
 * Tracks game time and the frame-speed factor standart for the whole game. processTime, meant to
 * run once per frame, measures the gap since its previous call, averages ten gaps into standart
 * and copies it into the mover classes, so their per-call steps follow real elapsed time. reset,
 * setGameTime and the pause pair adjust gameStartTime and pauseTime under TIME_SYNCH, so gameTime
 * leaves out paused spans.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.scene.BaseScene;

public class GenaTimer {
    
    
    private static long currentTime;
    private static long difTime;
    private static long sumDifTime;
    private static long averDifTime;
    private static int clock;
    
    private static long gameStartTime;
    private static long gameTime;
    
    public static float standart = 1;
    public static final float ONE_FRAME_TIME_STANDART = 80;
    
    private static long pauseTime;
    private static long lastTimeCall;
    
    private static long gcTime;
    private static boolean isPause = false;
    private static long pauseTimer;
    
	private static final Object TIME_SYNCH = new Object();
    
    public static void processTime(boolean isSkipFrame) {
        currentTime = System.currentTimeMillis();
        difTime = currentTime - lastTimeCall;
        
        // Capping the gap at 200 ms keeps one long stall from inflating the average.
        if (difTime > 200) {
        	difTime = 200;
        }
        
		if (clock == 0) {
			averDifTime = (sumDifTime / 10);
			sumDifTime = 0;
			// Float division by 80: an average frame of 40 ms gives 0.5, one of 160 ms gives 2.
			standart = averDifTime / ONE_FRAME_TIME_STANDART;
						
			BaseScene.averDifTime = averDifTime;
			NodeToCenterOn.standart = standart;
			ElementMover.standart = standart;
			GenaNodeToPoint.standart = standart;
			GenaPointToPoint.standart = standart;
			MachGameStarter.standart = standart;
			LoraMover.standart = standart;
		}
		sumDifTime += difTime;
		lastTimeCall = currentTime;
		clock++;
		clock%=10;
	
		gameTime = currentTime - GenaTimer.gameStartTime - pauseTime; 
		
		gcTime += difTime;
	    if (gcTime > 5000) {
	      System.gc();
	      gcTime = 0;
	    }
    }

    public static long getGameTime() {
        return gameTime;
    }

    public static long getAverDifTime() {
    	return averDifTime;
	}

    public static void reset() {
    	synchronized (TIME_SYNCH) {
	        gameStartTime = System.currentTimeMillis();
	        
	        gameTime = 0;
	        pauseTime = 0; 
	
	        clock = 0;
	        // Seeding ten gaps of 80 ms makes the first average 80, so standart stays 1 until real
	        // timings arrive; lastTimeCall of -80 makes the first gap huge, and it is capped to
	        // 200.
	        sumDifTime = (long) ONE_FRAME_TIME_STANDART*10;
	        standart = 1;
	        lastTimeCall = (long) -ONE_FRAME_TIME_STANDART;
			currentTime = 0;
			isPause = false;
    	}
    }

	public static void setGameTime(long l) {
    	synchronized (TIME_SYNCH) {
    		reset();
    		// Moving the start back by l makes the following processTime report a gameTime of
    		// about l.
    		gameStartTime -= l;
    		processTime(false);
    	}
	}
	
	public static void startPause() {
    	synchronized (TIME_SYNCH) {
			if(!isPause) { 
				pauseTimer = System.currentTimeMillis();
				isPause = true;
			}
    	}
	}

	public static void endPause() {
    	synchronized (TIME_SYNCH) {
			if(isPause){
				pauseTime += System.currentTimeMillis() - pauseTimer;
				isPause = false;
				processTime(false);
			} 
    	}
	}
	
	public static String getTime(){
		StringBuilder timeBuilder = new StringBuilder(5);
		// Minutes are not wrapped, so 125000 ms reads "02:05" and 100 minutes or more take three
		// digits.
		long min = gameTime / 60000;
		if(min<10) timeBuilder.append("0");
		timeBuilder.append(min);
		timeBuilder.append(":");
		long sec = (gameTime / 1000) % 60;
		if(sec < 10) timeBuilder.append("0");
		timeBuilder.append(sec);
		return timeBuilder.toString();
	}

}
