/*
 * Shows effect 0 from EffectManager at x and y, at depth 50, for a fixed time. move only reports
 * expiry and never animates; remove detaches the node.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;

public class PickEffect implements Effect {

    private static final long TIME_ON_FIELD = 200;

    private long startTime;

    private GenaNode effect;


    public PickEffect(float x, float y) {

        startTime = GenaTimer.getGameTime();

        effect = EffectManager.getEffect(0);

        CurrentData.gameWorld.addChild(effect);
        effect.setTranslation(x, y, 50);
    }

    public boolean move(long currentTime) {
        // Returns true once more than 200 units have passed since construction. currentTime must
        // come from the same clock as GenaTimer.getGameTime for the comparison to hold.
        return startTime + TIME_ON_FIELD < currentTime;
    }

    public void remove() {
        CurrentData.gameWorld.removeChild(effect);
    }
}
