/*
 * Reads one mesh record from an open stream into a GenaMesh. The record holds a user id, a
 * mesh-data reference, translation (3 floats), orientation (4 floats), scale (3 floats), an
 * appearance reference and a layer int, in that order. Each reference is an int index plus
 * INDEX_LENGTH chars of file name. MeshDataImporter resolves the mesh data and the per-file
 * AppImporter load resolves the appearance, and both cache by index.
 */
package com.jalrorel.game.kingdom.importers;

import com.jalrorel.game.kingdom.data.gl.Appearance;
import com.jalrorel.game.kingdom.m3g.GenaMesh;

import java.io.DataInputStream;
import java.io.IOException;

public class MeshImporter {

    private static int resourceIndex;
    /**
     * Shared by both reference readers and emptied before each use.
     */
    private static StringBuffer nameBuf = new StringBuffer(Importer.INDEX_LENGTH);

    public static GenaMesh importMesh(DataInputStream dis, String relativePath) throws IOException {
        GenaMesh mesh = new GenaMesh(true);
        mesh.setUserID(dis.readInt());
        importMeshData(dis, mesh, relativePath);
        mesh.setTranslation(dis.readFloat(), dis.readFloat(), dis.readFloat());
        mesh.setOrientation(dis.readFloat(), dis.readFloat(), dis.readFloat(),
                dis.readFloat());
        mesh.setScale(dis.readFloat(), dis.readFloat(), dis.readFloat());
        importAppearance(dis, mesh, relativePath);
        mesh.setLayer(dis.readInt());
        return mesh;
    }

    private static void importMeshData(DataInputStream dis, GenaMesh mesh,
            String relativePath) throws IOException {
        // Removes the previous name, since the buffer holds exactly INDEX_LENGTH chars after each
        // read.
        nameBuf.delete(0, Importer.INDEX_LENGTH);
        resourceIndex = dis.readInt();
        for (int u = 0; u < Importer.INDEX_LENGTH; u++) {
            nameBuf.append(dis.readChar());
        }
        mesh.setMeshData(MeshDataImporter.load(resourceIndex, nameBuf.toString(),
                relativePath));
    }

    private static void importAppearance(DataInputStream dis, GenaMesh mesh,
            String relativePath) throws IOException {
        nameBuf.delete(0, Importer.INDEX_LENGTH);
        resourceIndex = dis.readInt();
        for (int u = 0; u < Importer.INDEX_LENGTH; u++) {
            nameBuf.append(dis.readChar());
        }
        Appearance appearance = AppImporter.load(resourceIndex,
                nameBuf.toString(),
                relativePath);
        mesh.setAppearance(appearance);
    }
}
