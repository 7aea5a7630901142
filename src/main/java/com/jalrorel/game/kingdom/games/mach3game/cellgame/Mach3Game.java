/*
 * Receives match-three field events and turns them into sounds, element moves and visual effects,
 * and drives the activity bar and its bonus. OnGroupFlared is the main path: each flared group
 * updates the chain achievement and the max-chain record, raises the bar by the group size times
 * the level's up speed, and on overflow launches the waiting bonus mesh toward a target and asks
 * generateActivityBonus for the next one. barDown lowers the same currentBarValue, and both paths
 * rescale MachGameStarter.rightBar from it. mLevelData must be set before generateActivityBonus or
 * OnGroupFlared run.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.animations.path_mover1d;
import com.jalrorel.game.kingdom.games.mach3game.utils.EffectManager;
import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcessListener;
import com.jalrorel.game.kingdom.games.mach3game.utils.bit_flags;
import com.jalrorel.game.kingdom.games.mach3game.utils.probabilities;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaPointToPoint;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.NodeMover;

import java.util.ArrayList;

public class Mach3Game implements Mach3FieldListener, TimeProcessListener{
	// element events
	public final static int ST_THAW_SOUND               = 11;
	public final static int ST_UNBLOCK_SOUND            = 12;
	public final static int ST_FALL_SOUND               = 13;
	// cell events
	public final static int ST_FLARE_SOUND              = 14;
	public final static int ST_FLARE_PLATE_SOUND        = 15;
	
	public final static int ST_DRAG_INVENTORY_ITEM      = 10;
	
	// the game's field
	public Mach3Field       mMach3Field;
	public Mach3Level       mLevelData;
	int				        mMach3FieldType;

	// local additional variables
	bit_flags      mStates;
	// interface for field shakeing
	path_mover1d	        mScreenShaker;
	
	// times of the latest flares, for the chain achievement
	public final ArrayList<Long> timeOfFlare = new ArrayList<Long>(4);
	
	/**
	 * Each entry is half the previous one with the sign flipped, ending at zero: 1, -0.5, 0.25, 0.
	 */
	float[] g_fDampedOscPath  = { 1.0f, -0.5f, 0.25f, 0.0f };

	// ---------------------------------------------------------------------------------
	// constructor and initializing
	// ---------------------------------------------------------------------------------
	public Mach3Game( ){
		mMach3Field = null;

	}
	
	// ---------------------------------------------------------------------------------
	// interface for the level events				
	// ---------------------------------------------------------------------------------
	public void Mach3ElementEvent(int theEvent, FieldElement _pElement) {
		// Event 1 plays the thaw sound, 2 the unblock sound, 4 the fall sound, and 5 starts the
		// element's move, so _pElement is only dereferenced for event 5; other codes are ignored.
		switch(theEvent) {
			case 1: // play sound
				SoundManager.playSound("m3_thaw.ogg");
				break;
			case 2: // play sound
				SoundManager.playSound("m3_unblock.ogg");
				break;
			case 4:
				SoundManager.playSound("m3_fall.ogg");
				break;
			case 5:
				_pElement.startMoveElement();
				break;
			default:
		}
	}

	/**
	 * Only event 0 is handled, playing the plate flare sound; _pCell is not read.
	 */
	public void Mach3PlateEvent(int theEvent, FieldCell _pCell) {
		switch(theEvent) {
			case 0:	// play sound
				SoundManager.playSound("m3_flare_plate.ogg");
				break;
			default:
		}
	}

	/**
	 * Only event 1 is handled, playing the flare sound; theAttr is not read.
	 */
	public void Mach3Event(int theEvent, int theAttr) {
		switch(theEvent) {
			case 1:	// play sound
				SoundManager.playSound("m3_flare.ogg");
				break;
			default:
		}
	}

	/**
	 * Spells are handled in two phases: event 0 plays each spell's sound and, for spells 1, 2, 3
	 * and 5, spawns its effect at the element's position, while event 1, sent before the field
	 * changes, spawns the effect for spells 4 and 6, which only get a sound in phase 0. theElement
	 * must be non-null in every case that reads its position.
	 */
	public void Mach3SpellEvent(int theEvent, int theSpellId, FieldElement theElement) {
		if(theEvent==0) { // send animation
			switch(theSpellId) {
				case 0:
					SoundManager.playSound("m3_hint.ogg");
					break;
				case 1:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.PICK_EFFECT);
					SoundManager.playSound("m3_pick.ogg");
					break;
				case 2:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.BOMB_EFFECT);
					SoundManager.playSound("m3_bomb.ogg");
					break;
				case 3:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.LIGHT_EFFECT);
					SoundManager.playSound("m3_lightning.ogg");
					break;
				case 4:
					SoundManager.playSound("m3_napalm.ogg");
					break;
				case 5:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.COLORBOMB_EFFECT);
					SoundManager.playSound("m3_colorbomb.ogg");
					break;
				case 6:
					SoundManager.playSound("m3_chain_lighning.ogg");
					break;
				default:
			}
		} else if(theEvent==1) { // field pre modify 
			switch(theSpellId) {
				case 4:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.NAPALM_EFFECT);
					break;
				case 6:
					EffectManager.addEffect(theElement.GetPosition(), EffectManager.CHAINLIGHTING_EFFECT);
					break;
				default:
			}
		}
	}

	/**
	 * Only logs the event id to standard output.
	 */
	public void on_process_event(int _event_id, TimeProcess _process) {
		System.out.println(_event_id);
	}
	
	
	/**
	 * Mesh of the bonus waiting at the bar's corner, replaced on each bar overflow.
	 */
	private GenaMesh activityBonus;
	/**
	 * Bar fill kept between 0.001 and 1.0; it is also the y scale of MachGameStarter.rightBar.
	 */
	public float currentBarValue;
	int mActivityBonusId;
	/**
	 * Scratch buffer for the x, y align point filled by CurrentData.getAlign; being static, it is
	 * shared by all instances.
	 */
	private static float[] temp1F2 = new float[2];
	/**
	 * Draws a bonus id from the level's activity bar probabilities, places that element's mesh at
	 * the bottom-right align point plus the bonus offset on layer 70, adds it to the game world
	 * and resets the bar to its 0.001 floor. With empty probabilities nothing changes, so the bar
	 * and activityBonus keep their values.
	 */
	public void generateActivityBonus(){
		probabilities aProbs = mLevelData.mActivityBarProbabilities;
        
        if ( !aProbs.is_empty() ){
        	mActivityBonusId = aProbs.generate();
        	GenaMesh bonusMesh = MeshLoader.getM_ElementMesh( mActivityBonusId );
        	
        	// Offset (-36, 36) from the bottom-right align point must match the start point used in
        	// OnGroupFlared, or the bonus jumps when it starts flying.
        	CurrentData.getAlign(SceneConstants.AA_RB, temp1F2);
        	bonusMesh.setTranslation(GenaConstants.ACTIVITY_BONUS_OFFSET_X+temp1F2[0], GenaConstants.ACTIVITY_BONUS_OFFSET_Y+temp1F2[1], 70.0f);   
        	bonusMesh.setLayer(70);
        	CurrentData.gameWorld.addChild(bonusMesh);
        	
        	currentBarValue = 0.001f;
        	activityBonus = bonusMesh;
        }
		
	}
	
	public void barDown(float standart){
		// Example: standart 2 lowers the bar by 0.003; the 0.001 floor keeps the bar's scale above
		// zero.
		currentBarValue -= 0.0015f*standart;
		if ( currentBarValue < 0.001f )
			currentBarValue = 0.001f;
		MachGameStarter.rightBar.setScale(1,currentBarValue,1);		
	}
	
	public void OnGroupFlared( int theCount ) {
		// Profile Achievements 
		if (!Profile.curProfile.match3NChainsInMSec) {
			long currentTime = GenaTimer.getGameTime();
			if (timeOfFlare.size() == 4){
				if (currentTime - timeOfFlare.get(0) <= 20000){
					Profile.curProfile.match3NChainsInMSec = true;
					Profile.curProfile.recalcAchievments();
				}
				timeOfFlare.remove(0);
			}			
			timeOfFlare.add(currentTime);
		}
		
		// maxChain tracks the largest group in this game, and a new record also lifts the
		// profile's lifetime best and recomputes achievements.
		if ( theCount > MachGameStarter.maxChain.get()){
			MachGameStarter.maxChain.set(theCount);
			if (MachGameStarter.maxChain.get() > Profile.curProfile.maxMatch3Chain.get()){
				Profile.curProfile.maxMatch3Chain.set(MachGameStarter.maxChain.get());			
				Profile.curProfile.recalcAchievments();
			}
		}
		
		MachGameStarter.linkCount.add(1);
		
		// Example: with an up speed of 0.05 a group of 3 adds 0.15; a bar at 0.9 then overflows
		// and is clamped to 1.0.
		currentBarValue += theCount*mLevelData.mActivityBarUpSpeed;
		if ( currentBarValue > 1.0f ){
			currentBarValue = 1.0f;
						
			// The bonus leaves the scene graph here and is handed to NodeMover, which flies it
			// from the same start point used when it was placed toward a target chosen by its id.
			if ( activityBonus != null ) {
				CurrentData.getAlign(SceneConstants.AA_RB, temp1F2);
				temp1F2[0] += GenaConstants.ACTIVITY_BONUS_OFFSET_X;
				temp1F2[1] += GenaConstants.ACTIVITY_BONUS_OFFSET_Y;
				CurrentData.gameWorld.removeChild( activityBonus );
				// Ids 16 to 22 fly to a row of MachGameStarter.elCoordinates, for example 17 to
				// row 6; ids 23 to 25 fly to (-halfScreen3DWidth, halfScreen3DHeight). Any other
				// id is only removed from the world, with no mover.
				switch ( mActivityBonusId ) {
					case 16:
						NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
								MachGameStarter.elCoordinates[0][0], MachGameStarter.elCoordinates[0][1], mActivityBonusId ) );
						break; 
    				case 17: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[6][0], MachGameStarter.elCoordinates[6][1], mActivityBonusId ) );
    					break; 
    				case 18: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[1][0], MachGameStarter.elCoordinates[1][1], mActivityBonusId ) );
    					break; 
    				case 19: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[4][0], MachGameStarter.elCoordinates[4][1], mActivityBonusId ) );
    					break; 
    				case 20: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[5][0], MachGameStarter.elCoordinates[5][1], mActivityBonusId ) );
    					break; 
    				case 21: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[3][0], MachGameStarter.elCoordinates[3][1], mActivityBonusId ) );
    					break; 
    				case 22: 
    					NodeMover.nodesToMove.add( new GenaPointToPoint( activityBonus, temp1F2[0], temp1F2[1],
    						MachGameStarter.elCoordinates[2][0], MachGameStarter.elCoordinates[2][1], mActivityBonusId ) );
    					break; 
    				case 23: 
    				case 24: 
    				case 25: 
						NodeMover.nodesToMove.add( new GenaPointToPoint(activityBonus, temp1F2[0], temp1F2[1],
								-CurrentData.halfScreen3DWidth,CurrentData.halfScreen3DHeight, mActivityBonusId) );
    					break; 
				}
			}
			
			// Replacing the bonus also resets the bar to 0.001; if the level has no bonus
			// probabilities the bar stays at 1.0.
			generateActivityBonus();
			
		}
		if ( currentBarValue < 0.001f )
			currentBarValue = 0.001f;
		MachGameStarter.rightBar.setScale(1,currentBarValue,1);
	}

};
