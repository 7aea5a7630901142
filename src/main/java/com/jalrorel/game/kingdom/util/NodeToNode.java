/*
 * Implements NodeToMove with both methods throwing UnsupportedOperationException on any call.
 */
package com.jalrorel.game.kingdom.util;

public class NodeToNode implements NodeToMove {

    public void move() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isReachedDestination() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
