/*
 * Derives the pixel measurements of a hexagon from its edge length. These are the half-edge and
 * height of one of its triangles, the full bounding box, and an effective bounding width of one
 * and a half edges. Values are computed only in set_edge, so the default constructor leaves them
 * all zero.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class hexagon 	{
	
	int 	edge;
	/**
	 * The getters return these Point objects themselves, so a caller that changes one alters the
	 * hexagon's stored size.
	 */
	Point   triangle = new Point(), bound = new Point(), eff_bound = new Point();
	
	hexagon() {}
	
	hexagon(int _edge){
		set_edge(_edge);
	}
	
	void set_edge(int _edge)	{
		edge = _edge;
		// The shift floors odd edges; for example, edge 21 gives 10.
		triangle.x = edge >> 1;
		// height of the equilateral triangle: edge * sqrt(3)/2, rounded
		triangle.y = (int) (edge*(0.8660254037844386) + 0.5);
		// For edge 20: triangle.y = 17, so bound is (40, 34).
		bound.x = edge << 1;
		bound.y = triangle.y << 1;
		// For edge 20 this is 20 + 10 = 30 wide, with the same height of 34 as bound.
		eff_bound.x = edge + triangle.x;
		eff_bound.y = bound.y;
	}
	
	int get_edge() 	{ 
		return edge; 
	}
	Point get_triangle() 	{ 
		return triangle; 
	}
	Point get_bound() 	{ 
		return bound; 
	}
	Point get_eff_bound() { 
		return eff_bound; 
	}
	
}
