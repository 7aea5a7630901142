/*
 * Opens levelPath + filename, has an ElHolderAtlas parse the stream, and appends that holder to
 * LoadData.atlases. On IOException the error is logged and no holder is added, so a failed file
 * leaves the atlas list unchanged.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.loaddata.ElHolderAtlas;
import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AtlasImporter {
    private static String path;

    public static void load(String filename, String levelPath) {
        path = levelPath + filename;
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            ElHolderAtlas holder = new ElHolderAtlas();
            holder.fill(dis);
            dis.close();
            // Reached only after fill and close both succeed.
            LoadData.atlases.add(holder);
        } catch (IOException ex) {
            Log.v(GenaConstants.LOG_TAG, "class=AtlasImporter\nmethod=Load\nexception=IOException", ex);
            Logger.getLogger(AtlasImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
