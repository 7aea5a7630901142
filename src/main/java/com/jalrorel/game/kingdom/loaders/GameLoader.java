/*
 * Loads a level in a fixed order. It first clears the previously loaded GL, rectangle and load
 * data and reloads the letter meshes. It then imports the level's atlas and scene descriptions and
 * assembles the scene bitmap from atlas 0. Next it builds a fresh world with a camera and fills it
 * from scene 0. Textures are loaded last. The importers fill LoadData.atlases and LoadData.scenes,
 * and the bitmap assembly and world build read them afterwards, so the imports must come first.
 */
package com.jalrorel.game.kingdom.loaders;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.LetterMeshManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.game.kingdom.importers.AtlasImporter;
import com.jalrorel.game.kingdom.importers.SceneImporter;
import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.game.kingdom.m3g.GenaCamera;
import com.jalrorel.game.kingdom.m3g.GenaWorld;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.util.StarEffectManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

public class GameLoader {

    /**
     * numOfScene is passed to prepareCurrentDataAtlasIndexes before CurrentData.atlasIndexesToLoad
     * is read.
     */
    public static void loadLevel(int numOfLevel, int numOfScene, GL10 gl) {
        GlDataManager.clear();
        RectanglesManager.clear();
        LoadData.clear();
        LetterMeshManager.clear(gl);
        
        LetterMeshManager.load();
                        
        String sceneFileName = SceneProcessor.curLevel.getLevelFileName();
        String atlasFileName = SceneProcessor.curLevel.getAtlasFileName();
        // numOfLevel indexes SCENE_RELATIVE_PATH, so it must lie within that array's bounds.
        String relpath = SceneConstants.SCENE_RELATIVE_PATH[numOfLevel];

        AtlasImporter.load(atlasFileName, relpath);
        SceneImporter.load(sceneFileName, relpath);
        if (numOfLevel == SceneConstants.LEVEL_BALANCE 
                || numOfLevel == SceneConstants.LEVEL_ISPY
                || numOfLevel == SceneConstants.LEVEL_PUZZLE) {
            // Star effects are loaded only for the balance, ispy and puzzle level kinds.
            StarEffectManager.load(relpath);
        }
        SceneProcessor.curLevel.prepareCurrentDataAtlasIndexes(numOfScene);
        // Only the atlas subimages listed in CurrentData.atlasIndexesToLoad are drawn into the
        // scene bitmap.
        LoadData.sceneBitmap = BitmapsLoader.load(LoadData.atlases.get(0), CurrentData.atlasIndexesToLoad);
        if (numOfLevel == SceneConstants.LEVEL_GLOBALMAP) {
            // The global map imports a second atlas, which is then read back as atlases.get(1).
            // Only its subimage with index 1 is drawn into globalmapItemsBitmap.
            AtlasImporter.load("cG02", relpath);
            List globalmapItemsAtlasIndexes = new ArrayList(1);
            globalmapItemsAtlasIndexes.add(1);
            LoadData.globalmapItemsBitmap = BitmapsLoader.load(LoadData.atlases.get(1), globalmapItemsAtlasIndexes);
        }

        
            CurrentData.gameWorld = new GenaWorld();
	    GenaCamera cam = new GenaCamera();
            CurrentData.gameWorld.setActiveCamera(cam);
	    // The camera starts at the origin in x and y and 130 units out along z.
	    CurrentData.gameWorld.getActiveCamera().setTranslation(0, 0, 130.0f);
            CurrentData.gameWorld.setIsInWorldToRender(true);
            // Builds the first imported scene into the new world.
            SceneImporter.load(LoadData.scenes.get(0));
            
        SceneProcessor.curLevel.loadHint();

        try {
            Texture.loadTextures(gl);
        } catch (IOException ex) {
            // An IOException is only logged, and the level load still finishes.
            Logger.getLogger(GameLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
}
