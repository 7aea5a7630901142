/*
 * Renders all on-screen text as one shared mesh. drawWord lays out a text area's glyphs into its
 * vertex and texture-coordinate arrays, one quad of two triangles (six vertices) per character.
 * Glyphs are placed by FontManager metrics and anchored by the alignment bits. Parsed text is
 * instead laid out line by line from a scroll position inside a rectangle. renderAll lazily
 * creates the single instance and draws every enabled text area from LetterMeshManager. It uses
 * GL11 buffer objects when supported and client-side arrays otherwise, and it skips any area whose
 * buffers do not exist yet.
 */
package com.jalrorel.game.kingdom.m3g;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.LetterMeshManager;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GenaLetterMesh extends GenaMesh { 
    
    /**
     * The alignment codes keep the horizontal anchor in the low two bits and the vertical anchor
     * in the bits above, matching the align & 3 and align >>> 2 tests. For example, AA_CC_FONT 5
     * is 1 | (1 << 2).
     */
    private static final int AA_LT_FONT = 0;
    private static final int AA_CT_FONT = 1;
    private static final int AA_RT_FONT = 2;
    private static final int AA_LC_FONT = 4;
    public static final int AA_CC_FONT = 5;
    private static final int AA_RC_FONT = 6;
    private static final int AA_LB_FONT = 8;
    private static final int AA_CB_FONT = 9;
    private static final int AA_RB_FONT = 10;
    /**
     * Glyph pixel coordinates are divided by these to get texture coordinates; for example, x 256
     * becomes 0.5.
     */
    private static final float TEXTURE_WIDTH = 512.0f;
    private static final float TEXTURE_HEIGHT = 256.0f;
    public static final int fontColorWhite = 0;
    public static final int fontColorBlack = 1;
    public static final int fontColorBrown = 2;
    public static final int fontColorRed = 3;
    /**
     * Created by renderAll on its first call and reused afterwards.
     */
    public static GenaLetterMesh instance;

    private static float[] textAreaTransform = new float[16];
    
    /**
     * Only the first three values are copied into vertex arrays; the fourth is never read there.
     */
    static float[] tempF4 = { 0.0f, 0.0f, 0.0f, 1.0f };

    private GenaLetterMesh() {
        super(true);
        
        MatrixUtils.setIndentity(ofsetTransform);
    }
    
    public static void renderAll(GL10 gl) {
        if (instance == null)
            instance = new GenaLetterMesh();
        
        instance.draw(gl);
    }
    
    private float[] ofsetTransform = new float[16];

    protected void draw(GL10 gl) {
        // Each draw starts from the identity matrix, and vertices are sent exactly as drawString
        // laid them out.
        gl.glLoadIdentity();
        ArrayList<GenaTextarea> words = LetterMeshManager.getWords();
        for (GenaTextarea textArea : words) {
            // Areas whose buffers have not been created yet are skipped rather than drawn.
            if (textArea.isRenderingEnabled() && textArea.texturesBuffer != null && textArea.vertexBuffer != null && textArea.normalBuffer != null && textArea.indexesBuffer != null) {
                setAppearance(LetterMeshManager.getAppearance(textArea.app));
                appearance.setAppearance(gl, false, true);

                if (GlRenderer.gl11Supported) {
                    GL11 gl11 = (GL11) gl;

                    // The buffer slots used below are: 0 vertices, 1 normals, 2 texture
                    // coordinates, 3 indices.
                    if (textArea.regenGL11Buffer == true) {
                        textArea.regenGL11Buffers(gl11);
                    }

                    gl11.glClientActiveTexture(GL11.GL_TEXTURE0);
                    //textures
                    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textArea.indexInGLBuffer[2]);
                    gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

                    //vertexes
                    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textArea.indexInGLBuffer[0]);
                    gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

                    //normals
                    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textArea.indexInGLBuffer[1]);
                    gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);

                    //indices
                    gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, textArea.indexInGLBuffer[3]);
                    // Draws indexesArray.length indices starting at offset 0 of the bound element
                    // buffer.
                    gl11.glDrawElements(GL10.GL_TRIANGLES, textArea.indexesArray.length, GL10.GL_UNSIGNED_SHORT, 0);

                    // With buffer 0 bound, later pointer calls again refer to client memory.
                    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                    //indices
                    gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
                } else {
                    // Without GL11 the NIO buffers are passed directly as client arrays.
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textArea.texturesBuffer);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textArea.vertexBuffer);
                    gl.glNormalPointer(GL10.GL_FLOAT, 0, textArea.normalBuffer);
                    gl.glDrawElements(GL10.GL_TRIANGLES, textArea.indexesArray.length, GL10.GL_UNSIGNED_SHORT, textArea.indexesBuffer);
                }
            }
        }
    }
    
    public static void drawWord(GenaTextarea textArea) {
        System.arraycopy(textArea.textAreaRenderTransform, 0, textAreaTransform, 0, 16);
        if (textArea.text != null){
            if (!textArea.needParse){
                float fIndentX, _y;
                // Layout is centred on the origin; for example, textwidth 100 starts the line at x
                // -50.
                fIndentX = -textArea.textwidth / 2;
                _y = -textArea.textheight / 2;
                // The text is split at newlines, which also keeps newline characters out of the
                // letter count.
                String[] words = textArea.text.split("\n");
                if (textArea.textalign >>> 2 != 0)
                    _y -= FontManager.anchorOffset(textArea.textalign >>> 2, (int)textArea.textheight);
                int lettersWritten = 0;
                int lettCnt = 0;
                // The total character count over all lines sizes the arrays before any glyph is
                // written.
                for (int i = 0; i < words.length; i++) {
                    lettCnt += words[i].length();
                }
                textArea.createArrays(lettCnt);
                for (int i = 0; i < words.length; i++) {
                    fIndentX = -textArea.textwidth / 2;
                    if ((textArea.textalign & 3) != 0)
                        fIndentX -= FontManager.anchorOffset(textArea.textalign & 3, (int)textArea.textwidth);
                    // lettersWritten is the running glyph count, so each line writes after the previous
                    // one.
                    lettersWritten += drawString(words[i], fIndentX, _y, textArea.textalign, lettersWritten, textArea);
                    // Each line moves down by fontH. drawString negates y, so lines descend on
                    // screen.
                    _y += FontManager.fontH;
                }
            }
            else
                drawParseText(textArea.text, textArea.parsed, textArea.getScroll(), textArea.rect, textArea.textalign, textArea);
        }
    }
        
    /**
     * massTextId holds the start offsets of the lines in _Text, and rect is read as left, top,
     * right, bottom. For example, a height of 100 with fontH 20 gives 5 visible lines. With 3
     * lines of text, start_h is (100 - 3*20)/2 = 20, which centres them vertically.
     */
    private static int drawParseText(String _Text, short[] massTextId, int scroll_poss, int[]rect, int align, GenaTextarea ta){
        if(massTextId == null || _Text == null)
            return scroll_poss;

        // count of lines
        int cntLine = (rect[3] - rect[1])/FontManager.fontH;
        // start_h point
        int start_h = (rect[3] - rect[1] - (Math.min(cntLine, massTextId.length - 1))*FontManager.fontH)/2;
        // A negative scroll is clamped to 0, and the clamped value is what the method returns.
        if(scroll_poss < 0) scroll_poss = 0;
        int lettersWritten = 0;
        int minLineCnt = scroll_poss + cntLine;
        int maxLineCnt = Math.min(minLineCnt, massTextId.length -1);

        // Counts the characters from the first visible line to the end of the last visible line.
        // For example, offsets {0,10,25,40} with scroll 0 and 5 visible lines give maxLineCnt
        // min(5,3) = 3, so 40 letters.
        int lettCnt = _Text.substring(massTextId[scroll_poss], massTextId[maxLineCnt]).length();
        ta.createArrays(lettCnt);
        for(int i = scroll_poss; i < scroll_poss + cntLine; i++){                
                int _x = (rect[2] + rect[0]) / 2, _y;
                _y = rect[1] + start_h + FontManager.fontH*(i - scroll_poss);
                // Only left-top and right-top get their own x margin, and they start at the rect
                // top without centring. Every other code is forced to centre-top.
                if(align == AA_LT_FONT){
                    _x = rect[0]+ 2;
                    _y = rect[1] + FontManager.fontH*(i - scroll_poss);
                }else if(align == AA_RT_FONT){
                    _x = rect[2] - 3;
                    _y = rect[1] + FontManager.fontH*(i - scroll_poss);
                }else align = AA_CT_FONT;

                // The last offset has no following line, so drawing stops once i + 1 reaches
                // massTextId.length.
                if(i + 1 < massTextId.length){
                    lettersWritten += drawString(_Text.substring(massTextId[i], massTextId[i+1]), _x, _y, align, lettersWritten, ta);
                }
        }
        return scroll_poss;
    }    

    @Override
    public GenaNode duplicate() {
        GenaLetterMesh duplicatedMesh = new GenaLetterMesh();
        duplicatedMesh.setMeshData(meshData);
        duplicatedMesh.setUserID(userID);
        duplicatedMesh.setTranslation3F(translation);
        duplicatedMesh.setOrientation(orientationMatrix);
        duplicatedMesh.setScale(scale[0], scale[1], scale[2]);
        duplicatedMesh.setAppearance(appearance);
        duplicatedMesh.setTextureIndexesHash(textureIndexesHash);        
        duplicatedMesh.setLayer(layer);
        return duplicatedMesh;
    }
        
    /**
     * Writes one quad per character starting at glyph slot from, and returns s.length() so callers
     * can advance their running count.
     */
    private static int drawString(String s, float _x, float _y, int align, int from, GenaTextarea ta){
        if(align >>> 2 != 0)_y += FontManager.anchorOffset(align >>> 2, FontManager.fontH);
        if((align & 3) != 0)_x += FontManager.anchorOffset(align &3, FontManager.textWidth(s, 0, s.length()));
        
        for(int i = 0; i < s.length(); i++){
            int a_iSymbolId = FontManager.find(s, i);
            // Characters that are not found (-1) or fall outside the font tables use this fixed
            // texture region, 4 pixels wide.
            float   fontX = 448, fontY = 218, fontW= 4;
            if(a_iSymbolId < FontManager.fontX.length && a_iSymbolId != -1){
                fontX = FontManager.fontX[a_iSymbolId];
                fontY = FontManager.fontY[a_iSymbolId];
                fontW = FontManager.fontW[a_iSymbolId];
            }
            
            // The six vertices form triangles (left-bottom, right-top, left-top) and (left-bottom,
            // right-bottom, right-top). y is negated so downward layout becomes upward GL y.
            setPositionPoint(_x, -_y - FontManager.fontH,   i * 6, ta.vertexArray, from);
            setPositionPoint(_x + fontW, -_y, i * 6 + 1, ta.vertexArray, from);	
            setPositionPoint(_x, -_y, i * 6 + 2, ta.vertexArray, from);
            setPositionPoint(_x, -_y - FontManager.fontH,   i * 6 + 3, ta.vertexArray, from);
            setPositionPoint(_x + fontW, -_y - FontManager.fontH,   i * 6 + 4, ta.vertexArray, from);
            setPositionPoint(_x + fontW, -_y, i * 6 + 5, ta.vertexArray, from);
            
            // Texture points follow the same vertex order, but texture y is not negated, so fontY
            // is the glyph's top row.
            setTexturePoint(fontX, fontY + FontManager.fontH,       i * 6, ta.texturesArray, from); 
            setTexturePoint(fontX + fontW, fontY,	i * 6 + 1, ta.texturesArray, from);
            setTexturePoint(fontX, fontY,	i * 6 + 2, ta.texturesArray, from);
            setTexturePoint(fontX, fontY + FontManager.fontH,       i * 6 + 3, ta.texturesArray, from);
            setTexturePoint(fontX + fontW, fontY + FontManager.fontH,       i * 6 + 4, ta.texturesArray, from);
            setTexturePoint(fontX + fontW, fontY,	i * 6 + 5, ta.texturesArray, from);
            // The pen advances by symbolWidth, which is separate from the quad width fontW.
            _x += FontManager.symbolWidth(a_iSymbolId);
        }
        return s.length();
    }
            
    private static void setPositionPoint(float _x, float _y, int ind, float[] array, int from){
               tempF4[0] = _x;
               tempF4[1] = _y;
               tempF4[2] = 0;
               // Each glyph takes 6 vertices of 3 floats. For example, from 2 and ind 7 write at
               // 36 + 21 = 57.
               System.arraycopy(tempF4, 0, array, from * 6 * 3 + ind*3, 3);
    }
        
    private static void setTexturePoint(float _x, float _y, int i, float[] texArray, int from){
                // Each glyph takes 6 points of 2 floats, so the offset is from*12 + i*2.
                texArray[from * 6 * 2 + i*2] = _x / TEXTURE_WIDTH;
                texArray[from * 6 * 2 + i*2 +1] = _y / TEXTURE_HEIGHT;
    }
}
