/*
 * Maps a screen tap to the path id of the touch rectangle under it, or -1.
 */
package com.jalrorel.game.kingdom.data.gl;

import com.jalrorel.game.kingdom.m3g.GenaRectangle;
import com.jalrorel.game.kingdom.scene.BaseScene;
import com.jalrorel.game.kingdom.scene.SceneProcessor;

import java.util.ArrayList;
import java.util.List;

public class RectanglesManager {
	public static List<GenaRectangle> rectangles = new ArrayList<GenaRectangle>();

	private static float relativeScreenX;
	private static float relativeScreenY;
	
	private static float absoluteWorldX;
	private static float absoluteWorldY;
	
	public static float scaleX;
	public static float scaleY;
	
	public static int halfScreenWidth;
	public static int halfScreenHeight;
	
	/**
	 * Shifts the tap to a screen-centre origin with y flipped, then scales to world units. With
	 * half sizes 240 and 400 and scale 0.5, tap (300, 100) becomes (60, 300), then (30, 150).
	 */
	public static int getRectanglePath(float x, float y) {
		relativeScreenX = x - halfScreenWidth;
		relativeScreenY = halfScreenHeight - y;
		
		absoluteWorldX = scaleX * relativeScreenX;
		absoluteWorldY = scaleY * relativeScreenY;
		
		int path = -1;
		BaseScene curLevel = SceneProcessor.curLevel;

		// The last containing rectangle wins, unless the search stops first at one that is a
		// priority tap for the current level, or at the first hit when there is no level.
		for (GenaRectangle rectangle : rectangles) {
			if (rectangle.contains(absoluteWorldX, absoluteWorldY)) {
				path = rectangle.getPathId();
				
				if (curLevel == null || curLevel.isPriorityTap(path)) {
					break;
				}
			}
		}

		return path;
	}

	public static void clear() {
		rectangles.clear();
	}
}
