package com.jalrorel.game.kingdom.loaddata;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Quad of four corner points read as eight floats.
 */
public class ElHolderRectangle {
    private int id;
    private float[] vertexes = new float[8];
    
    public int getId(){
        return id;
    }
    
    public float[] getVertexes(){
        return vertexes;
    }
    
    public void fill(DataInputStream dis) throws IOException {
        id = dis.readInt();
        
        // a | b
        // -----
        // c | d
        
        // vertexes = X[0], Y[0], X[1], Y[1],
        //            X[2], Y[2], X[3], Y[3]
        
        for(int i = 0; i < 8; i++) {   
            vertexes[i] = dis.readFloat();
        }
    }
}
