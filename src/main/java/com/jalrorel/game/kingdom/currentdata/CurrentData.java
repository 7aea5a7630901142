/*
 * Holds static screen and layout values that scenes share: half-screen sizes, scale factors, a
 * table of anchor offsets around the screen centre, and the board scale and offsets.
 * setAlignCoordinates must run before getAlign, or getAlign copies zeros. The scale calculation
 * also writes its result into MeshLoader.scale.
 */
package com.jalrorel.game.kingdom.currentdata;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.m3g.GenaWorld;

import java.util.ArrayList;
import java.util.List;

public class CurrentData {

    public static List<Integer> atlasIndexesToLoad = new ArrayList<Integer>();

    public static GenaWorld gameWorld;

    public static float halfScreen3DWidth;
    public static float halfScreen3DHeight;

    /**
     * Rows are indexed by the SceneConstants anchor ids. setAlignCoordinates fills nine of the
     * eleven rows, and any row that no id names stays at (0,0).
     */
    private static float[][] alignCoordinates = new float[11][2];

    public static int halfScreenHeight;
    public static int halfScreenWidth;

    /**
     * Offsets are measured from the centre with y pointing up, so top anchors get +h/2. For width
     * 800 and height 480, left-top is (-400, 240) and right-centre is (400, 0).
     */
    public static void setAlignCoordinates(float width, float height) {

        float hW = width/2;
        float hH = height/2;

            alignCoordinates[SceneConstants.AA_LT][0] = -hW;
            alignCoordinates[SceneConstants.AA_LT][1] = hH;

            alignCoordinates[SceneConstants.AA_CT][0] = 0;
            alignCoordinates[SceneConstants.AA_CT][1] = hH;

            alignCoordinates[SceneConstants.AA_RT][0] = hW;
            alignCoordinates[SceneConstants.AA_RT][1] = hH;

            alignCoordinates[SceneConstants.AA_RC][0] = hW;
            alignCoordinates[SceneConstants.AA_RC][1] = 0;

            alignCoordinates[SceneConstants.AA_RB][0] = hW;
            alignCoordinates[SceneConstants.AA_RB][1] = -hH;

            alignCoordinates[SceneConstants.AA_CB][0] = 0;
            alignCoordinates[SceneConstants.AA_CB][1] = -hH;

            alignCoordinates[SceneConstants.AA_LB][0] = -hW;
            alignCoordinates[SceneConstants.AA_LB][1] = -hH;

            alignCoordinates[SceneConstants.AA_LC][0] = -hW;
            alignCoordinates[SceneConstants.AA_LC][1] = 0;

            alignCoordinates[SceneConstants.AA_CC][0] = 0;
            alignCoordinates[SceneConstants.AA_CC][1] = 0;

    }
    /**
     * copyTo needs room for two floats, and an index outside 0..10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void getAlign(int index,float[] copyTo){
        System.arraycopy( alignCoordinates[index],0,copyTo,0,2);
    }


    public static float scaleX;
    public static float scaleY;

    public static float genaXOffset;
    public static float genaYOffset;

    public static final float TOP_BAR_HEIGHT =35;
    private static final float SIDE_BAR_WIDTH =18;
    private static final float BOTTOM_BAR_HEIGHT =0;

    private static float mach3GameScale;

    
    /**
     * Fits a 580 by 356 area on screen after taking 27 off the width and the bars off the height,
     * and keeps the smaller factor so both sides fit. For 800x480 at scale 1, (800-27)/580 ≈ 1.33
     * and (480-35)/356 ≈ 1.25, so the scale is 1.25. The scaleX and scaleY parameters shadow the
     * static fields, which this method leaves unchanged.
     */
    public static void calculateMach3GameScaleAndXYOffsets (int width,int height,float scaleX,float scaleY){
        float w_scale = ((width* scaleX ) - 27)/ 580;
        float h_scale = ((height * scaleY ) - TOP_BAR_HEIGHT - BOTTOM_BAR_HEIGHT)/ 356;
        mach3GameScale = Math.min(w_scale, h_scale);

        MeshLoader.scale = mach3GameScale;

        // Both offsets are multiplied by the same scale, so they grow in step with the board.
        genaYOffset = (-17.5f+GenaConstants.Y_OFFSET)*mach3GameScale ;
        genaXOffset = (-SIDE_BAR_WIDTH+GenaConstants.X_OFFSEET)*mach3GameScale ;

    }



}
