/*
 * A color-bomb effect: a duplicated node at depth 0 that stretches in x and y for 300 game-time
 * units before EffectManager removes it.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;

public class ColorbombEffect implements Effect {
	
	private final static long TIME_ON_FIELD = 300;
	private final static float MAX_SCALE = 10.0f;
	
	private static float scale;
	
	private long startTime;
	private GenaNode effect;
		
	public ColorbombEffect(float x, float y){
		startTime = GenaTimer.getGameTime();
		effect = EffectManager.getEffect(EffectManager.COLORBOMB_EFFECT);
		CurrentData.gameWorld.addChild(effect);
		
		effect.setTranslation(x, y, 0);
		effect.setScale(1f, 1f, 1);	
	}
	
	public boolean move(long currentTime){
		if (startTime + TIME_ON_FIELD < currentTime)
			return true;
		else{
			// Scale grows from 1 to 11; at 150 units elapsed it is 1 + 0.5 × 10 = 6, while z stays
			// 1.
			scale = 1 + (currentTime - startTime)/(float)TIME_ON_FIELD * MAX_SCALE;
			effect.setScale(scale, scale, 1);
			
			return false;
		}
	}
	
	public void remove(){
		CurrentData.gameWorld.removeChild(effect);
	}

}
