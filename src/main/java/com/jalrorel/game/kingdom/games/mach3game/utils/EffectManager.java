/*
 * Keeps one template node per effect kind and the list of running effects. loadEffects must run
 * first, because getEffect duplicates those templates for each new effect instance. addEffect
 * converts a field position to world coordinates and starts the matching Effect; processEffects
 * advances every running effect with the current game time and detaches the finished ones.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.importers.ObjectImporter;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;

import java.util.ArrayList;
import java.util.List;

public class EffectManager {
	public static final int PICK_EFFECT = 0;
	public static final int BOMB_EFFECT = 1;
	public static final int LIGHT_EFFECT = 2;
	public static final int NAPALM_EFFECT = 3;
	public static final int COLORBOMB_EFFECT = 4;
	public static final int CHAINLIGHTING_EFFECT = 5;
	
	private static GenaNode pickEffect; 
	private static GenaNode bombEffect;
	private static GenaNode lightingEffect;
	private static GenaNode napalmEffect;
	private static GenaNode colorbombEffect;
	private static GenaNode chainlightingEffect;	
	
	/**
	 * Effects still running; finished ones are gathered in usedEffects and pruned after each
	 * sweep.
	 */
	private static List<Effect> effects = new ArrayList<Effect>();
	private static List<Effect> usedEffects = new ArrayList<Effect>();
	
	private static float absoluteWorldX;
	private static float absoluteWorldY;	
	
	public static void loadEffects(){
		pickEffect = ObjectImporter.load(0, "oX21", GenaConstants.mach3game_relative_path);
		bombEffect = ObjectImporter.load(0, "oX22", GenaConstants.mach3game_relative_path);
		lightingEffect = ObjectImporter.load(0, "oX23", GenaConstants.mach3game_relative_path);
		napalmEffect = ObjectImporter.load(0, "oX24", GenaConstants.mach3game_relative_path);
		colorbombEffect = ObjectImporter.load(0, "oX25", GenaConstants.mach3game_relative_path);
		chainlightingEffect = ObjectImporter.load(0, "oX26", GenaConstants.mach3game_relative_path); 
	}
	
	/**
	 * Returns a fresh copy of the kind's template, so several effects of one kind can show at
	 * once; an unknown kind returns null.
	 */
	public static GenaNode getEffect(int kindOfEffect){
		GenaNode effect = null;
		switch(kindOfEffect){
		case PICK_EFFECT: 
			effect = pickEffect.duplicate();
			break;
		case BOMB_EFFECT: 
			effect = bombEffect.duplicate();
			break;
		case LIGHT_EFFECT: 
			effect = lightingEffect.duplicate();
			break;
		case NAPALM_EFFECT: 
			effect = napalmEffect.duplicate();
			break;			
		case COLORBOMB_EFFECT: 
			effect = colorbombEffect.duplicate();
			break;			
		case CHAINLIGHTING_EFFECT: 
			effect = chainlightingEffect.duplicate();
			break;
		}		
		return effect;
	}
	
	public static void addEffect(Vector2f pos, int kindOfEffect){
		// y is negated between the two spaces. Example: pos (100, 40) with offsets 60 and 20 gives
		// (40, -20).
		absoluteWorldX = pos.x - CurrentData.genaXOffset;
		absoluteWorldY = -pos.y + CurrentData.genaYOffset;
		Effect effect = null;
		switch(kindOfEffect){
		case PICK_EFFECT: 
			effect = new PickEffect(absoluteWorldX, absoluteWorldY);
			break;
		case BOMB_EFFECT: 
			effect = new BombEffect(absoluteWorldX, absoluteWorldY);
			break;
		case LIGHT_EFFECT: 
			effect = new LightingEffect(absoluteWorldX, absoluteWorldY);
			break;
		case NAPALM_EFFECT: 
			effect = new NapalmEffect(absoluteWorldX, absoluteWorldY);
			break;			
		case COLORBOMB_EFFECT: 
			effect = new ColorbombEffect(absoluteWorldX, absoluteWorldY);
			break;			
		case CHAINLIGHTING_EFFECT: 
			effect = new ChainlightingEffect(absoluteWorldX, absoluteWorldY);
			break;			
		}		
		effects.add(effect);
	}
	
	public static void processEffects(){
		long currentTime = GenaTimer.getGameTime();
		// Finished effects are gathered first and removed after the loop, since removing from the
		// list while the for-each iterates over it would throw ConcurrentModificationException.
		for (Effect effect : effects){
			if (effect.move(currentTime)){
				usedEffects.add(effect);
			}
		}
		effects.removeAll(usedEffects);
		for (Effect effect : usedEffects)
			effect.remove();
		
		usedEffects.clear();
		// After the sweep the list is moved to effectsTMP and effects is set to null, so
		// defenceSetEffects must put a list back before the next addEffect or processEffects.
		effectsTMP = effects;
		defenceSetEffects(null);
	}
	
	public static List<Effect> effectsTMP = null;
	static public final void defenceSetEffects( List<Effect> e ) {
		effects = e;
	}	
}
