/*
 * Shows a duplicated star node at a world point, grows it from scale 0.3 for DELAY ms, then
 * detaches it from gameWorld.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaNode;

public class StarsEffect {

    public static final int DELAY = 400;
    private float x;
    private float y;
    private GenaNode node;
    private long time;

    public StarsEffect(float x, float y) {
        this.x = x;
        this.y = y;
        node = StarEffectManager.getNode();
        node.setRenderingEnable(true);
        node.setTranslation(x, y);
        CurrentData.gameWorld.addChild(node);
        time = System.currentTimeMillis();
        node.setScale(0.3f, 0.3f, 1);
    }

    public boolean process() {
        if (System.currentTimeMillis() - time < DELAY) {
            // Scale rises by elapsed over 800 ms, reaching 0.8 at DELAY; for example, 200 ms gives
            // 0.55.
            float scale = 0.3f + (System.currentTimeMillis() - time) / (float) (DELAY * 2);
            node.setScale(scale, scale, 1);
            return false;
        } else {
            // Returning true tells StarEffectManager.process to drop this effect once its node is
            // detached.
            CurrentData.gameWorld.removeChild(node);
            return true;
        }
    }
}
