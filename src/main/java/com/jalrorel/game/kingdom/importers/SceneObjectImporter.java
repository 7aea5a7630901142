/*
 * Builds a scene node from one object record of a parsed scene: ObjectImporter loads the node by
 * index and file name from the objects directory, then the record's id, position, orientation,
 * scale and alignment code are copied onto it.
 */
package com.jalrorel.game.kingdom.importers;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.loaddata.ElHolderScene;
import com.jalrorel.game.kingdom.m3g.GenaNode;

public class SceneObjectImporter {
    /**
     * Shared buffer that CurrentData.getAlign fills with x and y; every call overwrites it.
     */
    private static float[] alignTranslation = new float[2];
    
    public static GenaNode importObject(ElHolderScene.ElHolderSceneObject objectHolder, String objectsSetsDir){ 
        GenaNode sceneNode = ObjectImporter.load(objectHolder.getIndex(), objectHolder.getFileName(), objectsSetsDir);
        sceneNode.setUserID(objectHolder.getId());
        
        // Without alignment, the stored offset is used as the full translation.
        if(objectHolder.getAlign() == SceneConstants.NO_ALIGN){
            sceneNode.setTranslation3F(objectHolder.getOffset());
        }
        else{
            // Aligned objects take x and y from the alignment lookup and keep only the stored z
            // offset.
            CurrentData.getAlign(objectHolder.getAlign(), alignTranslation);
            sceneNode.setTranslation(alignTranslation[0], alignTranslation[1], objectHolder.getOffset()[2]);
        }
        sceneNode.setOrientation4F(objectHolder.getOrientation());
        sceneNode.setScale3F(objectHolder.getScale());
        sceneNode.setAlign(objectHolder.getAlign());
        
        return sceneNode;
    }
}
