/*
 * Shared static settings for the game: resource folder names, scene and global-map sizes, sprite
 * offsets, overlay counts and the log tag.
 */
package com.jalrorel.game.kingdom.constants;

public class GenaConstants {

	//ресурсы
	public static final String images_relative_path = "images/";
	/**
	 * Each folder name ends in "/", so folders join to each other or to a file name by plain
	 * concatenation, as the two mach3game paths below do.
	 */
	public static final String globalmap_relative_path = "globalmap/";
	public static final String loading_relative_path = "loading/";
	public static final String mach3game_relative_path = "mach3game/";
	/**
	 * Built from mach3game_relative_path, so this is "mach3game/levels/" and follows any change to
	 * that base folder.
	 */
	public static final String mach3game_levels_relative_path = mach3game_relative_path + "levels/";
	public static final String mach3game_map_relative_path = mach3game_relative_path + "maps/";
	public static final String story_levels_relative_path = "story/";
	public static final String balance_levels_relative_path = "balance/";
	public static final String ispy_levels_relative_path = "ispy/";
	public static final String pazzle_levels_relative_path = "puzzle/";
	public static final String words_levels_relative_path = "words/";
	public static final String mainmenu_relative_path = "mainmenu/";
	public static final String town_levels_relative_path = "town/";
	public static final String help_levels_relative_path = "help/";

	//Фоны сцен
	public static final int SCENE_SIZE_WIDTH = 580;
	public static final int SCENE_SIZE_HEIGHT = 356;

	//элементы
	public final static float SPECIAL_ELEMENT_OFFSET_X = 38.0f;
	public final static float SPECIAL_ELEMENT_OFFSET_Y = -32.0f;

	//плюшки
	public final static float ACTIVITY_BONUS_OFFSET_X = -36.0f;
	public final static float ACTIVITY_BONUS_OFFSET_Y = 36.0f;

	//прочие константы
	public final static int NUM_OF_BLOCK_OVERLAYS = 3;
	public final static int NUM_OF_FROZEN_OVERLAYS = 2;

	public final static float GLOABAL_MAP_HEIGHT = 1200.0f;
	public final static float GLOBAL_MAP_WIDTH = 1600.0f;

	public static final String LOG_TAG = "MyLog";
	/**
	 * Not final, so any code can reassign it. Its 290 and Y_OFFSET's 178 are exactly half of 580
	 * and 356, but they are written as literals, so changing the scene size does not update them.
	 */
	public static int X_OFFSEET = 290;
	public static int Y_OFFSET = 178;

}
