/*
 * Scrolls a chosen node to the gameWorld origin. It moves the node itself when gameWorld is its
 * parent, and moves its parent otherwise. The constructor computes the unit direction and distance
 * once from the node's world x and y. move() then steps standart times speed per call through
 * NodeMover, while moveFast() covers the whole remaining distance in one call. When both border
 * values are positive, each new position is clamped to plus or minus those borders.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.scene.BaseScene;

public class NodeToCenterOn implements NodeToMove {

    private static final float SPEED = 10;
    /**
     * Shared by every instance; the step per move() call is standart times speed.
     */
    public static float standart;
    private GenaNode nodeToMove;
    private GenaNode nodeToCenterOn;
    private float[] moveVector;
    private float distanceLeft;
    private float[] position = new float[3];
    private float speed = SPEED;
    private boolean reachedDestination;
    private static float[] temp1F16 = new float[16];
    private boolean childOfWorld;
    private boolean useGlobalMapBorders;
    private float widthBorder;
    private float heightBorder;
    

    public NodeToCenterOn(int pathOfNodeToCenterOn, float widthBorder, float heightBorder) {
        // If either border is zero or negative, clamping is off and moves use plain translate.
        useGlobalMapBorders = widthBorder > 0 && heightBorder > 0;
        this.widthBorder = widthBorder;
        this.heightBorder = heightBorder;
        moveVector = new float[2];
        nodeToCenterOn = BaseScene.find(pathOfNodeToCenterOn);
        GenaNode parent = nodeToCenterOn.getParent();
        // Only a direct child of gameWorld moves itself; otherwise the parent is shifted and
        // carries the node with it.
        if (parent.equals(CurrentData.gameWorld)) {
            nodeToMove = nodeToCenterOn;
            childOfWorld = true;
        } else {
            nodeToMove = parent;
            childOfWorld = false;
        }
        findMoveVector();
    }

    public boolean isReachedDestination() {
        return reachedDestination;
    }

    private void findMoveVector() {
        if (childOfWorld) {
            nodeToCenterOn.getTranslation(position);
            // Negated because the node travels from its position to the origin: a node at (30,
            // -40) gives direction (-0.6, 0.8) and distance 50.
            OurMath.invert2D(position);
            System.arraycopy(position, 0, moveVector, 0, 2);
        } else {
            // Elements 12 and 13 of the transform to gameWorld are read as the node's world x and
            // y.
            nodeToCenterOn.getTransformTo(CurrentData.gameWorld, temp1F16);
            position[0] = temp1F16[12];
            position[1] = temp1F16[13];
            OurMath.invert2D(position);
            System.arraycopy(position, 0, moveVector, 0, 2);
        }
        distanceLeft = OurMath.length2D(moveVector);
        // Below 0.001 the vector is left unnormalized, which avoids dividing by a near-zero
        // length.
        if (distanceLeft > 0.001f) {
            OurMath.normalize2D(moveVector, distanceLeft);
        }
    }

    public void moveFast() {
        if (distanceLeft > 0.001f) {
            if (useGlobalMapBorders) {
                nodeToMove.getTranslation(position);
                position[0] += moveVector[0] * distanceLeft;
                position[1] += moveVector[1] * distanceLeft;
                // With widthBorder 100, x 130 becomes 100 and x -130 becomes -100; values inside
                // the range pass unchanged.
                if (position[0] > 0 && position[0] > widthBorder) {
                    position[0] = widthBorder;
                } else if (position[0] < -widthBorder) {
                    position[0] = -widthBorder;
                }
                if (position[1] > 0 && position[1] > heightBorder) {
                    position[1] = heightBorder;
                } else if (position[1] < -heightBorder) {
                    position[1] = -heightBorder;
                }
                nodeToMove.setTranslation(position[0], position[1]);
            } else {
                nodeToMove.translate(moveVector[0] * distanceLeft, moveVector[1] * distanceLeft);
            }
        }
    }

    public void move() {
        float disToMove = standart * speed;
        // A step larger than what remains marks the move as done.
        if (disToMove > distanceLeft) {
            disToMove = distanceLeft;
            reachedDestination = true;
        } else {
            distanceLeft -= disToMove;
            // Applies the same clamp as moveFast, but to one step's worth of motion.
            if (useGlobalMapBorders) {
                nodeToMove.getTranslation(position);
                position[0] += moveVector[0] * disToMove;
                position[1] += moveVector[1] * disToMove;
                if (position[0] > 0 && position[0] > widthBorder) {
                    position[0] = widthBorder;
                } else if (position[0] < -widthBorder) {
                    position[0] = -widthBorder;
                }
                if (position[1] > 0 && position[1] > heightBorder) {
                    position[1] = heightBorder;
                } else if (position[1] < -heightBorder) {
                    position[1] = -heightBorder;
                }
                nodeToMove.setTranslation(position[0], position[1]);
            }else{
                nodeToMove.translate(moveVector[0] * disToMove, moveVector[1] * disToMove);
            }

        }
    }
}
