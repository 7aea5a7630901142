/*
 * Walks the lora group in a straight line in the x-y plane toward a node found by BaseScene.find,
 * and animates it by showing one of twelve children looked up by id. The constructor fixes the
 * unit direction and the remaining distance once. Each move() call, driven through NodeMover,
 * advances one step of standart times SPEED. It also changes the animation frame every CADR_TIME
 * of GenaTimer game time and picks the child set from the direction. On arrival it shows child
 * 7000 and sets GlobalMapScene.justArrived.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.GlobalMapScene;

public class LoraMover implements NodeToMove {

    private static final float SPEED = 10;
    /**
     * Shared by every instance and multiplied by SPEED to give the distance covered per move()
     * call, so a value of 0.5 gives 5 units.
     */
    public static float standart;
    private GenaGroup lora;
    /**
     * Frame index passed to setLora; once walking starts it stays within 1 to 3.
     */
    private int currentCadr;
    private static final long CADR_TIME = 200;
    private long lastCadrTime;
    private float[] moveVector;
    private float distanceLeft;
    private float[] position = new float[3];
    private boolean reachedDestination;
    /**
     * Scratch array shared by all instances, used only inside the constructor to receive the
     * target's translation.
     */
    private static float[] temp2F3 = new float[3];

    public LoraMover(GenaGroup lora, int pathOfNodeMoveTo) {
        moveVector = new float[2];
        this.lora = lora;
        lastCadrTime = 0;
        currentCadr = 0;
        lora.getTranslation(position);
        BaseScene.find(pathOfNodeMoveTo).getTranslation(temp2F3);
        OurMath.sub2D(temp2F3, position, moveVector);
        distanceLeft = OurMath.length2D(moveVector);
        // A target closer than 0.0001 counts as reached at once, and skipping normalize2D avoids
        // dividing by a near-zero length.
        if (distanceLeft > 0.0001f) {
            OurMath.normalize2D(moveVector, distanceLeft);
        } else {
            reachedDestination = true;
        }
    }

    public void move() {
        float disToMove = standart * SPEED;
        // When the step would pass the target, the mover stops, shows frame 1 for direction (0,
        // -1), which setLora maps to child 7000, and signals the scene.
        if (disToMove > distanceLeft) {
            disToMove = distanceLeft;
            reachedDestination = true;
            setLora(0, -1, 1);
            GlobalMapScene.justArrived = true;
        } else {
            distanceLeft -= disToMove;
            lora.translate(moveVector[0] * disToMove, moveVector[1] * disToMove);
            // Frames change on game time rather than per call, so the frame rate does not depend
            // on how often move() runs.
            if (GenaTimer.getGameTime() - lastCadrTime > CADR_TIME) {
                lastCadrTime = GenaTimer.getGameTime();
                // The value is pre-incremented and then wrapped: 0 becomes 2, 2 becomes 1, 1
                // becomes 3 and 3 becomes 2, so frames cycle 2, 1, 3.
                currentCadr = ++currentCadr % 3 + 1;
            }
            setLora(moveVector[0], moveVector[1], currentCadr);
        }
    }

    public boolean isReachedDestination() {
        return reachedDestination;
    }

    /**
     * Hides all twelve children, then shows at most one, with three ids per direction chosen by
     * cadr. For a unit vector, |x| > 0.7 means the step lies within about 45 degrees of the x
     * axis; otherwise the sign of y decides. Example: (0.6, 0.8) with cadr 2 shows child 5000, and
     * a cadr outside 1 to 3 shows nothing.
     */
    private void setLora(float x, float y, int cadr) {
        hideLora();
        if (Math.abs(x) > 0.7f) {
            if (x > 0) {
                switch (cadr) {
                    case 1:
                        lora.find(1000).setRenderingEnable(true);
                        break;
                    case 2:
                        lora.find(2000).setRenderingEnable(true);
                        break;
                    case 3:
                        lora.find(3000).setRenderingEnable(true);
                        break;
                }
            } else {
                switch (cadr) {
                    case 1:
                        lora.find(10000).setRenderingEnable(true);
                        break;
                    case 2:
                        lora.find(11000).setRenderingEnable(true);
                        break;
                    case 3:
                        lora.find(12000).setRenderingEnable(true);
                        break;
                }
            }
        } else if (y > 0) {
            switch (cadr) {
                case 1:
                    lora.find(4000).setRenderingEnable(true);
                    break;
                case 2:
                    lora.find(5000).setRenderingEnable(true);
                    break;
                case 3:
                    lora.find(6000).setRenderingEnable(true);
                    break;
            }
        } else {
            switch (cadr) {
                case 1:
                    lora.find(7000).setRenderingEnable(true);
                    break;
                case 2:
                    lora.find(8000).setRenderingEnable(true);
                    break;
                case 3:
                    lora.find(9000).setRenderingEnable(true);
                    break;
            }
        }
    }

    /**
     * Runs before any child is shown, so no more than one frame is visible at a time.
     */
    private void hideLora() {
        lora.find(1000).setRenderingEnable(false);
        lora.find(2000).setRenderingEnable(false);
        lora.find(3000).setRenderingEnable(false);
        lora.find(4000).setRenderingEnable(false);
        lora.find(5000).setRenderingEnable(false);
        lora.find(6000).setRenderingEnable(false);
        lora.find(7000).setRenderingEnable(false);
        lora.find(8000).setRenderingEnable(false);
        lora.find(9000).setRenderingEnable(false);
        lora.find(10000).setRenderingEnable(false);
        lora.find(11000).setRenderingEnable(false);
        lora.find(12000).setRenderingEnable(false);
    }
}
