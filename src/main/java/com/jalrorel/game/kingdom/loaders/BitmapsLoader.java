/*
 * Builds one atlas-sized ARGB bitmap. It decodes each requested subimage file with loadBitmap and
 * draws it at the subimage's offset on a canvas over that bitmap. Each decoded part is recycled
 * once it has been drawn.
 */
package com.jalrorel.game.kingdom.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.loaddata.ElHolderAtlas;
import com.jalrorel.sdk.Utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitmapsLoader {

    /**
     * Only subimages whose index is in indexesToLoad are decoded and drawn. All other regions keep
     * the initial contents of the new bitmap.
     */
    public static Bitmap load(ElHolderAtlas atlas, List indexesToLoad) {
        Bitmap bmp = Bitmap.createBitmap(atlas.getWidth(), atlas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        List<ElHolderAtlas.Subimage> subimages = atlas.getSubimages();
        for (ElHolderAtlas.Subimage subimage : subimages) {
            if (indexesToLoad.contains(subimage.getIndex())) {
                Bitmap bitmapPart = loadBitmap(subimage.getFileName());
                canvas.drawBitmap(bitmapPart, subimage.getOffsetX(),
                        subimage.getOffsetY(), null);
                // The part's pixels are already copied into bmp by drawBitmap, so it is recycled
                // straight away.
                bitmapPart.recycle();
                System.gc();
                try {
                    Thread.sleep(30); 
                } catch (Exception ex) {};
            }
        }
        System.gc();
        return bmp;
    }

    /**
     * Prefixes the file name with the images path and decodes it from the resource stream. If
     * decoding throws, the exception is logged and null is returned.
     */
    public static Bitmap loadBitmap(String fileName) {
        Bitmap bmp = null;
        Log.v(fileName, fileName);
        final String bitmapName = GenaConstants.images_relative_path + fileName;
        try {
            bmp = BitmapFactory.decodeStream(Utils.getResourceAsStream(bitmapName));
        } catch (Exception ex) {
            Log.v(GenaConstants.LOG_TAG, "class BitmapsLoader in method loadBitmap got IOException");
            Logger.getLogger(GameLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bmp;
    }
}
