/*
 * Shows effect 3 from EffectManager in the game world at the given x and y, at depth 50. Each move
 * call spins it about the z axis until its lifetime passes. move does not detach the node itself;
 * the caller must call remove for that.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaTimer;


public class NapalmEffect implements Effect{

    private static final float ROTATE = 3f;

    private static final long TIME_ON_FIELD = 300;

    private long startTime;

    private static float angle;

    private GenaNode effect;


    public NapalmEffect(float x, float y) {
        startTime = GenaTimer.getGameTime();
        effect = EffectManager.getEffect(3);
        CurrentData.gameWorld.addChild(effect);
        effect.setTranslation(x, y, 50);
        effect.setScale(1,1,1);
    }

    /**
     * Returns true once currentTime exceeds startTime by more than 300. For example, an effect
     * started at 1000 ends at 1301. Until then, each call adds a rotation step that grows with
     * GenaTimer.standart.
     */
    public boolean move(long currentTime) {
        boolean result;
        if(startTime + TIME_ON_FIELD < currentTime){
            result = true;
        } else {
            angle = GenaTimer.standart * ROTATE;
            effect.postRotate(angle, 0, 0, 1);
            result = false;
        }
        return result;
    }

    public void remove() {
        CurrentData.gameWorld.removeChild(effect);
    }


}
