/*
 * Parses a scene description from a stream into typed record lists. A count of section types comes
 * first, then pairs of type and item count, then the sections in the same order as the pairs: the
 * scene index, meshes, objects, rectangles and text areas. Each record type reads its own fixed
 * field layout from the stream. Object records feed SceneObjectImporter.importObject and text area
 * records feed TextareaImporter.load.
 */
package com.jalrorel.game.kingdom.loaddata;

import com.jalrorel.game.kingdom.importers.Importer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ElHolderScene {
    private int index;
    private int numOfDiffTypes;
    private int numOfIndexes;
    private int numOfMeshes;
    private int numOfObjects;
    private int numOfRectangles;
    private int numOfTextareas;
    
    /**
     * Pairs of section type and item count, in the order the sections appear in the stream.
     */
    private int[] headerData;
    private List<ElHolderSceneMesh> meshes = new ArrayList<ElHolderSceneMesh>();
    private List<ElHolderSceneObject> objects = new ArrayList<ElHolderSceneObject>();
    private List<ElHolderRectangle> rectangles = new ArrayList<ElHolderRectangle>();
    private List<ElHolderTextarea> textareas = new ArrayList<ElHolderTextarea>();
    
    private String relativePath;
    
    public void setRelativePath(String path){
        relativePath = path;
    }
    public String getRelativePath(){
        return relativePath;
    }
    
    /**
     * Each getter returns the live list as a raw List, not a copy.
     */
    public List getMeshes(){
        return meshes;
    }
    public List getObjects(){
        return objects;
    }
    public List getRectangles(){
        return rectangles;
    }
    public List getTextareas(){
        return textareas;
    }
    
    public void fill(DataInputStream dis)
               throws IOException{    
        // The header goes first because each section reader loops over a count stored by
        // fillHeader.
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
        
        // Types without a case are ignored; a repeated type keeps the later count.
        for(i = 0; i < headerData.length; i += 2){
            switch(headerData[i]){
                case Importer.INDEX_TYPE: // index
                    numOfIndexes = headerData[i+1];
                    break;
                case Importer.SCENE_MESH_TYPE: // meshes
                    numOfMeshes = headerData[i+1];
                    break;
                case Importer.SCENE_OBJECT_TYPE: // objects
                    numOfObjects = headerData[i+1];
                    break;
                case Importer.RECTANGLE_TYPE: // rectangles
                    numOfRectangles = headerData[i+1];
                    break;
                case Importer.TEXTAREA_TYPE: // textareas
                    numOfTextareas = headerData[i+1];
                    break;
            }
        }
    }
    
    private void fillComponents(DataInputStream dis)
                         throws IOException{    
        // Sections are read in header order, so the pairs must list them in the order the stream
        // holds them; a type with no case reads no bytes.
        for(int i = 0;i < headerData.length; i += 2){
            switch(headerData[i]){
                case Importer.INDEX_TYPE:
                    fillIndex(dis);
                    break;
                case Importer.SCENE_MESH_TYPE:
                    fillMeshes(dis);
                    break;
                case Importer.SCENE_OBJECT_TYPE:
                    fillObjects(dis);
                    break;
                case Importer.RECTANGLE_TYPE:
                    fillRectangles(dis);
                    break;
                case Importer.TEXTAREA_TYPE:
                    fillTextareas(dis);
                    break;
            }
        }
    }
    
    /**
     * The index section is read as a single int.
     */
    private void fillIndex(DataInputStream dis)
                    throws IOException{    
        index = dis.readInt();
    }
    
    private void fillMeshes(DataInputStream dis) 
                     throws IOException{
        ElHolderSceneMesh mesh;
        // Records are appended, so a second fill on the same scene adds to the lists rather than
        // replacing them.
        for(int i = 0; i < numOfMeshes; i++){
            mesh = new ElHolderSceneMesh();
            mesh.fill(dis);
            meshes.add(mesh);
        }
    }
    
    private void fillObjects(DataInputStream dis)
                      throws IOException{
        ElHolderSceneObject object;
        for(int i = 0; i < numOfObjects; i++){  
            object = new ElHolderSceneObject();
            object.fill(dis);
            objects.add(object);
        }
    }    
    
    private void fillRectangles(DataInputStream dis)
                         throws IOException{  
        ElHolderRectangle receangle;
        for(int i = 0; i < numOfRectangles; i++){ 
            receangle = new ElHolderRectangle();
            receangle.fill(dis);
            rectangles.add(receangle);
        }
    }
    
    private void fillTextareas(DataInputStream dis)
                        throws IOException{   
        ElHolderTextarea textarea;
        for(int i = 0; i < numOfTextareas; i++){ 
            textarea = new ElHolderTextarea();
            textarea.fill(dis);
            textareas.add(textarea);
        }
    }
    
    
    
    /**
     * One placed object: id, object index and file name, translation, orientation, scale and
     * alignment code, read in that order by fill.
     */
    public class ElHolderSceneObject{
        private int id;
        private int index;
        private String fileName;
        /**
         * x, y, z; when an alignment code is set, SceneObjectImporter uses only the z value.
         */
        private float[] offset = new float[3]; //translation
        private float[] orientation = new float[4];
        private float[] scale = new float[3];
        private int align;
        
        protected ElHolderSceneObject(){}
        
        public int getAlign() {
            return align;
        }

        public String getFileName() {
            return fileName;
        }

        public int getId() {
            return id;
        }

        public int getIndex() {
            return index;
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
        
        
        /**
         * Layout: id int, index int, INDEX_LENGTH chars of file name, three offset floats, four
         * orientation floats, three scale floats, align int.
         */
        protected void fill(DataInputStream dis)
         throws IOException{ 
            id = dis.readInt();
            index = dis.readInt();
            StringBuilder tempstring = new StringBuilder(Importer.INDEX_LENGTH);
            for(int i = 0; i < Importer.INDEX_LENGTH; i++){
                tempstring.append(dis.readChar());
		}
            // The name is always exactly INDEX_LENGTH chars; nothing trims it, so any fill chars
            // in the file stay part of the name.
            fileName = tempstring.toString();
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
    
    /**
     * One placed mesh: index and file name for its mesh data and for its appearance, plus
     * transform, layer and alignment code.
     */
    public class ElHolderSceneMesh{
        
        private int id;
        private int meshdataIndex;
        private String meshdataFileName;
        private float[] offset = new float[3]; //translation
        private float[] orientation = new float[4];
        private float[] scale = new float[3];
        private int appearanceIndex;
        private String appearanceFileName;
        private int layer;
        private int align;
        

        protected ElHolderSceneMesh(){}
        
        public int getAlign() {
            return align;
        }

        public String getAppearanceFileName() {
            return appearanceFileName;
        }

        public int getAppearanceIndex() {
            return appearanceIndex;
        }

        public int getId() {
            return id;
        }

        public int getLayer() {
            return layer;
        }

        public String getMeshdataFileName() {
            return meshdataFileName;
        }

        public int getMeshdataIndex() {
            return meshdataIndex;
        }

        public float[] getOffset() {
            return offset;
        }

        public float[] getOrientation() {
            return orientation;
        }

        public float[] getScale() {
            return scale;
        }
        
        
        /**
         * Layout: id, mesh data index, INDEX_LENGTH chars of mesh data name, three offset, four
         * orientation and three scale floats, appearance index, INDEX_LENGTH chars of appearance
         * name, layer, align.
         */
        protected void fill(DataInputStream dis)
         throws IOException{            
            id = dis.readInt();
            meshdataIndex = dis.readInt();
            StringBuilder tempstring = new StringBuilder(Importer.INDEX_LENGTH);
            for(int i = 0; i < Importer.INDEX_LENGTH; i++){
                tempstring.append(dis.readChar());
		}
            meshdataFileName = tempstring.toString();
            for(int i = 0; i < 3; i++){
                offset[i] = dis.readFloat();
            }
            for(int i = 0; i < 4; i++){
                orientation[i] = dis.readFloat();
            }
            for(int i = 0; i < 3; i++){
                scale[i] = dis.readFloat();
            }
            appearanceIndex = dis.readInt();
            // The builder holds exactly INDEX_LENGTH chars here, so this empties it; without it
            // the appearance name would start with the mesh data name.
            tempstring.delete(0, Importer.INDEX_LENGTH);
            for(int i = 0; i < Importer.INDEX_LENGTH; i++){
                tempstring.append(dis.readChar());
		}
            appearanceFileName = tempstring.toString();
            layer = dis.readInt();
            align = dis.readInt();
        }
    }
    
}
