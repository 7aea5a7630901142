/*
 * Contract NodeMover.process drives each call: move once, then check whether done.
 */
package com.jalrorel.game.kingdom.util;

public interface NodeToMove {

    void move();

    boolean isReachedDestination();
}
