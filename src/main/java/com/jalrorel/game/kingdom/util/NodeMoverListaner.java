/*
 * Callback that NodeToPoint invokes with its node when its time has elapsed.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.m3g.GenaNode;

public interface NodeMoverListaner {

    void onArrived(GenaNode node);
}
