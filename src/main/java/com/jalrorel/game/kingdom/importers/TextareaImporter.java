/*
 * Creates a text area node from a text area record, either one already parsed into an
 * ElHolderTextarea or one read straight from a stream; both overloads set the same properties: id,
 * text width and height, text alignment, translation, orientation, scale and alignment code.
 */
package com.jalrorel.game.kingdom.importers;

import com.jalrorel.game.kingdom.loaddata.ElHolderTextarea;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;

import java.io.DataInputStream;
import java.io.IOException;

public class TextareaImporter {
    
    public static GenaTextarea load(ElHolderTextarea holder, String filePath){
        GenaTextarea textarea = new GenaTextarea();
        
        textarea.setUserID(holder.getId());
        textarea.setTextwidth(holder.getTextwidth());
        textarea.setTextheight(holder.getTextheight());
        textarea.setTextalign(holder.getTextalign());
        textarea.setTranslation3F(holder.getOffset());
        textarea.setOrientation4F(holder.getOrientation());
        textarea.setScale3F(holder.getScale());
        textarea.setAlign(holder.getAlign());
        
        return textarea;
    }
    
    /**
     * Reads the same field order as ElHolderTextarea.fill: int, two floats, int, then three, four
     * and three floats, then int; a stream that ends early throws IOException here.
     */
    public static GenaTextarea load(DataInputStream dis, String filePath)
                         throws IOException{
        GenaTextarea textarea = new GenaTextarea();
        
        textarea.setUserID(dis.readInt());
        textarea.setTextwidth(dis.readFloat());
        textarea.setTextheight(dis.readFloat());
        textarea.setTextalign(dis.readInt());
        // Java evaluates arguments left to right, so the three reads land as x, y and z in file
        // order.
        textarea.setTranslation(dis.readFloat(), dis.readFloat(), dis.readFloat());
        textarea.setOrientation(dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat());
        textarea.setScale(dis.readFloat(), dis.readFloat(), dis.readFloat());
        textarea.setAlign(dis.readInt());
        
        return textarea;
    }
}
