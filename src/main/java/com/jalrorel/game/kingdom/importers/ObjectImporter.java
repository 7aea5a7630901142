/*
 * Builds one scene node from an object file whose header lists (type code, count) pairs.
 * processHeader must run first, because it fills the static headerData and the counts that
 * processAfterHeader uses to read sections in header order. When meshes, rectangles, textareas and
 * sprites together number more than one, the result is a GenaGroup holding each item read.
 * Otherwise the result is the single item, or null when there is none.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectImporter {
    private static String path;
    private static int numOfDiffTypes;
    private static int[] headerData;
    private static int numOfRectangles;
    private static int numOfTextareas;
    private static int numOfMeshes;
    private static int numOfSprites;
    private static int numOfIndexes;

    /**
     * Returns null if the file cannot be read or holds no mesh, rectangle or textarea. Entries
     * inside the file are resolved against levelPath.
     */
    public static GenaNode load(int resourceIndex, String filename, String levelPath) {
        GenaNode node = null;
        path = levelPath + filename;
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            processHeader(dis);
            node = processAfterHeader(dis, levelPath);
            dis.close();
        } catch (IOException ex) {
            Log.v(GenaConstants.LOG_TAG, "class=ObjectImporter\nmethod=Load\nexception=IOException", ex);
            Logger.getLogger(ObjectImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return node;
    }

    /**
     * Counts are static but reset for each file, so a type absent from this header counts as zero.
     */
    private static void processHeader(DataInputStream dis) throws IOException {
        int i;
        numOfMeshes = numOfIndexes = numOfRectangles = numOfTextareas = numOfSprites = 0;
        numOfDiffTypes = dis.readInt();
        headerData = new int[numOfDiffTypes * 2];
        for (i = 0; i < headerData.length; i++) {
            headerData[i] = dis.readInt();
        }
        for (i = 0; i < headerData.length; i += 2) {
            switch (headerData[i]) {
                case Importer.MESH_TYPE:
                    numOfMeshes = headerData[i + 1];
                    break;
                case Importer.INDEX_TYPE:
                    numOfIndexes = headerData[i + 1];
                    break;
                case Importer.RECTANGLE_TYPE:
                    numOfRectangles = headerData[i + 1];
                    break;
                case Importer.TEXTAREA_TYPE:
                    numOfTextareas = headerData[i + 1];
                    break;
                case Importer.SPRITE_TYPE:
                    numOfSprites = headerData[i + 1];
                    break;
            }
        }
    }

    private static GenaNode processAfterHeader(DataInputStream dis, String path) throws IOException {
        GenaNode node = null;
        boolean isGroup = false;
        // Example: 1 mesh and 1 rectangle sum to 2, so a group is made and both become its
        // children. A single mesh leaves isGroup false, and the mesh itself is returned. Sprite
        // counts are part of this sum, though the loop below reads no sprite section.
        if ((numOfMeshes + numOfRectangles + numOfTextareas + numOfSprites) > 1) {
            isGroup = true;
            node = new GenaGroup();
        }
        for (int i = 0; i < headerData.length; i += 2) {
            switch (headerData[i]) {
                case Importer.MESH_TYPE:
                    if (numOfMeshes > 0) {
                        if (isGroup) {
                            for (int u = 0; u < numOfMeshes; u++) {
                                ((GenaGroup) node).addChild(MeshImporter.importMesh(dis, path));
                            }
                        } else {
                            // Without a group the total is at most one, so exactly one record is
                            // read here.
                            node = MeshImporter.importMesh(dis, path);
                        }
                    }
                    break;
                case Importer.INDEX_TYPE:
                    processIndex(dis);
                    break;
                case Importer.RECTANGLE_TYPE:
                    if (numOfRectangles > 0) {
                        if (isGroup) {
                            for (int u = 0; u < numOfRectangles; u++) {
                                ((GenaGroup) node).addChild(RectangleImporter.load(dis));
                            }
                        } else {
                            node = RectangleImporter.load(dis);
                        }
                    }
                    break;
                case Importer.TEXTAREA_TYPE:
                    if (numOfTextareas > 0) {
                        if (isGroup) {
                            for (int u = 0; u < numOfTextareas; u++) {
                                ((GenaGroup) node).addChild(TextareaImporter.load(dis, path));
                            }
                        } else {
                            node = TextareaImporter.load(dis, path);
                        }
                    }
                    break;
            }
        }
        return node;
    }

    /**
     * Index entries are not kept. Each one's INDEX_LENGTH bytes are skipped, so 3 entries skip 12
     * bytes.
     */
    private static void processIndex(DataInputStream dis) throws IOException {
        dis.skipBytes(numOfIndexes * Importer.INDEX_LENGTH);
    }
}
