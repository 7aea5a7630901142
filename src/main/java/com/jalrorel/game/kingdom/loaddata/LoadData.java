/*
 * Holds static loaded data shared across the game: two bitmaps, the parsed atlas and scene
 * records, and a lookup from texture index to bitmap.
 */
package com.jalrorel.game.kingdom.loaddata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class LoadData {

    public static Bitmap sceneBitmap;
    public static Bitmap globalmapItemsBitmap;

    public static List<ElHolderAtlas> atlases = new ArrayList<ElHolderAtlas>(2);

    public static List<ElHolderScene> scenes = new ArrayList<ElHolderScene>(1);

    /**
     * Index 1 decodes a new bitmap from the font resource on each call, giving null if that fails;
     * 2 and 3 return the stored fields, which may be null; any other index returns null.
     */
    public static Bitmap getBitmap(int textureIndex) {
        Bitmap bmp = null;
        switch (textureIndex) {
            case 1: // font bitmap loaded from resources
                try {
                    DataInputStream ds = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream("font/fntN")));
                    bmp = BitmapFactory.decodeStream(ds);
                } catch (Exception e) {
                }
                break;
            case 2:
                bmp = sceneBitmap;
                break;
            case 3:
                bmp = globalmapItemsBitmap;
                break;
        }
        return bmp;
    }

    /**
     * Only sceneBitmap is recycled, and only if not already recycled; the record lists are then
     * emptied.
     */
    public static void clear() {
        if (sceneBitmap != null && !sceneBitmap.isRecycled()) {
            sceneBitmap.recycle();
        }
        atlases.clear();
        scenes.clear();
    }
}
