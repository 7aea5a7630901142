/*
 * Measures a square rhomb cell standing on a corner. set_edge derives the half-diagonal, the full
 * bounds and the column step.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class rhomb
{
	int edge;
	Point triangle = new Point();
	Point bound = new Point();
	Point eff_bound = new Point();
			
	rhomb()
	{
	}		
	rhomb( int _edge )
	{
		set_edge( _edge );
	}

	void set_edge( int _edge )
	{
		edge = _edge;
		// 0.7071... is 1/√2, so triangle is the rounded half-diagonal. Example: edge 100 gives 71,
		// bound 142 by 142, and eff_bound (71,142), since columns advance by half a width.
		triangle.x = (int)( edge * 0.70710678118654752440084436210485 + 0.5 );
		triangle.y = (int)( edge * 0.70710678118654752440084436210485 + 0.5 );
		bound.x = triangle.x<<1;
		bound.y = triangle.y<<1;
		eff_bound.x = triangle.x;
		eff_bound.y = bound.y;
	}
	int get_edge()
	{
		return edge;
	}
	Point get_triangle()
	{
		return triangle;
	}
	Point get_bound()
	{
		return bound;
	}
	Point get_eff_bound()
	{
		return eff_bound;
	}
};
