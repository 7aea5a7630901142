/*
 * Turns scene files into game-world nodes in two steps. The first load parses a file into an
 * ElHolderScene, stores levelPath on it for later resource lookups, and inserts it at the front of
 * LoadData.scenes, so the newest scene comes first. The second load takes such a holder and adds
 * its meshes, objects, rectangles and textareas to CurrentData.gameWorld in that order.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.loaddata.ElHolderRectangle;
import com.jalrorel.game.kingdom.loaddata.ElHolderScene;
import com.jalrorel.game.kingdom.loaddata.ElHolderTextarea;
import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SceneImporter {
    private static String path;

    public static void load(String filename, String levelPath) {
        path = levelPath + filename;
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            ElHolderScene holder = new ElHolderScene();
            holder.setRelativePath(levelPath);
            holder.fill(dis);
            dis.close();
            // On IOException the holder is not added and the error is logged.
            LoadData.scenes.add(0, holder);
        } catch (IOException ex) {
            Log.v(GenaConstants.LOG_TAG, "class=SceneImporter\nmethod=Load\nexception=IOException", ex);
            Logger.getLogger(SceneImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void load(ElHolderScene scene) {
        // The path stored by the first load, used to resolve every mesh, object and textarea
        // resource in this scene.
        String levelPath = scene.getRelativePath();
        List<ElHolderScene.ElHolderSceneMesh> meshes = scene.getMeshes();
        for (ElHolderScene.ElHolderSceneMesh mesh : meshes) {
            CurrentData.gameWorld.addChild(SceneMeshImporter.importMesh(mesh,
                    levelPath));
        }
        List<ElHolderScene.ElHolderSceneObject> objects = scene.getObjects();
        for (ElHolderScene.ElHolderSceneObject object : objects) {
            CurrentData.gameWorld.addChild(SceneObjectImporter.importObject(object,
                    levelPath));
        }
        List<ElHolderRectangle> rectangles = scene.getRectangles();
        for (ElHolderRectangle rectangle : rectangles) {
            CurrentData.gameWorld.addChild(RectangleImporter.load(rectangle));
        }
        List<ElHolderTextarea> textareas = scene.getTextareas();
        for (ElHolderTextarea textarea : textareas) {
            CurrentData.gameWorld.addChild(TextareaImporter.load(textarea, levelPath));
        }
    }
}
