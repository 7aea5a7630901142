/*
 * Reads texture records (index, a fixed-length bitmap name, bitmap format, minifying and
 * magnification filters, S and T wrap modes) and caches each in GlDataManager.textureMap by
 * texture index. One path reads a packed file into static memory: a count, then pairs of texture
 * index and record length, then the records back to back. A lookup in it sums the lengths before
 * the wanted index to find its offset. The other path reads one record from its own file. reset
 * drops the packed data so the next packed load rereads the file.
 */
package com.jalrorel.game.kingdom.importers;

import android.util.Log;

import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextureImporter {
    public static boolean packed = false;
    
    private static byte[] data;
    private static int[] header;
    /**
     * Set only after the whole packed file was read; it does not record which file, so a later
     * call with another filePath still uses the data already held until reset.
     */
    private static boolean dataFilled;
    private static int numOfTexturesInFile;
    private static String path;
    
    public static Texture load(int texIndex, String filePath) {        
        Texture texture;
        
        if (!dataFilled){
            fillData(filePath);
            // A failed read leaves dataFilled false, so a blank Texture is returned without
            // caching and the next call tries the file again.
            if (!dataFilled) {
                return new Texture();
            }
        }
            
        if(!GlDataManager.textureMap.containsKey(texIndex)){
            // Even header entries are indexes, odd ones are record lengths; the lengths before the
            // matching index add up to its offset. Example: header [5, 40, 7, 36, 9, 40] and
            // texIndex 9 give offset 40 + 36 = 76. With no match the offset is the full data
            // length, so the reads fail and a blank Texture is cached.
            int offset = 0;
            for (int i = 0; i < numOfTexturesInFile * 2; i++) {
                if (i % 2 == 0) {
                    if (header[i] == texIndex) {
                        break;
                    }
                } else {
                    offset += header[i];
                }
            }
            
            // A fresh stream over the shared array starts at position 0 for each lookup, so
            // skipping offset bytes lands on the record.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            texture = fillTexture(dis, offset);
            GlDataManager.textureMap.put(texIndex, texture);
        }
        else{
            texture = GlDataManager.textureMap.get(texIndex); 
        }
        return texture;
    }
    
    public static Texture load(int texIndex, String fileName, String filePath) {        
        Texture texture;
        if(GlDataManager.textureMap.containsKey(texIndex)){
            texture = GlDataManager.textureMap.get(texIndex);
            return texture;
        }
        
        texture = new Texture();
        DataInputStream dis;
        
        // Plain concatenation: no separator is added between filePath and fileName.
        path = filePath + fileName;

        try {
            dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            
            texture.setIndex(dis.readInt());
            StringBuilder bitmapString = new StringBuilder(Importer.INDEX_LENGTH);
            for(int i = 0; i < Importer.INDEX_LENGTH; i++){
                bitmapString.append(dis.readChar());
            }
            texture.setBitmapFomat(dis.readInt());
            texture.setMinifyingFilter(dis.readInt());
            texture.setMagnificationFilter(dis.readInt());
            texture.setWrapS(dis.readInt());
            texture.setWrapT(dis.readInt());
            
            dis.close();

        } catch (IOException ex) {
            Log.v("ddd", "class=AppImporter\n"+
                          "method=Load\n"+
                          "exception=IOException", ex);
            Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cached even after a read failure, so later calls return this partly filled texture
        // instead of retrying.
        GlDataManager.textureMap.put(texIndex, texture);
        
        return texture;
    }
    
    private static void fillData(String filePath){
        int dataLength = 0;
        DataInputStream dis;
        path = filePath;
        
        try {
            dis = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(path)));
            
            numOfTexturesInFile = dis.readInt();
            
            header = new int[numOfTexturesInFile * 2];
            
            // Odd positions hold record lengths; their sum sizes the data buffer, e.g. header [3,
            // 40, 8, 36] gives 76 bytes, and readFully must then fill all of it.
            for (int i = 0; i < numOfTexturesInFile * 2; i++) {
                header[i] = dis.readInt();
                if(i % 2 == 1){
                    dataLength += header[i];
                }
            }
            
            data = new byte[dataLength];
            
            dis.readFully(data);
            
            dis.close();
            dataFilled = true;
        }
        catch (IOException ex) {
            Log.v("ddd", "class=TextureImporter\n"+
                          "method=Load\n"+
                          "exception=IOException", ex);
            Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static Texture fillTexture(DataInputStream dis, long offset){
        Texture texture = new Texture();
        
        try {
            dis.skip(offset);
            texture.setIndex(dis.readInt());
            StringBuilder bitmap = new StringBuilder(Importer.INDEX_LENGTH);
            for(int i = 0; i < Importer.INDEX_LENGTH; i++){
                bitmap.append(dis.readChar());
            }
            texture.setBitmap(bitmap.toString());
            texture.setBitmapFomat(dis.readInt());
            texture.setMinifyingFilter(dis.readInt());
            texture.setMagnificationFilter(dis.readInt());
            texture.setWrapS(dis.readInt());
            texture.setWrapT(dis.readInt());

            dis.close();
        }
        catch (IOException ex) {
            Log.v("ddd", "class=TextureImporter\n"+
                          "method=Load\n"+
                          "exception=IOException", ex);
            Logger.getLogger(MeshDataImporter.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return texture;
    }
    
    /**
     * Entries already in GlDataManager.textureMap stay there, so those indexes are still served
     * from the cache after a reset.
     */
    public static void reset(){
        dataFilled = false;
        header = null;
        data = null;
    }
}
