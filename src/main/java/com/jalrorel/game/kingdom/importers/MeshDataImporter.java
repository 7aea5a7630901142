/*
 * Reads one mesh-data file into a MeshData and caches it in GlDataManager.meshDataMap by index,
 * returning the cached object on later requests. A file starts with a count of section types,
 * followed by (type code, count) pairs. processLevelHeader stores these pairs in static fields,
 * and it must run before processAfterHeader, which reads the sections in the order the header
 * lists them. Neither pass reads any data for type codes it has no case for.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.MeshData;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeshDataImporter {

    private static int numOfDiffTypes;
    private static int[] headerData;
    private static String path;
    /**
     * Each count is set only when its type appears in a header and is not cleared between files,
     * so it keeps an earlier file's value until overwritten.
     */
    private static int numOfPositions;
    private static int numOfNormals;
    private static int numOfIndexes;
    private static int numOfColors;
    private static int numOfTextureCoords;

    /**
     * The result is cached even after an IOException, so a partly read MeshData is returned for
     * that index from then on.
     */
    public static MeshData load(int index, String filename,
            String levelPath) {
        MeshData meshData;
        if (GlDataManager.meshDataMap.containsKey(index)) {
            meshData = GlDataManager.meshDataMap.get(index);
        } else {
            meshData = new MeshData();
            path = levelPath + filename;
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
                processLevelHeader(dis);
                processAfterHeader(dis, meshData);
                dis.close();
            } catch (IOException ex) {
                Log.v("ddd", "class=MeshDataImporter\nmethod=Load\nexception=IOException", ex);
                Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE, null, ex);
            }
            GlDataManager.meshDataMap.put(index, meshData);
        }
        return meshData;
    }

    private static void processLevelHeader(DataInputStream dis) throws IOException {
        int i;
        numOfDiffTypes = dis.readInt();
        headerData = new int[numOfDiffTypes * 2];
        for (i = 0; i < headerData.length; i++) {
            headerData[i] = dis.readInt();
        }
        // Even slots hold type codes and odd slots hold counts. Example: the pairs [18, 8, 20, 1]
        // set numOfPositions to 8 and numOfIndexes to 1.
        for (i = 0; i < headerData.length; i += 2) {
            switch (headerData[i]) {
                case Importer.POSITION_TYPE:
                    numOfPositions = headerData[i + 1];
                    break;
                case Importer.NORMALS_TYPE:
                    numOfNormals = headerData[i + 1];
                    break;
                case Importer.INDEX_TYPE:
                    numOfIndexes = headerData[i + 1];
                    break;
                case Importer.COLOR_TYPE:
                    numOfColors = headerData[i + 1];
                    break;
                case Importer.TEXTURE_COORDS_TYPE:
                    numOfTextureCoords = headerData[i + 1];
                    break;
            }
        }
    }

    private static void processAfterHeader(DataInputStream dis,
            MeshData meshData) throws IOException {
        for (int i = 0; i < headerData.length; i += 2) {
            switch (headerData[i]) {
                case Importer.POSITION_TYPE:
                    processPositions(dis, meshData);
                    break;
                case Importer.NORMALS_TYPE:
                    processNormals(dis, meshData);
                    break;
                case Importer.INDEX_TYPE:
                    processIndex(dis, meshData);
                    break;
                case Importer.COLOR_TYPE:
                    processColors(dis, meshData);
                    break;
                case Importer.TEXTURE_COORDS_TYPE:
                    processTextureCoords(dis, meshData);
                    break;
            }
        }
    }

    /**
     * Reads a single int, whatever count the header gave for this type.
     */
    private static void processIndex(DataInputStream dis,
            MeshData meshData) throws IOException {
        meshData.setIndex(dis.readInt());
    }

    private static void processPositions(DataInputStream dis,
            MeshData meshData) throws IOException {
        // Three floats per position, so 8 positions read 24 floats.
        float[] positionArray = new float[numOfPositions * 3];
        for (int i = 0; i < numOfPositions * 3; i++) {
            positionArray[i] = dis.readFloat();
        }
        meshData.setPositions(positionArray);
    }

    private static void processNormals(DataInputStream dis,
            MeshData meshData) throws IOException {
        float[] normalsArray = new float[numOfNormals * 3];
        for (int i = 0; i < numOfNormals * 3; i++) {
            normalsArray[i] = dis.readFloat();
        }
        meshData.setNormals(normalsArray);
    }

    private static void processColors(DataInputStream dis,
            MeshData meshData) throws IOException {
        // With a colour count of zero, nothing is read and no colours are set.
        if (numOfColors > 0) {
            float[] colorsArray = new float[numOfColors * 4];
            for (int i = 0; i < numOfColors * 4; i++) {
                colorsArray[i] = dis.readFloat();
            }
            meshData.setColors(colorsArray);
        }
    }

    /**
     * The count is the number of coordinate sets. Each set starts with its own point count, holds
     * two floats per point, and is stored under its set number. Example: a set of 4 points reads 8
     * floats.
     */
    private static void processTextureCoords(DataInputStream dis,
            MeshData meshData) throws IOException {
        int numOfPoints;
        for (int i = 0; i < numOfTextureCoords; i++) {
            numOfPoints = dis.readInt();
            float[] points = new float[numOfPoints * 2];
            for (int u = 0; u < numOfPoints * 2; u++) {
                points[u] = dis.readFloat();
            }
            meshData.setTextureCoords(i, points);
        }
    }
}
