/*
 * Keeps the GL settings for each texture and manages one GL texture name per entry in
 * GlDataManager.textureMap. loadTextures deletes the previous batch of names, generates a new
 * batch and uploads each entry's bitmap with its filter and wrap settings. It then writes the slot
 * it used back into that Texture, so putTexuture and prepareGLTexture can later bind it. The
 * buffer and counter are static and shared by all instances. All calls need a current GL context.
 */
package com.jalrorel.game.kingdom.data.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.jalrorel.game.kingdom.loaddata.LoadData;
import com.jalrorel.game.kingdom.scene.MainMenuScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class Texture {

    private int index;
    private int numInTexturesBuffer;
    private String bitmap;
    private int bitmapFomat;
    private int minifyingFilter;
    private int magnificationFilter;
    private int wrapS;
    private int wrapT;
    
    /**
     * Holds the names from the latest glGenTextures; slot i belongs to the Texture whose
     * numInTexturesBuffer is i.
     */
    public static IntBuffer texturesBuffer;
    /**
     * One-shot flag: when set, the next loadTextures keeps the old names instead of deleting them,
     * then clears the flag.
     */
    public static boolean bSkipDeleteTextures = false;
    /**
     * Count passed to glDeleteTextures on the next reload, because textureMap may have changed
     * size since these names were generated.
     */
    private static int numOfPreviousTextures;

    public static void loadTextures(GL10 gl) throws IOException {
        
        // Old names are freed only if a buffer from an earlier call exists and has room left; on
        // the first call nothing is deleted.
        if (texturesBuffer != null && texturesBuffer.hasRemaining()) {
            if(bSkipDeleteTextures){
                bSkipDeleteTextures = false;
            } else {
                gl.glDeleteTextures(numOfPreviousTextures, texturesBuffer);
            }
        }
        
        // Recorded before generating, so the next reload deletes exactly as many names as are
        // generated here.
        numOfPreviousTextures = GlDataManager.textureMap.size();
        texturesBuffer = IntBuffer.allocate(GlDataManager.textureMap.size());
        gl.glGenTextures(GlDataManager.textureMap.size(), texturesBuffer);

        Texture texture;
        Bitmap bmp;
        Set<Integer> texturesIndexes = GlDataManager.textureMap.keySet();
        int count = 0;
        for (Integer index : texturesIndexes) {
            texture = GlDataManager.textureMap.get(index);

            bmp = LoadData.getBitmap(index);
            // The absolute get(count) pairs the n-th key visited with the n-th generated name,
            // regardless of the map's key values.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(count));

            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, texture.getMinifyingFilter());
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, texture.getMagnificationFilter());
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, texture.getWrapS());
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, texture.getWrapT());

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            // The bitmap of entry 2 is kept alive while the main menu is the current scene; every
            // other bitmap is recycled once uploaded.
            if(index!=2 || !(SceneProcessor.curLevel instanceof MainMenuScene)){
                bmp.recycle();
            }
            // Stores the slot so putTexuture and prepareGLTexture can find this texture's GL name
            // later.
            texture.setNumInTexturesBuffer(count);
            count++;
        }
    }

    /**
     * Replaces the pixels of an already-loaded texture from offset (0, 0) with a freshly fetched
     * bitmap; it sets no parameters. loadTextures must have run first so the slot is valid.
     */
    public static void prepareGLTexture(GL10 gl, Integer index) {
        Texture texture = GlDataManager.textureMap.get(index);

        int count = texture.getNumInTexturesBuffer();

        Bitmap bmp = LoadData.getBitmap(index);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(count));
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
    }
    
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getNumInTexturesBuffer() {
        return numInTexturesBuffer;
    }

    public void setNumInTexturesBuffer(int numInTexturesBuffer) {
        this.numInTexturesBuffer = numInTexturesBuffer;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public String getBitmap() {
        return bitmap;
    }

    public void setBitmapFomat(int bitmapFomat) {
        this.bitmapFomat = bitmapFomat;
    }

    public int getBitmapFomat() {
        return bitmapFomat;
    }

    public void setMinifyingFilter(int minifyingFilter) {
        this.minifyingFilter = minifyingFilter;
    }

    public int getMinifyingFilter() {
        return minifyingFilter;
    }

    public void setMagnificationFilter(int magnificationFilter) {
        this.magnificationFilter = magnificationFilter;
    }

    public int getMagnificationFilter() {
        return magnificationFilter;
    }

    public void setWrapS(int wrapS) {
        this.wrapS = wrapS;
    }

    public int getWrapS() {
        return wrapS;
    }

    public void setWrapT(int wrapT) {
        this.wrapT = wrapT;
    }

    public int getWrapT() {
        return wrapT;
    }

    /**
     * Binds this texture's GL name from the slot stored by loadTextures.
     */
    public void putTexuture(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texturesBuffer.get(getNumInTexturesBuffer()));
    }
    
}
