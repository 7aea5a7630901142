/*
 * Tracks live StarsEffect instances that share one template node. load() must run before any add,
 * since getNode duplicates that template. add places an effect at a node's gameWorld position
 * (elements 12 and 13 of its transform) or at a given point. process() advances each effect and
 * drops those that report done.
 */
package com.jalrorel.game.kingdom.util;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.importers.ObjectImporter;
import com.jalrorel.game.kingdom.m3g.GenaNode;

import java.util.ArrayList;
import java.util.List;

public class StarEffectManager {

    public static final int TIME = 1000;
    private static List<StarsEffect> effectList = new ArrayList<StarsEffect>();
    private static List<StarsEffect> deleteList = new ArrayList<StarsEffect>();
    

    public static void load(String path) {
        // Forgets tracked effects before replacing the template.
        effectList.clear();
        base = ObjectImporter.load(91, "oE01", path);
    }

    public static void add(GenaNode toNode) {
        float[] f = new float[16];
        toNode.getTransformTo(CurrentData.gameWorld, f);
        StarEffectManager.effectList.add(new StarsEffect(f[12], f[13]));
    }

    public static void add(float toPointX, float toPointY) {
        StarEffectManager.effectList.add(new StarsEffect(toPointX, toPointY));
    }
    private static GenaNode base;

    public static void process() {
        // The list is reused across calls, so it is emptied before collecting this call's finished
        // effects.
        deleteList.clear();
        for (StarsEffect e : effectList) {
            if (e.process()) {
                deleteList.add(e);
            }
        }
        effectList.removeAll(deleteList);
    }    

    public static GenaNode getNode() {
        return base.duplicate();
    }
}
