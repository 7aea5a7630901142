/*
 * A chain-lightning effect: a duplicated group whose five children get a random spin and size at
 * creation, after which the whole group shrinks for 300 game-time units until EffectManager
 * removes it.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.OurMath;

public class ChainlightingEffect implements Effect {
	
	private final static long TIME_ON_FIELD = 300;
	private final static float MAX_SCALE = 0.5f;
	private final static int NUM_OF_CHILDREN = 5;
	
	private static float scale;
	
	private long startTime;
	private GenaGroup effect;
	private GenaNode[] children;
		
	public ChainlightingEffect(float x, float y){
		startTime = GenaTimer.getGameTime();
		effect = (GenaGroup) EffectManager.getEffect(EffectManager.CHAINLIGHTING_EFFECT);
		CurrentData.gameWorld.addChild(effect);
		
		effect.setTranslation(x, y, 50);
		effect.setScale(1f, 1f, 1);	
		
		// The duplicated group needs at least NUM_OF_CHILDREN children. Each child gets a rotation
		// about z from OurMath.random(360f) and a scale of 0.6 plus OurMath.random(0.4f); the
		// local scale hides the static field.
		children = new GenaNode[NUM_OF_CHILDREN];
		float angle;
		float scale;
		for (int i = 0; i < NUM_OF_CHILDREN; ++i){
			children[i] = effect.getChild(i);
			angle = OurMath.random(360f);
			scale = OurMath.random(0.4f) + 0.6f;
			children[i].postRotate(angle, 0, 0, 1);
			children[i].setScale(scale, scale, scale);
		}
	}
	
	public boolean move(long currentTime){
		if (startTime + TIME_ON_FIELD < currentTime)
			return true;
		else{
			// Scale falls linearly from 0.7 at the start to 0.2 at 300 units; at 150 units it is
			// 0.7 - 0.25 = 0.45.
			scale = MAX_SCALE + 0.2f - (currentTime - startTime)/(float)TIME_ON_FIELD * MAX_SCALE;
			effect.setScale(scale, scale, scale);			
			return false;
		}
	}
	
	public void remove(){
		CurrentData.gameWorld.removeChild(effect);
	}

}
