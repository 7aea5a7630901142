/*
 * Draws and measures single-line text with a sprite-based bitmap font. loadFont loads the glyph
 * sprite sheet, builds a sorted character string from the keys of the font's .txt table, and maps
 * each character to a frame index. It also derives the space width, letter spacing and line height
 * from the frames. indexOfChar binary-searches that sorted string, and measureText and
 * drawTextAligned both walk the text with it, advancing by glyph width plus letter spacing.
 * loadFont must run before any drawing or measuring call, since those read the sprite sheet and
 * character arrays it sets.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.RenderContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

class BitmapFont {
    private char firstChar=(char)0, lastChar=(char)0;
    private int spaceWidth=0; private int letterSpacing=0;
    private SpriteSheet sprites=null;
    private String charSet=null;
    private int[] charIndices=null;
    private int height=0;
    private String fontName=null;

    public BitmapFont(){ }

    /**
     * Horizontal pen advance for one character: a space uses spaceWidth and a known glyph uses its
     * frame width, each plus letterSpacing. Characters missing from the font advance 0.
     */
    private int advanceOf(char c) {
        int a=0;
        if (c==' '){
            a=spaceWidth+letterSpacing;
        }else{
            int i=indexOfChar(c);
            if (i>=0)
                a=sprites.getFrame(i).getWidth()+letterSpacing;
        }
        return a;
    }

    public final int getHeight(){return height;}

    /**
     * Called by SpriteSheet while it reads the .bin file. loadFont later replaces both charSet and
     * letterSpacing, so these values only hold until loadFont finishes.
     */
    void readHeader(DataInputStream dis) throws IOException{
        charSet=dis.readUTF();
        firstChar=charSet.charAt(0);
        lastChar=charSet.charAt(charSet.length()-1);
        letterSpacing=dis.readInt();
    }

    public void drawText(RenderContext ctx, String text, int x, int y, int flags){
        drawTextAligned(ctx, text,x,y,flags,0);
    }

    void drawTextAligned(RenderContext ctx, String text, int x, int y, int flags, int filters){
        // Anchor flags shift the start point: with HCENTER, a text 40 wide drawn at x=100 starts
        // at 80, and with RIGHT it starts at 60. BASELINE moves the text up by half the height,
        // BOTTOM by the full height.
        if ((flags & Graphics.HCENTER)==Graphics.HCENTER) x-=measureText(text)>>1;
        if ((flags & Graphics.RIGHT)==Graphics.RIGHT) x-=measureText(text);
        if ((flags & Graphics.BASELINE)==Graphics.BASELINE) y-=getHeight()>>1;
        if ((flags & Graphics.BOTTOM)==Graphics.BOTTOM) y-=getHeight();

        // Nothing is drawn when the whole line lies above y=0.
        if (getHeight() + y >= 0) {
            int l=text.length();
            for (int i=0; i<l; i++) {
                char c=text.charAt(i);
                if (c==' ') {
                    x=x+spaceWidth+letterSpacing;
                } else {
                    int index=indexOfChar(c);
                    if (index>=0){
                        // filters is passed as the layer index, and the next layer index that
                        // drawFrame returns is ignored.
                        sprites.drawFrame(ctx,index,x,y,filters,0,false);

                        x=x+sprites.getFrame(index).getWidth()+letterSpacing;
                    }
                }
            }
        }
    }

    public void loadFont(String path) throws java.io.IOException{
        letterSpacing=0;
        height=0;
        spaceWidth=0;
        fontName=path;
        sprites=new SpriteSheet();
        sprites.loadSpritesWithFont(path, this);

        StringManager sm=new StringManager();
        sm.load(path+".txt", 2);
        Hashtable table=sm.getTable();

        // Insertion sort of the first character of every key, which keeps charSet ascending for
        // indexOfChar; for keys b, a, c the buffer goes b, ab, abc. Equal characters are placed
        // after the existing ones. Every key must be non-empty.
        StringBuffer stringFile=new StringBuffer(table.size());
        Enumeration keys=table.keys();
        while (keys.hasMoreElements()) {
            String key=(String)keys.nextElement();
            char ch=key.charAt(0);
            boolean inserted=false;
            for (int i=0; i<stringFile.length(); i++) {
                if (stringFile.charAt(i)<=ch) continue;
                stringFile.insert(i, ch);
                inserted=true;
                break;
            }
            if (inserted==false){
                stringFile.append(ch);
            }
        }
        charSet=stringFile.toString();

        // One slot per key, matching charSet's length. Each slot holds the frame index that the
        // sheet's string table gives for that character.
        charIndices=new int[table.size()];
        for (int i=0; i<charSet.length(); i++){
            char ch=charSet.charAt(i);
            charIndices[i]=sprites.indexOfAnimation(new String(new char[]{ch}));
        }

        // The width of the A glyph, or of frame 0 when A is absent, becomes the space width.
        // Letter spacing is an eighth of it, so a 16-wide A gives 2.
        int spaceIndex=indexOfChar('A');
        if (spaceIndex<0) spaceIndex=0;

        spaceWidth=sprites.getFrame(spaceIndex).getWidth();
        letterSpacing=spaceWidth>>3;

        Point2 ptr=new Point2();
        // -1 marks a bound not yet set.
        int top=-1;
        int bottom=-1;

        int fcount=sprites.getFrameCount();
        for (int i=0; i< fcount; i++) {
            Scene frame=sprites.getFrame(i);

            frame.getMin(ptr);

            if (ptr.y<top || top==-1) {
                top=ptr.y;
            }

            frame.getMax(ptr);

            if (ptr.y>bottom || bottom==-1) {
                bottom=ptr.y;
            }
        }

        // Height runs from the highest point to the lowest but never starts below y=0: top=-3 with
        // bottom=10 gives 13, while top=2 with bottom=10 gives 10.
        height=bottom-(top>=0?0:top);
    }

    int indexOfChar(char text) {
        int start=0;
        int end=charSet.length()-1;

        char c=(char) 0;
        int middle;
        do{
            // + binds tighter than >>, so this is (start+end)/2. Needs a non-empty charSet. The
            // loop stops on a match or when the range empties, and a final mismatch yields -1.
            middle=start + end >> 1;
            c=charSet.charAt(middle);
            if (text<c){
                end=middle-1;
            }else{
                start=middle+1;
            }
        } while ((text<c || c<text) && start<=end);

        return text==c?charIndices[middle]:-1;
    }

    /**
     * The sum of advances includes the spacing after the last glyph: widths 8 and 6 with spacing 1
     * give 16.
     */
    public int measureText(String s) {
        int l=s.length();
        int w=0;
        for(int i=0; i<l; i++){
            w+=advanceOf(s.charAt(i));
        }

        return w;
    }

    String getFontName(){return this.fontName;}

}
