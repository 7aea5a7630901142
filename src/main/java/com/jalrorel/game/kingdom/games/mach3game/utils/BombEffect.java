/*
 * A bomb effect: a duplicated bomb node placed at the given world point that grows for 300
 * game-time units and is then reported finished.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;

public class BombEffect implements Effect {
	
	private final static long TIME_ON_FIELD = 300;
	private final static float MAX_SCALE = 1f;
	
	private static float scale;
	
	private long startTime;
	private GenaNode effect;
		
	public BombEffect(float x, float y){
		startTime = GenaTimer.getGameTime();
		effect = EffectManager.getEffect(EffectManager.BOMB_EFFECT);
		CurrentData.gameWorld.addChild(effect);
		
		effect.setTranslation(x, y, 50);
		effect.setScale(1f, 1f, 1);	
	}
	
	/**
	 * Returns true once more than TIME_ON_FIELD has passed since creation; EffectManager then
	 * calls remove.
	 */
	public boolean move(long currentTime){
		if (startTime + TIME_ON_FIELD < currentTime)
			return true;
		else{
			// Scale runs from 1 at the start to 2 at the end: at 150 units elapsed it is
			// (150+300)/300 = 1.5. The static scale is scratch shared by all instances.
			scale = (currentTime - startTime + TIME_ON_FIELD)/ (float)TIME_ON_FIELD * MAX_SCALE;
			effect.setScale(scale, scale, scale);
			return false;
		}
	}
	
	public void remove(){
		CurrentData.gameWorld.removeChild(effect);
	}

}
