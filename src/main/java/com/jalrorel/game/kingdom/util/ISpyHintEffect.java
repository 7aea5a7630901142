/*
 * Pulses a hint node: the constructor registers it with StarEffectManager, each move enlarges it
 * with elapsed time, and the first isReachedDestination check after 1000 ms resets its scale to 1
 * and reports done.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.m3g.GenaNode;

public class ISpyHintEffect implements NodeToMove {

    private GenaNode node;
    private static final int TIME = 1000;
    private long startTime;

    public ISpyHintEffect(GenaNode node) {
        StarEffectManager.add(node);
        this.node = node;
        startTime = System.currentTimeMillis();
    }

    public void move() {
        // scale grows from 1 to 3 over TIME ms
        float scale = 1 + (System.currentTimeMillis() - startTime)*2f / TIME;
        node.setScale(scale, scale, scale);
    }

    public boolean isReachedDestination() {
        if (System.currentTimeMillis() - startTime > TIME) {
            node.setScale(1, 1, 1);
            return true;
        }
        return false;
    }
}
