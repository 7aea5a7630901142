/*
 * Square cell holding an edge length and a bound Point; set_edge sets bound equal to the edge on
 * both axes.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class quadragon
{
	int edge;
	Point bound = new Point();
	
	public quadragon()
	{
	}	
	public quadragon( int _edge )
	{
		edge = _edge;
	}
	
	void set_edge( int _edge )
	{
		edge = _edge;
		bound.x = _edge;
        bound.y = _edge;
	}
	int get_edge()
	{
		return edge;
	}
	Point get_bound()
	{
		return bound;
	}	
};
