/*
 * Loads a texture atlas with its frame descriptions and draws frames onto a MIDP Graphics through
 * a RenderContext. Loading reads a .bin stream of region rectangles, then Scene frames and, for
 * fonts, a header passed to BitmapFont. It then loads the atlas image and an optional string table
 * that maps names to integers. Drawing goes from a Scene to one of its layers, then to each
 * placement, whose region is cut from the single atlas image imageA and whose 2x3 float transform
 * becomes a Sprite transform code and an origin shift. Loading must come before any draw or frame
 * lookup.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.gui.RenderContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteSheet{
        // 2x2 parts {m00, m01, m10, m11} of the transforms Scene.computeTransform builds (y down)
        private static final int[] rot90Matrix = { 0, -1, 1, 0 };
        private static final int[] rot180Matrix = { -1, 0, 0, -1 };
        private static final int[] rot270Matrix = { 0, 1, -1, 0 };
        private static final int[] flipMatrix = new int[] { -1, 0, 0, 1 };
        private static final int[] flipRot90Matrix = { 0, -1, -1, 0 };
        private static final int[] flipRot180Matrix = { 1, 0, 0, -1 };
        private static final int[] flipRot270Matrix = { 0, 1, 1, 0 };
        /**
         * Parallel to matrixCodes: the matrix at index i corresponds to the Sprite transform at
         * index i.
         */
        private static final int[][] matrixTable = new int[][] { rot90Matrix, rot180Matrix, rot270Matrix, flipMatrix, flipRot90Matrix, flipRot180Matrix, flipRot270Matrix };
        private static final int[] matrixCodes = { Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
        Image imageA;
        Image imageB;
        Image imageC;
        Image imageD;
        Image imageE;
        int width;
        int height;
        private int drawX;
        private int drawY;
        private int transform;

        public ImageInfo[] regions = null;
        public Scene[] frames = null;
        private final StringManager resources = new StringManager();
        private String name = null;
        private final Rect2 tempRect = new Rect2();

        /**
         * Compares the rotation part of a float[6] affine matrix, laid out as m00, m01, tx, m10,
         * m11, ty and truncated to int, against the table. An unmatched matrix gives 0, which is
         * Sprite.TRANS_NONE.
         */
        private static final int transformToIndex(float[] matrix){
            int i=0;
            boolean found=false;
            while(i<matrixTable.length && !found){
                if ((matrixTable[i][0]==(int)matrix[0])
                    && (matrixTable[i][1]==(int)matrix[1])
                    && (matrixTable[i][2]==(int)matrix[3])
                    && (matrixTable[i][3]==(int)matrix[4])){
                        found=true;
                        break;
                }
                i++;
            }
            return found?matrixCodes[i]:0;
        }

        /**
         * Reads a short count, then x, y, width and height shorts for each region, then a short
         * count of Scene frames. Frames read their placements against the regions array, so
         * regions must be read first.
         */
        private final void readSprites(DataInputStream dis, BitmapFont font) throws IOException {
            short rcount=dis.readShort();
            regions=new ImageInfo[rcount];
            for(int i=0; i<rcount; i++){
                regions[i]=new ImageInfo();
                regions[i].x=dis.readShort();
                regions[i].y=dis.readShort();
                regions[i].width=dis.readShort();
                regions[i].height=dis.readShort();
            }

            // An EOFException anywhere after the regions ends reading quietly, so a file holding
            // only regions still loads; any other IOException propagates.
            try {
                short fcount=dis.readShort();
                frames=new Scene[fcount];
                for(int i=0; i<fcount; i++){
                    frames[i]=new Scene();
                    frames[i].read(dis, regions);
                }

                if (font!=null)
                    font.readHeader(dis);

            }catch (EOFException eofe){
                // frames and font header are optional
            }
        }

        private void reset() {
            name=null;
            regions=null;
            imageE=null;

            imageD=null;
            imageC=null;
            imageB=null;
            imageA=null;
            height=0;
            width=0;

            frames=null;
            // Clears the string table too, so name lookups from an earlier load do not carry into
            // the next.
            resources.table.clear();
        }

        public int drawFrame(RenderContext ctx,int index, int x, int y, int layerIndex, int colorConsts, boolean hitTest){
            return drawAnimationFrame(ctx, frames[index], x, y, layerIndex, colorConsts, hitTest);
        }

        public int drawAnimationFrame(RenderContext ctx,Scene scene, int x, int y, int layerIndex, int colorConsts, boolean hitTest){
            boolean tmp_needRestoreAlpha=false;

            if (layerIndex<0) layerIndex=0;
            // Out-of-range layers wrap: index 7 in a 3-layer scene becomes 1, and a negative index
            // becomes 0.
            if (layerIndex>=scene.getLayerCount()) layerIndex%=scene.getLayerCount();

            Scene.Layer layer = scene.getLayer(layerIndex);

            int lcount=layer.getFrameCount();
            for(int i=0; i<lcount; i++){
                Scene.Placement frame=layer.getFrame(i);

                if (frame.alpha==0) {
                    continue;
                }

                // The top bit of textureIndex is masked off before it selects a region.
                ImageInfo image=regions[frame.textureIndex & 0x7fff];

                // A placement is drawn when it has no blend mode or when its blend mode shares a
                // bit with colorConsts.
                if (frame.blendMode==0 || (frame.blendMode & colorConsts)!=0) {
                    // With modulation already on, the current RGB is kept and only the alpha is
                    // replaced by the placement's. Otherwise white at that alpha is used, and
                    // modulation is switched off again after the draw.
                    if (ctx.isColorModulationEnabled()){
                        int colorHex = ctx.getColorRGBA()&0xffffff;
                        colorHex=(frame.alpha & 255) <<24 | colorHex;
                        ctx.setColorRGBA(colorHex);
                    }else{
                        ctx.setColorModulationEnabled(true);
                        ctx.setColorRGBA(255, 255, 255, frame.alpha);
                        tmp_needRestoreAlpha=true;
                    }
                    drawRegion(ctx, image, x, y, frame.transform);
                    if (tmp_needRestoreAlpha){
                        ctx.setColorModulationEnabled(false);
                        tmp_needRestoreAlpha=false;
                    }
                }

            }

            // Every call steps the layer's frame counter once. When the counter reaches the
            // layer's getId(), it wraps to 0 and the returned index moves to the next layer,
            // wrapping to 0 after the last. Callers pass the returned value back in to cycle
            // through layers.
            layer.setSelectedFrame(layer.getSelectedFrame()+1);

            if (layer.getSelectedFrame()>=layer.getId()){
                layer.setSelectedFrame(0);
                layerIndex++;
                if (layerIndex>=scene.getLayerCount()) {
                    layerIndex=0;
                }
            }
            return layerIndex;
        }

        public Scene getFrame(int i){return frames[i];}
        public String getName(){return name;}
        public void drawRegion(RenderContext ctx, ImageInfo region, int x, int y, float[] trans) {
            // tempRect is shared scratch space, so filling and using it happens under its lock.
            // The region is always cut from imageA.
            synchronized(tempRect){
                tempRect.setBounds(region.x,region.y,region.width,region.height);
                drawImageRegion(ctx, imageA, tempRect, x, y, trans);
            }
        }


        public void drawImageRegion(RenderContext ctx, Image image, Rect2 region, int x, int y, float[] trans) {
            // Translation comes from elements 2 and 5 of the matrix.
            drawX=(int)trans[2]+x;
            drawY=(int)trans[5]+y;
            transform=Sprite.TRANS_NONE;
    		// An identity 2x2 part keeps TRANS_NONE. Otherwise the matching Sprite code is looked
    		// up, and because the draw anchors the transformed rectangle's top-left, a 16x8 region
    		// under ROT180 moves 16 left and 8 up.
    		if (trans[0]!=1 || trans[4]!=1 || trans[1]!=0 || trans[3]!=0){
    			transform=transformToIndex(trans);
                // shift the drawing origin by the size of the transformed region
                if (transform==Sprite.TRANS_ROT90){
                    drawX-=region.size.height;
                } else if (transform==Sprite.TRANS_ROT180) {
                    drawX-=region.size.width;
                    drawY-=region.size.height;
                } else if (transform==Sprite.TRANS_ROT270) {
                    drawY-=region.size.width;
                } else if (transform==Sprite.TRANS_MIRROR) {
                    drawX-=region.size.width;
                } else if (transform==Sprite.TRANS_MIRROR) {
                    drawX-=region.size.width;
                } else if (transform==Sprite.TRANS_MIRROR_ROT90) {
                    drawX-=region.size.height;
                    drawY-=region.size.width;
                } else if (transform==Sprite.TRANS_MIRROR_ROT180) {
                    drawY-=region.size.height;

			}else if (transform==Sprite.TRANS_MIRROR_ROT270) {

			}
		}
		// Anchor 0 means top-left in MIDP.
		ctx.graphics.drawRegion(image,  region.position.x, region.position.y, region.size.width, region.size.height, transform,drawX,drawY,0 );}

        public void loadSprites(String path) throws IOException{
            loadSpritesWithFont(path, null);
        }

        public void loadSpritesWithFont(String path, BitmapFont font) throws IOException{
            // Previous state is dropped first, so nothing from an earlier load survives a new one.
            reset();

            this.name=path;
            DataInputStream dis = null;
            try{
                // Reads path.bin, then the image named by path, then the optional path.txt string
                // table.
                dis = new DataInputStream(
                Utils.getResourceAsStream(path +".bin")
                );

                readSprites(dis, font);

                Utils.closeInputStream(dis);

                imageA = GuiUtils.loadImage( path );
                width=imageA.getWidth();
                height=imageA.getHeight();

                try {
                    resources.load(path+".txt", 2, true);
                } catch (Exception ex) {
                    // not loaded string file so no strings lookup
                }

            }finally{
                Utils.closeInputStream(dis);
            }
        }

        /**
         * Byte-array form of loadSpritesWithFont. binData and imgData are required, and strData
         * may be null to skip the string table.
         */
        public void loadSpritesFromBytes(byte[] binData, byte[] imgData, byte[] strData, BitmapFont font) throws IOException{
            reset();

            readSprites(new DataInputStream(new java.io.ByteArrayInputStream(binData)), font);

            imageA=Image.createImage(imgData, 0, imgData.length);
            width=imageA.getWidth();
            height=imageA.getHeight();

            if (strData!=null){
                resources.parseStream(null, new ByteArrayInputStream(strData), 2, true, false);
            }
        }

        /**
         * Requires a loaded sheet, because frames is null before loading.
         */
        public int getFrameCount(){
            return frames.length;
        }

        /**
         * Both lookups read the string table, passing -1 as the default for a missing name.
         */
        public int indexOfAnimation(String key){
            return resources.getInt(key, -1);
        }
        public int indexOfTag(String animation){ return resources.getInt(animation, -1); }


    }
