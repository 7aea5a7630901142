/*
 * Holds one text area record from a scene's text area section: id, text width and height, text
 * alignment, translation, orientation, scale and alignment code.
 */
package com.jalrorel.game.kingdom.loaddata;

import java.io.DataInputStream;
import java.io.IOException;

public class ElHolderTextarea {
    
    private int id;
    private float[] offset = new float[3]; //translation
    private float[] orientation = new float[4];
    private float[] scale = new float[3];
    private float textwidth;
    private float textheight;
    private int textalign;
    private int align;


    public int getAlign() {
        return align;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the record's own array, not a copy.
     */
    public float[] getOffset() {
        return offset;
    }

    public float[] getOrientation() {
        return orientation;
    }

    public float[] getScale() {
        return scale;
    }

    public int getTextalign() {
        return textalign;
    }

    public float getTextheight() {
        return textheight;
    }

    public float getTextwidth() {
        return textwidth;
    }
    
    
    public void fill(DataInputStream dis)
     throws IOException{   
        // Text size and alignment come before the transform, unlike the scene mesh and object
        // records; TextareaImporter's stream overload reads the same order.
        id = dis.readInt();
        textwidth = dis.readFloat();
        textheight = dis.readFloat();
        textalign= dis.readInt();
        for(int i = 0; i < 3; i++){
            offset[i] = dis.readFloat();
        }
        for(int i = 0; i < 4; i++){
            orientation[i] = dis.readFloat();
        }
        for(int i = 0; i < 3; i++){
            scale[i] = dis.readFloat();
        }
        align = dis.readInt();
    }
}
