/*
 * Moves the given mesh itself, not a copy, in a straight line from an explicit start point toward
 * a target, using the same finish rule and counter rewards as GenaNodeToPoint but a faster step of
 * standart * 20. The mesh is added to gameWorld at layer and depth 99 here and removed when the
 * flight ends.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.m3g.GenaMesh;

public class GenaPointToPoint implements NodeToMove {
  
        public static float standart;
    
    private static final float SPEED = 20f;
    private GenaMesh mesh;
    private boolean reachedDestination;
    private float distanceLeft;
    /**
     * Static scratch shared by all instances; only the constructor uses it.
     */
    private static float[] temp2F2 = new float[2];
    private float[] position = new float[2];
    private float[] moveVector = new float[2];
    private int elementMeshId;

    public GenaPointToPoint(GenaMesh mesh, float fromX, float fromY, float toX, float toY, int meshId) {
    	elementMeshId = meshId;
    	this.mesh = mesh;
    	
    	position[0] = fromX;
    	position[1] = fromY;
    	
    	temp2F2[0] = toX;
    	temp2F2[1] = toY;
        
    	OurMath.sub2D(temp2F2, position, moveVector);        
    	distanceLeft = OurMath.length2D(moveVector);
    	
    	// moveVector is normalized with the length just measured, so each step can scale it by the
    	// distance to move.
    	OurMath.normalize2D(moveVector, distanceLeft);
    	
    	mesh.setLayer(99);
    	CurrentData.gameWorld.addChild(mesh);
    	
    	mesh.setTranslation(position[0], position[1], 99);
    }

    public void move() {
        float disToMove = standart * SPEED;

    	// Stops 120 units before the target: with standart 1 the step is 20, so a 300-unit path
    	// ends on the call that finds distanceLeft below 140, here 120 after nine steps.
    	if (disToMove > distanceLeft - 120.0F) {
    		reachedDestination = true;
            CurrentData.gameWorld.removeChild(mesh);
            
            // Ids 16 to 22 credit one numOfEl slot plus bonusCount, 23 to 25 add 1, 2 or 3 gold, 8
            // triggers the field's end-of-game check, and any other id credits nothing.
            switch (elementMeshId) {

    		case 16:
    			MachGameStarter.numOfEl[0].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 17:
    			MachGameStarter.numOfEl[6].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 18:
    			MachGameStarter.numOfEl[1].add(1);
    			
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 19:
    			MachGameStarter.numOfEl[4].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 20:
    			MachGameStarter.numOfEl[5].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 21:
    			MachGameStarter.numOfEl[3].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 22:
    			MachGameStarter.numOfEl[2].add(1);
    			MachGameStarter.bonusCount.add(1);
    			break;
    		case 23:
    			MachGameStarter.goldCount.add(1);
    			break;
    		case 24:
    			MachGameStarter.goldCount.add(2);
    			break;
    		case 25:
    			MachGameStarter.goldCount.add(3);
    			break;
    		case 8:
    				MachGameStarter.game.mMach3Field.checkForEndOfGame();
    				break;
    		default:
    			break;
    		}
    	} else {
    	    distanceLeft -= disToMove;
        		
        		mesh.translate(moveVector[0]*disToMove, moveVector[1]*disToMove);
        	
        }
    }

    public boolean isReachedDestination() {
        return reachedDestination;
    }

}
