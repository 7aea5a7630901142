/*
 * Maps pixel positions to cells of a plain square grid and back, and answers four-way adjacency
 * and stepping queries. Cell size comes from the quadragon bound that set_cell_edge sets. The
 * neighbor offsets are one four-entry table filled in the constructor, because squares need no
 * parity handling.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class quadragon_grid implements grid_base
{
	public static final int n_count = 4;
	public static final int n_north = 0;
	public static final int n_east = 1;
	public static final int n_south = 2;
	public static final int n_west = 3;
	
	final Point[] neighbors = new Point[n_count];
	quadragon cell;

	public quadragon_grid()
	{
		cell = new quadragon();
		fill_neighbors();	
	}
	public void set_cell_edge( int _edge )
	{
		cell.set_edge( _edge );
	}
	public Point get_cell_bound()
	{
		return cell.get_bound();
	}
	public Point world2grid( int _posx, int _posy )
	{
		// Before set_cell_edge the bound is (0,0), so these divisions throw ArithmeticException.
		// Example with edge 32: (70,10) gives (2,0).
		Point __pos = new Point();
		__pos.x = _posx/cell.get_bound().x;
		__pos.y = _posy/cell.get_bound().y;
		return __pos;
	}
	public Point grid2world( int _posx, int _posy )
	{
		// Gives the cell center. Example with edge 32: cell (2,0) gives (80,16).
		Point __pos = new Point();
		__pos.x = cell.get_bound().x/2 + cell.get_bound().x*_posx;
		__pos.y = cell.get_bound().y/2 + cell.get_bound().y*_posy;
		return __pos;
	}
	public boolean is_neighbor( Point _pos_0, Point _pos_1 )
	{
		// Only the four orthogonal unit offsets return true; diagonal offsets and the same cell
		// return false.
		boolean result = true;
		int x = _pos_1.x - _pos_0.x;
		int y = _pos_1.y - _pos_0.y;  
		if( Math.abs(x) == 1)
		{
			if( y != 0 )
			{
				result = false;
			}
		}
		else if( Math.abs(y) == 1 )
		{
			if( x != 0 )
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result; 
	}
	public Point get_neighbor( int _posx, int _posy, int _orientation )
	{
		assert( _orientation < n_count && _orientation >= 0 );
		return new Point(neighbors[_orientation].x + _posx, neighbors[_orientation].y + _posy);
	}
	/**
	 * Returns the shared table, not a copy, so callers must not modify its Points.
	 */
	public Point[] get_neighbors( int _posx, int _posy )
	{
		return neighbors;
	}
	public int get_neighbor_count()
	{
		return n_count;
	}
	public void move( Point _pos, int _orientation, int _distance )
	{
		assert( _orientation < n_count && _orientation >= 0 );
		// Moves _pos in place by _distance unit steps; a distance of zero or less leaves it
		// unchanged.
		for( int __i = 0; __i < _distance; ++__i )
		{
			_pos.x += neighbors[_orientation].x;
			_pos.y += neighbors[_orientation].y;
		}
	}
	public Point get_south()
	{
		return new Point(0, 1);
	}
	public Point get_north()
	{
		return new Point(0, -1);
	}
	public   Point get_west()
	{
		return new Point(-1, 0);
	}
	public   Point get_east()
	{
		return new Point(1, 0);
	}
	/**
	 * The diagonal offsets are constants that ignore the position, because square columns are not
	 * shifted.
	 */
	public   Point get_south_east( int _posx, int _posy )
	{
		return new Point(1, 1);
	}	
	public   Point get_north_east( int _posx, int _posy )
	{
		return new Point(1, -1);
	}	
	public   Point get_south_west( int _posx, int _posy )
	{
		return new Point(-1, 1);
	}	
	public   Point get_north_west( int _posx, int _posy )
	{
		return new Point(-1, -1);
	}	
	protected void fill_neighbors()
	{
		neighbors[n_north] = new Point(0, -1);
		neighbors[n_east] = new Point(1, 0);
		neighbors[n_south] = new Point(0, 1);
		neighbors[n_west] = new Point(-1, 0);
	}	
}
