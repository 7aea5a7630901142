/*
 * Builds Appearance objects from binary data and caches each one in GlDataManager.appearancesMap
 * under its index, so a repeat request returns the cached object without reading. One path reads a
 * packed file once into the static header and data fields through fillData, then finds a record by
 * adding up the sizes of the records before it. The other path opens one file per appearance. Both
 * paths parse the record through processAfterHeader, which passes texture references to
 * TextureImporter. reset drops the packed buffers so the next packed load reads the file again.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.data.gl.Appearance;
import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppImporter {

    public static boolean packed = false;
    private static String path;
    private static byte[] data;
    /**
     * Holds (appearance index, record size in bytes) pairs, numOfAppsInFile pairs in all, filled
     * by fillData.
     */
    private static int[] header;
    /**
     * Set only after fillData has read the header and the data without an IOException.
     */
    private static boolean dataFilled;
    private static int numOfAppsInFile;

    /**
     * Reads from the packed file at levelPath. If that file cannot be read, returns a new empty
     * Appearance and caches nothing, so the next call tries the file again.
     */
    public static Appearance load(int index, String levelPath) {
        Appearance appearance;
        if (!dataFilled) {
            fillData(levelPath);
            if (!dataFilled) {
                return new Appearance();
            }
        }
        if (!GlDataManager.appearancesMap.containsKey(index)) {
            // header holds (index, size) pairs; the offset is the sum of sizes before the wanted index
            int startPosition = 0;
            // Example: header [5, 40, 9, 60] and index 9. At i=1 the loop adds 40, and at i=2 it
            // matches and breaks, giving offset 40. If the index is absent, every size is added
            // and the offset lands at the end of data.
            for (int i = 0; i < numOfAppsInFile * 2; i++) {
                if ((i % 2) == 0) {
                    if (header[i] == index) {
                        break;
                    }
                } else {
                    startPosition += header[i];
                }
            }
            // A new stream over the shared buffer starts at byte 0 on each lookup, before skipping
            // to the record.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            appearance = fillAppearance(dis, startPosition, levelPath);
            GlDataManager.appearancesMap.put(index, appearance);
            return appearance;
        } else {
            appearance = GlDataManager.appearancesMap.get(index);
            return appearance;
        }
    }

    /**
     * On IOException the partly filled Appearance is still returned and cached by the caller.
     */
    private static Appearance fillAppearance(DataInputStream dis,
            int startPosition, String levelPath) {
        Appearance appearance = new Appearance();
        long offset = startPosition;
        try {
            dis.skip(offset);
            processAfterHeader(dis, appearance, levelPath);
            dis.close();
        } catch (IOException ex) {
            Log.v("ddd", "class=AppImporter\nmethod=Load\nexception=IOException", ex);
            Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
        return appearance;
    }

    /**
     * Reads one appearance from levelPath + filename. The result is cached even when reading fails
     * part way, so later calls with this index get that object.
     */
    public static Appearance load(int index, String filename, String levelPath) {
        Appearance appearance;
        if (GlDataManager.appearancesMap.containsKey(index)) {
            appearance = GlDataManager.appearancesMap.get(index);
        } else {
            appearance = new Appearance();
            path = levelPath + filename;
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
                processAfterHeader(dis, appearance, levelPath);
                dis.close();
            } catch (IOException ex) {
                Log.v("ddd", "class=AppImporter\nmethod=Load\nexception=IOException", ex);
                Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE,
                        null, ex);
            }
            GlDataManager.appearancesMap.put(index, appearance);
        }
        return appearance;

    }

    /**
     * Records carry no field tags, so reads must keep this order: index int, textures, three
     * booleans, four colours of four floats, shininess, blending boolean, two factor ints,
     * blending colour, lighting boolean.
     */
    private static void processAfterHeader(DataInputStream dis,
            Appearance appearance, String levelPath) throws IOException {
        appearance.setIndex(dis.readInt());
        processTextures(dis, appearance, levelPath);
        appearance.setCulling(dis.readBoolean());
        appearance.setDepthTest(dis.readBoolean());
        appearance.setDepthTest(true);
        appearance.setVertexColor(dis.readBoolean());
        appearance.setMaterialAmbientColor(read4float(dis));
        appearance.setMaterialDiffuseColor(read4float(dis));
        appearance.setMaterialSpecularColor(read4float(dis));
        appearance.setMaterialEmissionColor(read4float(dis));
        appearance.setMaterialShininess(dis.readFloat());
        appearance.setBlending(dis.readBoolean());
        appearance.setBlendingSrcFactor(dis.readInt());
        appearance.setBlendingDstFactor(dis.readInt());
        appearance.setBlendingColor(read4float(dis));
        appearance.setUseLighting(dis.readBoolean());
        appearance.setUseLighting(false);
    }
    private static float[] floats4 = new float[4];

    /**
     * Fills and returns floats4 itself, so each call overwrites the values the previous call
     * returned.
     */
    private static float[] read4float(DataInputStream dis) throws IOException {
        for (int i = 0; i < 4; i++) {
            floats4[i] = dis.readFloat();
        }
        return floats4;
    }

    /**
     * A count of zero turns texturing off and leaves the texture arrays unset. Otherwise each
     * texture reference is followed by its environment int.
     */
    private static void processTextures(DataInputStream dis,
            Appearance app, String levelPath) throws IOException {
        Texture[] texture;
        int texturesCnt = dis.readInt();
        if (texturesCnt != 0) {
            texture = new Texture[texturesCnt];
            int[] textureEnvironments = new int[texturesCnt];
            for (int i = 0; i < texturesCnt; i++) {
                texture[i] = processTexture(dis, levelPath);
                textureEnvironments[i] = dis.readInt();
            }
            app.setTextures(texture);
            app.setTextureEnvironments(textureEnvironments);
            app.setTexturingEnabled(true);
        } else {
            app.setTexturingEnabled(false);
        }
    }
    private static int textureIndex;
    private static StringBuffer nameBuf = new StringBuffer(Importer.INDEX_LENGTH);

    /**
     * A reference is an int index followed by INDEX_LENGTH two-byte chars of file name.
     */
    private static Texture processTexture(DataInputStream dis,
            String levelPath) throws IOException {
        nameBuf.delete(0, Importer.INDEX_LENGTH);
        textureIndex = dis.readInt();
        for (int u = 0; u < Importer.INDEX_LENGTH; u++) {
            nameBuf.append(dis.readChar());
        }
        return TextureImporter.load(textureIndex, nameBuf.toString(), levelPath);
    }

    /**
     * Example: two entries with sizes 40 and 60 give a dataLength of 100. readFully then reads
     * those 100 bytes and throws if the file is shorter.
     */
    private static void fillData(String levelPath) {
        int dataLength = 0;
        path = levelPath;
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            numOfAppsInFile = dis.readInt();
            header = new int[numOfAppsInFile * 2];
            for (int i = 0; i < numOfAppsInFile * 2; i++) {
                header[i] = dis.readInt();
                if ((i % 2) == 1) {
                    dataLength += header[i];
                }
            }
            data = new byte[dataLength];
            dis.readFully(data);
            dis.close();
            // Set last, so a failure in any earlier read leaves the flag false.
            dataFilled = true;
        } catch (IOException ex) {
            Log.v("ddd", "class=AppImporter\nmethod=Load\nexception=IOException", ex);
            Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * appearancesMap is not cleared, so appearances that are already loaded stay cached.
     */
    public static void reset() {
        dataFilled = false;
        header = null;
        data = null;
    }
}
