/*
 * Builds a GenaMesh from a parsed scene mesh entry, loading its mesh data and appearance by index
 * through the caching importers. It also copies the id, orientation, scale, layer and align mode.
 * Placement uses the stored offset unless an align mode is set.
 */
package com.jalrorel.game.kingdom.importers;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.loaddata.ElHolderScene;
import com.jalrorel.game.kingdom.m3g.GenaMesh;

public class SceneMeshImporter {
    private static float[] align = new float[2];

    public static GenaMesh importMesh(ElHolderScene.ElHolderSceneMesh mesh, String relativePath) {
        GenaMesh genaMesh = new GenaMesh(true);
        genaMesh.setUserID(mesh.getId());
        genaMesh.setMeshData(MeshDataImporter.load(mesh.getMeshdataIndex(),
                mesh.getMeshdataFileName(),
                relativePath));
        // Without alignment, use the stored offset as is
        if (mesh.getAlign() == SceneConstants.NO_ALIGN) {
            genaMesh.setTranslation3F(mesh.getOffset());
        } else {
            // Writes the x and y for this align mode into the shared align array, while z still
            // comes from the offset's third value.
            CurrentData.getAlign(mesh.getAlign(), align);
            genaMesh.setTranslation(
                    align[0],
                    align[1],
                    mesh.getOffset()[2]);
        }
        genaMesh.setOrientation4F(mesh.getOrientation());
        genaMesh.setScale3F(mesh.getScale());
        genaMesh.setAppearance(AppImporter.load(mesh.getAppearanceIndex(),
                mesh.getAppearanceFileName(),
                relativePath));
        genaMesh.setLayer(mesh.getLayer());
        genaMesh.setAlign(mesh.getAlign());
        return genaMesh;
    }
}
