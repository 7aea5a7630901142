/*
 * Loads one model file through ObjectImporter and caches scaled copies of selected meshes in
 * static arrays, grouped as resource, element, selection, block, frozen and cell meshes.
 * loadMeshes must run before any getter. scale must be assigned before that call, because each
 * cached mesh is scaled with whatever value scale holds at that moment, and an unassigned static
 * float is 0. The mesh getters return a new duplicate on each call, so callers can place and
 * transform their own copy without touching the cached one. The MeshData getters read the cached
 * mesh itself.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.data.gl.MeshData;
import com.jalrorel.game.kingdom.importers.ObjectImporter;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;

public class MeshLoader {
    /**
     * Single cached mesh served by getResourceMesh; unlike the array entries it never gets
     * setScale after loading.
     */
    private static GenaMesh resource;
    /**
     * loadMeshes fills only indices 0–6 and 16–25; the other slots stay null, so getters must be
     * given a filled index.
     */
    private static GenaMesh[] m_ElementMeshes = new GenaMesh[26];
    /**
     * Indices 0, 2, 3 and 4 are filled; index 1 stays null.
     */
    private static GenaMesh[] m_SelectionMeshes = new GenaMesh[5];
    private static GenaMesh[] m_BlockMeshes = new GenaMesh[3];
    private static GenaMesh[] m_FrozenMeshes = new GenaMesh[2];
    /**
     * Index 6 is filled from a duplicate of index 5 rather than from its own lookup.
     */
    private static GenaMesh[] m_CellMeshes = new GenaMesh[7];


    /**
     * Uniform scale applied on all three axes to every cached array mesh. It is read only while
     * loadMeshes runs, so changing it later does not affect meshes already loaded.
     */
    public static float scale;

    /**
     * Each entry is fetched from the imported tree with find using a fixed numeric key,
     * duplicated, cast to GenaMesh, then scaled. The cast requires each found node to be a
     * GenaMesh. Calling this again replaces every cached entry.
     */
    public static void loadMeshes(String filename, String texturePath) {
        GenaNode m3gBlock = ObjectImporter.load(0, filename, texturePath);

        // The resource mesh keeps the scale it had in the file; only the array entries below
        // receive setScale.
        resource = (GenaMesh) m3gBlock.find(21000).duplicate();

        m_ElementMeshes[23] = (GenaMesh) m3gBlock.find(12000).duplicate();
        m_ElementMeshes[24] = (GenaMesh) m3gBlock.find(13000).duplicate();
        m_ElementMeshes[25] = (GenaMesh) m3gBlock.find(14000).duplicate();

        m_ElementMeshes[23].setScale(scale, scale, scale);
        m_ElementMeshes[24].setScale(scale, scale, scale);
        m_ElementMeshes[25].setScale(scale, scale, scale);

        m_ElementMeshes[16] = (GenaMesh) m3gBlock.find(27000).duplicate();
        m_ElementMeshes[17] = (GenaMesh) m3gBlock.find(30000).duplicate();
        m_ElementMeshes[18] = (GenaMesh) m3gBlock.find(24000).duplicate();
        m_ElementMeshes[19] = (GenaMesh) m3gBlock.find(28000).duplicate();
        m_ElementMeshes[20] = (GenaMesh) m3gBlock.find(29000).duplicate();
        m_ElementMeshes[21] = (GenaMesh) m3gBlock.find(26000).duplicate();
        m_ElementMeshes[22] = (GenaMesh) m3gBlock.find(25000).duplicate();

        m_ElementMeshes[16].setScale(scale, scale, scale);
        m_ElementMeshes[17].setScale(scale, scale, scale);
        m_ElementMeshes[18].setScale(scale, scale, scale);
        m_ElementMeshes[19].setScale(scale, scale, scale);
        m_ElementMeshes[20].setScale(scale, scale, scale);
        m_ElementMeshes[21].setScale(scale, scale, scale);
        m_ElementMeshes[22].setScale(scale, scale, scale);

        m_SelectionMeshes[3] = (GenaMesh) m3gBlock.find(1000).duplicate();
        m_SelectionMeshes[4] = (GenaMesh) m3gBlock.find(20000).duplicate();
        m_SelectionMeshes[0] = (GenaMesh) m3gBlock.find(22000).duplicate();
        m_SelectionMeshes[2] = (GenaMesh) m3gBlock.find(23000).duplicate();

        m_SelectionMeshes[3].setScale(scale, scale, scale);
        m_SelectionMeshes[4].setScale(scale, scale, scale);
        m_SelectionMeshes[0].setScale(scale, scale, scale);
        m_SelectionMeshes[2].setScale(scale, scale, scale);

        m_BlockMeshes[0] = (GenaMesh) m3gBlock.find(2000).duplicate();
        m_BlockMeshes[1] = (GenaMesh) m3gBlock.find(3000).duplicate();
        m_BlockMeshes[2] = (GenaMesh) m3gBlock.find(4000).duplicate();

        m_BlockMeshes[0].setScale(scale, scale, scale);
        m_BlockMeshes[1].setScale(scale, scale, scale);
        m_BlockMeshes[2].setScale(scale, scale, scale);


        m_FrozenMeshes[0] = (GenaMesh) m3gBlock.find(18000).duplicate();
        m_FrozenMeshes[1] = (GenaMesh) m3gBlock.find(19000).duplicate();
        m_FrozenMeshes[0].setScale(scale, scale, scale);
        m_FrozenMeshes[1].setScale(scale, scale, scale);

        m_ElementMeshes[0] = (GenaMesh) m3gBlock.find(5000).duplicate();
        m_ElementMeshes[1] = (GenaMesh) m3gBlock.find(6000).duplicate();
        m_ElementMeshes[2] = (GenaMesh) m3gBlock.find(7000).duplicate();
        m_ElementMeshes[3] = (GenaMesh) m3gBlock.find(8000).duplicate();
        m_ElementMeshes[4] = (GenaMesh) m3gBlock.find(9000).duplicate();
        m_ElementMeshes[5] = (GenaMesh) m3gBlock.find(10000).duplicate();
        m_ElementMeshes[6] = (GenaMesh) m3gBlock.find(11000).duplicate();

        m_ElementMeshes[0].setScale(scale, scale, scale);
        m_ElementMeshes[1].setScale(scale, scale, scale);
        m_ElementMeshes[2].setScale(scale, scale, scale);
        m_ElementMeshes[3].setScale(scale, scale, scale);
        m_ElementMeshes[4].setScale(scale, scale, scale);
        m_ElementMeshes[5].setScale(scale, scale, scale);
        m_ElementMeshes[6].setScale(scale, scale, scale);

        m_CellMeshes[0] = (GenaMesh) m3gBlock.find(31000).duplicate();
        m_CellMeshes[1] = (GenaMesh) m3gBlock.find(32000).duplicate();
        m_CellMeshes[2] = (GenaMesh) m3gBlock.find(33000).duplicate();
        m_CellMeshes[3] = (GenaMesh) m3gBlock.find(34000).duplicate();
        m_CellMeshes[4] = (GenaMesh) m3gBlock.find(35000).duplicate();
        m_CellMeshes[5] = (GenaMesh) m3gBlock.find(36000).duplicate();
        // Copying the already-found index 5 mesh gives the last cell slot its own node with the
        // same content; the next lines scale both separately.
        m_CellMeshes[6] = (GenaMesh) m_CellMeshes[5].duplicate();
        m_CellMeshes[0].setScale(scale, scale, scale);
        m_CellMeshes[1].setScale(scale, scale, scale);
        m_CellMeshes[2].setScale(scale, scale, scale);
        m_CellMeshes[3].setScale(scale, scale, scale);
        m_CellMeshes[4].setScale(scale, scale, scale);
        m_CellMeshes[5].setScale(scale, scale, scale);
        m_CellMeshes[6].setScale(scale, scale, scale);
    }


    /**
     * Throws NullPointerException if loadMeshes has not run, since resource is still null.
     */
    public static GenaMesh getResourceMesh() {
        return (GenaMesh) resource.duplicate();
    }

    /**
     * Returns a fresh duplicate on each call, so many users can share one cached source; number
     * must be 0–6.
     */
    public static GenaMesh getM_CellMesh(int number) {
        return (GenaMesh) m_CellMeshes[number].duplicate();
    }

    /**
     * Reads mesh data from the cached mesh, not from a duplicate.
     */
    public static MeshData getM_CellMeshData(int number) {
        return m_CellMeshes[number].getMeshData();
    }

    /**
     * number must be one of the loaded element indices, 0–6 or 16–25.
     */
    public static GenaMesh getM_ElementMesh(int number) {
        return (GenaMesh) m_ElementMeshes[number].duplicate();
    }

    public static MeshData getM_ElementMeshData(int number) {
        return m_ElementMeshes[number].getMeshData();
    }

    /**
     * Valid numbers are 0, 2, 3 and 4.
     */
    public static GenaMesh getM_SelectionMesh(int number) {
        return (GenaMesh) m_SelectionMeshes[number].duplicate();
    }

    public static MeshData getM_SelectionMeshData(int number) {
        return m_SelectionMeshes[number].getMeshData();
    }

    /**
     * Valid numbers are 0–2.
     */
    public static GenaMesh getM_BlockMesh(int number) {
        return (GenaMesh) m_BlockMeshes[number].duplicate();
    }

    public static MeshData getM_BlockMeshData(int number) {
        return m_BlockMeshes[number].getMeshData();
    }

    /**
     * Valid numbers are 0 and 1.
     */
    public static GenaMesh getM_FrozenMesh(int number) {
        return (GenaMesh) m_FrozenMeshes[number].duplicate();
    }

    public static MeshData getM_FrozenMeshData(int number) {
        return m_FrozenMeshes[number].getMeshData();
    }

}
