/*
 * Integer ids for the game's levels, the folder of each level, and a group of AA_ codes. As
 * interface fields, all of them are implicitly public static final.
 */
package com.jalrorel.game.kingdom.constants;

public interface SceneConstants {
    final int NO_ALIGN = -1;
    final int LEVEL_LOADING = 1;
    final int LEVEL_MAINMENU = 2;
    final int LEVEL_GLOBALMAP = 3;
    final int LEVEL_MACH3GAME = 4;
    final int LEVEL_STORY = 5;
    final int LEVEL_BALANCE = 6;
    final int LEVEL_ISPY = 7;
    final int LEVEL_PUZZLE = 8;
    final int LEVEL_WORDS = 9;
    final int LEVEL_TOWN = 10;
    final int LEVEL_HELP = 11;
    
    /**
     * Indexed by the LEVEL_ ids: slot 0 holds an empty path and slot n holds the folder for level
     * n, so SCENE_RELATIVE_PATH[LEVEL_ISPY] is "ispy/". A new level id needs its path inserted at
     * the matching position.
     */
    static final String[] SCENE_RELATIVE_PATH = {"", GenaConstants.loading_relative_path, GenaConstants.mainmenu_relative_path, 
    	GenaConstants.globalmap_relative_path, GenaConstants.mach3game_relative_path, GenaConstants.story_levels_relative_path,
    	GenaConstants.balance_levels_relative_path, GenaConstants.ispy_levels_relative_path, GenaConstants.pazzle_levels_relative_path,
    	GenaConstants.words_levels_relative_path, GenaConstants.town_levels_relative_path, GenaConstants.help_levels_relative_path};

    /**
     * The values skip 3 and 7, so value % 4 and value / 4 each give 0 to 2. The -1 above lies
     * outside this set.
     */
    final int AA_LT = 0;
    final int AA_CT = 1;
    final int AA_RT = 2;
    final int AA_LC = 4;
    final int AA_CC = 5;
    final int AA_RC = 6;
    final int AA_LB = 8;
    final int AA_CB = 9;
    final int AA_RB = 10;
}
