/*
 * Moves a node linearly between two points over a fixed wall-clock time, measured from
 * construction, and notifies an optional listener on arrival.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.m3g.GenaNode;

public class NodeToPoint implements NodeToMove {

    private long startTime;
    private float xFrom;
    private float xTo;
    private float yFrom;
    private float yTo;
    private GenaNode node;
    private int TIME;
    private NodeMoverListaner listener;

    public NodeToPoint(GenaNode node, float xFrom, float yFrom, float xTo, float yTo, int time, NodeMoverListaner listener) {
        this.node = node;
        startTime = System.currentTimeMillis();
        this.xFrom = xFrom;
        this.yFrom = yFrom;
        this.xTo = xTo;
        this.yTo = yTo;
        this.TIME = time;
        this.listener = listener;
    }

    /**
     * The position is the start plus the span times elapsed over TIME. From 0 to 100 over 500 ms,
     * 250 ms elapsed gives 50. Past TIME it overshoots (520 ms gives 104) until
     * isReachedDestination snaps it back.
     */
    public void move() {
        node.setTranslation(xFrom + (xTo - xFrom) * (System.currentTimeMillis() - startTime) / TIME,
                yFrom + (yTo - yFrom) * (System.currentTimeMillis() - startTime) / TIME);
    }

    /**
     * This check has side effects: once TIME has passed, each call sets the end point and calls
     * the listener. NodeMover makes a single call per pass and then drops the mover, so the
     * listener fires once.
     */
    public boolean isReachedDestination() {
        if (System.currentTimeMillis() - startTime > TIME) {
            node.setTranslation(xTo, yTo);
            if (listener != null) {
                listener.onArrived(node);
            }
            return true;
        } else {
            return false;
        }
    }
}
