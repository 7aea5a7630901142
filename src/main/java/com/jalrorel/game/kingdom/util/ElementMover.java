/*
 * Throws a copy of a mesh off the screen: the duplicate starts at the original's world position
 * with random sideways, upward and spin speeds, falls under growing gravity on each move, and
 * removes itself from gameWorld once it drops below the lower screen edge.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaMesh;

public class ElementMover implements NodeToMove {
    private static float[] temp1F16 = new float[16];

    public static float standart;
    private static final float START_SPEED = 30f;
    private static float gravity = 0.03f;

    private static final float START_ROTATION_SPEED = 10f;
    private float x, y;
    private long startTime;
    private boolean reachedDestination;
    private float xSpeed;
    private float ySpeed;
    private float rotationSpeed;
    private GenaMesh mesh;

    public ElementMover(GenaMesh originalMesh) {
        mesh = (GenaMesh) originalMesh.duplicate();
        startTime = GenaTimer.getGameTime();
        // Subtracting half of START_SPEED lets the sideways speed point either way.
        xSpeed = OurMath.random(START_SPEED) - START_SPEED / 2;
        ySpeed = OurMath.random(START_SPEED);
        rotationSpeed = OurMath.random(START_ROTATION_SPEED);
        originalMesh.getTransformTo(CurrentData.gameWorld, temp1F16);
        x = temp1F16[12];
        y = temp1F16[13];
        mesh.setLayer(75);
        CurrentData.gameWorld.addChild(mesh);
        mesh.setTranslation(x, y, 75);
    }

    public void move() {
        long timePassed = GenaTimer.getGameTime() - startTime;

        // timePassed is the total time since creation, not the frame time, so the pull grows:
        // after 1000 ms each call takes 30 off ySpeed.
        ySpeed -= timePassed * gravity;

        x += xSpeed * standart;
        y += ySpeed * standart;
        mesh.setTranslation(x, y);
        mesh.postRotate(rotationSpeed * standart, 0, 0, 1);

        if (y < -CurrentData.halfScreen3DHeight) {
            reachedDestination = true;
            CurrentData.gameWorld.removeChild(mesh);
        }
    }


    public boolean isReachedDestination() {
        return reachedDestination;
    }
}
