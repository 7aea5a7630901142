/*
 * A lightning effect: a duplicated group of four children, placed at the given x with y 0, that
 * flickers by showing randomly picked children every 100 game-time units until 300 units have
 * passed.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.OurMath;

public class LightingEffect implements Effect {
	
	private final static long TIME_ON_FIELD = 300;
	private final static long SWITCH_TIME = 100;
	private final static int NUM_OF_CHILDREN = 4;
	
	private long lastSwichedTime;
	private long startTime;
	private GenaGroup effect;
	private GenaNode[] children;
		
	public LightingEffect(float x, float y){
		startTime = GenaTimer.getGameTime();
		effect = (GenaGroup) EffectManager.getEffect(EffectManager.LIGHT_EFFECT);
		CurrentData.gameWorld.addChild(effect);
		
		// The y argument is not used; the effect always sits at y 0.
		effect.setTranslation(x, 0, 50);
		
		children = new GenaNode[NUM_OF_CHILDREN];
		for (int i = 0; i < NUM_OF_CHILDREN; ++i){
			children[i] = effect.getChild(i);
		}
	}
	
	public boolean move(long currentTime){
		if (startTime + TIME_ON_FIELD < currentTime)
			return true;
		else{
			// lastSwichedTime starts at 0, so the first call switches at once when game time is
			// past 100.
			if (lastSwichedTime + SWITCH_TIME < currentTime){
				switchChildren();
				lastSwichedTime = currentTime;
			}
			return false;
		}
	}
	
	/**
	 * Hides all four children, then shows two picked by OurMath.random(4); the same child can be
	 * picked twice, leaving only one visible.
	 */
	private void switchChildren(){
		for (int i = 0; i < NUM_OF_CHILDREN; ++i){
			children[i].setRenderingEnable(false);
		}
		children[OurMath.random(4)].setRenderingEnable(true);
		children[OurMath.random(4)].setRenderingEnable(true);		
	}
	
	public void remove(){
		CurrentData.gameWorld.removeChild(effect);
	}

}
