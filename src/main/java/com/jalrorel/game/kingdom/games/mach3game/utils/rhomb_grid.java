/*
 * Converts between pixel positions and cells of a grid of corner-standing rhombs whose odd columns
 * sit half a cell lower, and answers adjacency and stepping queries. Adjacency is diagonal only: a
 * cell touches four cells in the neighboring columns, taken from a two-row offset table chosen by
 * column parity (x&1). The conversions use the rhomb measurements set by set_cell_edge. Before
 * that call they are zero, and world2grid throws ArithmeticException.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class rhomb_grid implements grid_base
{
	public static final int n_count = 4;
	public static final int n_north_east = 0;
	public static final int n_south_east = 1;
	public static final int n_south_west = 2;
	public static final int n_north_west = 3;
	
	Point[][] neighbors = new Point[2][n_count]; 
	rhomb cell;
	
	public rhomb_grid()
	{
		cell = new rhomb();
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
		int __posx         = _posx;
		int __posy         = _posy;
		// Example with edge 100 (triangle 71, eff_bound 71 by 142): (142,426) gives coarse cell
		// (2,3) with remainder (0,0). The even-column test w - u - v = 5041 > 0 moves it to (1,2),
		// and grid2world maps that back to (142,426).
		Point __ipos = new Point();
		__ipos.x   = __posx/cell.get_eff_bound().x;//integer division
		__ipos.y   = __posy/cell.get_eff_bound().y;//integer division
		// modulo __sign depend on 1st arg result __sign
		__posx -= __ipos.x*cell.get_eff_bound().x;//effective mod
		__posy -= __ipos.y*cell.get_eff_bound().y;//effective mod
		int __u = cell.get_triangle().x*__posy;
		int __v  = cell.get_triangle().y*__posx;
		int __w = cell.get_triangle().x*cell.get_triangle().y;
		if( ( __ipos.x&1 ) != 0 )//odd
		{
			if( __posy < cell.get_triangle().y )
			{
				//1st triangle
				if( __u - __v > 0 )
				{
					__ipos.x --;
				}
				else
				{
					__ipos.y --;
				}
			}
			else
			{
				//2nd triangle
				if( __u + __v - 2*__w < 0 )
				{
					__ipos.x --;
				}
			}
		}
		else
		{
			//even
			if( __w - __u - __v > 0 )
			{
				__ipos.x --;
				__ipos.y --;
			}
			if( __v + __w - __u < 0 )
			{
				__ipos.x --;
			}
		}
		return __ipos;
	}
	public Point grid2world( int _posx, int _posy )
	{
		// Example: cell (1,2) with edge 100 gives x = 71 + 71 = 142 and y = (1 + 4)*71 + 71 = 426.
		Point __pos = new Point();
		__pos.x = (cell.get_bound().x>>1) + cell.get_eff_bound().x*_posx;
		__pos.y = ((_posx&1) + (_posy<<1))*(cell.get_eff_bound().y>>1) + (cell.get_bound().y>>1);
		return __pos;
	}		
	public boolean is_neighbor( Point _pos_0, Point _pos_1 )
	{
		boolean result = true;
		int __vecx = _pos_1.x - _pos_0.x;
		int __vecy = _pos_1.y - _pos_0.y;
		
		if( __vecx < -1 || __vecx > 1 || __vecy != 0 )
		{
			if( ( _pos_0.x&1 ) != 0 )//odd 
			{
				if
				( 
						!( 
								__vecx == -1 && __vecy == 1
								
								||
								
								__vecx == 1 && __vecy == 1
						)
				)
				{
					result = false;
				}
			}
			else
			{
				//even
				if
				( 
						!( 
								__vecx == -1 && __vecy == -1
								
								||
								
								__vecx == 1 && __vecy == -1 
						)
				)
				{
					result = false;
				}
			}
		}
		return result;
	}
	public Point get_neighbor( int _posx, int _posy, int _orientation )
	{
		assert( _orientation < n_count && _orientation >= 0 );
		return new Point(neighbors[_posx&1][_orientation].x + _posx, neighbors[_posx&1][_orientation].y + _posy); 
	}
	/**
	 * Returns the shared table row, so callers must not modify its Points.
	 */
	public Point[] get_neighbors( int _posx, int _posy )
	{
		return neighbors[_posx&1];
	}
	public int get_neighbor_count()
	{
		return n_count;
	}
	public void move( Point _pos, int _orientation, int _distance )
	{
		assert( _orientation < n_count && _orientation >= 0 );
		for( int __i = 0; __i < _distance; ++__i )
		{
			// y is updated first so that both lookups use the column parity from before the step;
			// updating x first would read the other row for y. Example: stepping south-east twice
			// from (0,0) gives (1,0), then (2,1).
			_pos.y += neighbors[_pos.x&1][_orientation].y;
			_pos.x += neighbors[_pos.x&1][_orientation].x;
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
	/**
	 * Moving ±2 columns keeps the parity, so the result stays level.
	 */
	public Point get_west()
	{
		return new Point(-2, 0);
	}
	public Point get_east()
	{
		return new Point(2, 0);
	}
	/**
	 * The literal indices 0..3 match n_north_east..n_north_west; _posy is not used.
	 */
	public Point get_south_east( int _posx, int _posy )
	{
		return neighbors[_posx&1][1];
	}	
	public Point get_north_east( int _posx, int _posy )
	{
		return neighbors[_posx&1][0];
	}
	public Point get_south_west( int _posx, int _posy )
	{
		return neighbors[_posx&1][2];
	}
	public Point get_north_west( int _posx, int _posy )
	{
		return neighbors[_posx&1][3];
	}
	void fill_neighbors()
	{
		neighbors[0][0] = new Point(1, -1);
		neighbors[0][1] = new Point(1, 0);
		neighbors[0][2] = new Point(-1, 0);
		neighbors[0][3] = new Point(-1, -1);
		
		neighbors[1][0] = new Point(1, 0);
		neighbors[1][1] = new Point(1, 1);
		neighbors[1][2] = new Point(-1, 1);
		neighbors[1][3] = new Point(-1, 0);
	}
	
}
