/*
 * Parses an atlas description from a stream: a count of section types, then that many pairs of
 * type and item count, then the sections themselves in the same order as the pairs. A sizes
 * section sets the atlas width and height; a subimages section yields records with an index, a
 * file name and an x and y offset.
 */
package com.jalrorel.game.kingdom.loaddata;

import com.jalrorel.game.kingdom.importers.Importer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ElHolderAtlas {
    private int width;
    private int height;
    private int numOfDiffTypes;
    private int numOfSizes;
    private int numOfSubimages;
    private int[] headerData;
    
    private List<Subimage> subimages = new ArrayList<Subimage>();
    
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
    
    public List getSubimages(){
        return subimages;
    }
    
    
    public void fill(DataInputStream dis)
               throws IOException{    
        // The header must be read first because the section readers loop over the counts it
        // stores.
        fillHeader(dis);
        fillComponents(dis);
    }
    
    private void fillHeader(DataInputStream dis)
                     throws IOException{    
        numOfDiffTypes = dis.readInt();         
        
        headerData = new int[numOfDiffTypes*2];         
        
        int i;
        for(i = 0; i < headerData.length; i++){
            headerData[i] = dis.readInt();
        }        
        
        // If a type appears twice, the later count wins and is used for both of its sections.
        for(i = 0; i < headerData.length; i += 2){
            switch(headerData[i]){
                case Importer.SIZE_TYPE: // sizes
                    numOfSizes = headerData[i+1];
                    break;
                    
                case Importer.SUBIMAGE_TYPE: // subimages
                    numOfSubimages = headerData[i+1];
                    break;
            }
        }
    }
    
    private void fillComponents(DataInputStream dis)
                         throws IOException{    
        // Sections are read in header order; a type other than sizes or subimages reads nothing
        // from the stream.
        for(int i = 0;i < headerData.length; i += 2){
            switch(headerData[i]){
                case Importer.SIZE_TYPE:
                    fillSizes(dis); 
                    break;
                    
                case Importer.SUBIMAGE_TYPE:
                    fillSubimages(dis);
                    break;
            }
        }
    }
    
    private void fillSizes(DataInputStream dis)
                    throws IOException{    
        // Each pair overwrites the last, so only the final one is kept: pairs (512, 256) then
        // (1024, 512) leave width 1024 and height 512.
        for (int i = 0; i < numOfSizes; i++){
            width = dis.readInt();
            height = dis.readInt();
        }
    }
    
    private void fillSubimages(DataInputStream dis)
                        throws IOException{
        Subimage subimage;      
        // Records are appended, so calling fill again on the same atlas adds to the existing list.
        for(int i = 0; i < numOfSubimages; i++){  
            subimage = new Subimage();
            subimage.fill(dis);
            subimages.add(subimage);
        }
    }   
    

    
    public class Subimage{
        private int index;
        private int fileNameLength;
        private String fileName;
        private int offsetX;
        private int offsetY;
        
        public String getFileName() {
            return fileName;
        }

        public int getIndex() {
            return index;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }
        
        protected void fill(DataInputStream dis)
                 throws IOException{ 
            index = dis.readInt();
            
            // The name is stored as this many two-byte chars; a length of zero gives an empty
            // name.
            fileNameLength = dis.readInt();
            
            StringBuilder tempstring = new StringBuilder(fileNameLength);            
            for (int i = 0; i < fileNameLength; i++){                
                tempstring.append(dis.readChar());
            }
            fileName = tempstring.toString();
            offsetX = dis.readInt();
            offsetY = dis.readInt();
        }
    }
    
    
}
