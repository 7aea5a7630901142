/*
 * Flies a copy of a mesh in a straight line from the original's world position toward a target
 * point, then credits the match-three counters in MachGameStarter according to elementMeshId. Each
 * move advances standart * SPEED along a precomputed direction, and the flight ends, removing the
 * copy from gameWorld, once the step would bring it within 120 units of the target.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.m3g.GenaMesh;

public class GenaNodeToPoint implements NodeToMove {

	public static float standart;
	private static final float SPEED = 15F;
	private GenaMesh mesh;
	private boolean reachedDestination;
	private float distanceLeft;
	/**
	 * Static scratch arrays shared by all instances, used only inside the constructor.
	 */
	private static float[] temp1F16 = new float[16];
	private static float[] temp2F2 = new float[2];
	private float[] position = new float[2];
	private float[] moveVector = new float[2];
	private int elementMeshId;

	public GenaNodeToPoint(GenaMesh originalMesh, float toX, float toY,
			int meshId) {
		elementMeshId = meshId;

		temp2F2[0] = toX;
		temp2F2[1] = toY;

		originalMesh.getTransformTo(CurrentData.gameWorld, temp1F16);

		position[0] = temp1F16[12];
		position[1] = temp1F16[13];

		OurMath.sub2D(temp2F2, position, moveVector);
		distanceLeft = OurMath.length2D(moveVector);

		OurMath.normalize2D(moveVector, distanceLeft);

		mesh = (GenaMesh) originalMesh.duplicate();
		mesh.setLayer(99);
		CurrentData.gameWorld.addChild(mesh);
		mesh.setTranslation(position[0], position[1], 99);
	}

	@Override
	public void move() {

		float disToMove = standart * SPEED;
		// Finishes 120 units short: with a distance of 400 and standart 1 the step is 15, so the
		// call that finds distanceLeft below 135, here 130 after 18 steps, ends the flight.
		if (disToMove > distanceLeft - 120.0F) {
			reachedDestination = true;
			CurrentData.gameWorld.removeChild(mesh);

			switch (elementMeshId) {

			// Ids 16 to 22 each add one to a numOfEl slot and to bonusCount, 23 to 25 add 1 to 3
			// gold, and 8 asks the field to check for the end of the game.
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

			mesh.translate(moveVector[0] * disToMove, moveVector[1] * disToMove);

		}

	}

	public boolean isReachedDestination() {
		return reachedDestination;
	}

}
