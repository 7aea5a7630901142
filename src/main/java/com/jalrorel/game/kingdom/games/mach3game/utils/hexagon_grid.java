/*
 * Converts between pixel positions and column/row cells of a hexagon grid whose odd columns sit
 * half a cell lower than the even ones, and answers adjacency and stepping queries. Every per-cell
 * lookup uses the column parity (x&1) to pick a row of the neighbors table. The constructor fills
 * that table once, and get_neighbor, get_neighbors, move and the diagonal getters all share it.
 * Both conversions read the cell measurements that set_cell_edge updates.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public class hexagon_grid implements grid_base
{
	public static final int n_count = 6;
	public static final int n_north = 0;
	public static final int n_north_east = 1;
	public static final int n_south_east = 2;
	public static final int n_south = 3;
	public static final int n_south_west = 4;
	public static final int n_north_west = 5;
	
	/**
	 * Offsets are indexed [column parity][direction]. Row 1 serves odd columns, and since -1&1 is
	 * 1 it also serves negative odd columns.
	 */
	final Point[][] neighbors = new Point[2][n_count]; 
	hexagon cell;
	
	public hexagon_grid()
	{
		cell = new hexagon();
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
		Point __ipos = new Point();
		__ipos.x   = __posx/cell.get_eff_bound().x;//integer division
		__ipos.y   = __posy/cell.get_eff_bound().y;//integer division
		// modulo __sign depend on 1st arg result __sign
		__posx -= __ipos.x*cell.get_eff_bound().x;//effective mod
		__posy -= __ipos.y*cell.get_eff_bound().y;//effective mod
		// u and v cross-multiply the remainder by the triangle size. So u - v > 0 means py/tri.y >
		// px/tri.x, which tells which side of a diagonal the point lies on without dividing; w is
		// the product used for the anti-diagonals.
		int __u = cell.get_triangle().x*__posy;
		int __v  = cell.get_triangle().y*__posx;
		int __w = cell.get_triangle().x*cell.get_triangle().y;
		if( ( __ipos.x&1 ) != 0 )//odd
		{
			// In odd columns the coarse rectangle straddles two cells. In the upper half, a point
			// below the diagonal goes to the left column, otherwise to the cell above. In the
			// lower half, a point left of the anti-diagonal from (tri.x,tri.y) to (0,2*tri.y) goes
			// to the left column.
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
				// px/tri.x + py/tri.y < 1 puts the point above the anti-diagonal from (tri.x,0) to
				// (0,tri.y), so it belongs to the cell up and to the left.
				__ipos.x --;
				__ipos.y --;
			}
			if( __v + __w - __u < 0 )
			{
				// py/tri.y - px/tri.x > 1 puts the point below the line from (0,tri.y) to
				// (tri.x,2*tri.y), so it belongs to the cell on the left.
				__ipos.x --;
			}
		}
		return __ipos;
	}
	public Point grid2world( int _posx, int _posy )
	{
		Point __pos = new Point();
		// Gives the cell center. Columns step by eff_bound.x, and an odd column adds half of
		// eff_bound.y, which matches the lower offset that world2grid and the neighbor table
		// assume.
		__pos.x = (cell.get_bound().x>>1) + cell.get_eff_bound().x*_posx;
		__pos.y = ((_posx&1) + _posy*2)*(cell.get_eff_bound().y>>1) + (cell.get_bound().y>>1);
		return __pos;
	}		
	public boolean is_neighbor( Point _pos_0, Point _pos_1 )
	{
		// The accepted offsets follow the parity row. Odd columns take dx in -1..1 with dy 0 or 1,
		// plus straight up; even columns take dy -1 or 0, plus straight down.
		boolean result = true;
		int __vecx = _pos_1.x - _pos_0.x;
		int __vecy = _pos_1.y - _pos_0.y;
		
		if( ( _pos_0.x&1 ) != 0 )//odd 
		{
			if
			( 
					(
							__vecx < -1 || __vecx > 1
							
							||
							
							__vecy < 0 || __vecy > 1
					)
					
					&&
					
					( 
							__vecx != 0 || __vecy != -1 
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
					(
							__vecx < -1 || __vecx > 1 
							
							||
							
							__vecy < -1 || __vecy > 0
					)
					
					&&			
					
					( __vecx != 0 || __vecy != 1 )
			)		
			{
				result = false;
			}
		}
		return result;
	}
	public Point get_neighbor( int _posx, int _posy, int _orientation )
	{
		// The assert checks only when assertions are enabled. Otherwise an orientation outside
		// 0..5 throws ArrayIndexOutOfBoundsException on the table lookup.
		assert( _orientation < n_count && _orientation >= 0 );
		return new Point(neighbors[_posx&1][_orientation].x + _posx, neighbors[_posx&1][_orientation].y + _posy); 
	}
	public Point[] get_neighbors( int _posx, int _posy )
	{
		// Returns the table row itself, so callers must not modify these Points. They are offsets,
		// not absolute positions.
		return neighbors[_posx&1];
	}
	public int get_neighbor_count()
	{
		return n_count;
	}
	public void move( Point _pos, int _orientation, int _distance )
	{
		assert( _orientation < n_count && _orientation >= 0 );
		// Moves _pos in place, and a distance of zero or less leaves it unchanged. Example:
		// stepping south-east twice from (0,0) gives (1,0), then (2,1).
		for( int __i = 0; __i < _distance; ++__i )
		{
			// offsets depend on the column parity before the step
			int __parity = _pos.x&1;
			_pos.x += neighbors[__parity][_orientation].x;
			_pos.y += neighbors[__parity][_orientation].y;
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
	 * Moving two columns keeps the same parity, so the result stays at the same height; moving one
	 * column would shift it by half a cell.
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
	 * The diagonal getters return shared table offsets for the given column; _posy is not used.
	 */
	public Point get_south_east( int _posx, int _posy )
	{
		return neighbors[_posx&1][n_south_east];
	}	
	public Point get_north_east( int _posx, int _posy )
	{
		return neighbors[_posx&1][n_north_east];
	}
	public Point get_south_west( int _posx, int _posy )
	{
		return neighbors[_posx&1][n_south_west];
	}
	public Point get_north_west( int _posx, int _posy )
	{
		return neighbors[_posx&1][n_north_west];
	}
	
	void fill_neighbors()
	{
		// Even columns sit higher, so their diagonal neighbors have the same or a smaller y. Row 1
		// mirrors this with the same or a larger y.
		neighbors[0][n_north]     = new Point(0, -1);
		neighbors[0][n_north_east] = new Point(1, -1);
		neighbors[0][n_south_east] = new Point(1, 0);
		neighbors[0][n_south]      = new Point(0, 1);
		neighbors[0][n_south_west] = new Point(-1, 0);
		neighbors[0][n_north_west] = new Point(-1, -1);
		
		neighbors[1][n_north]      = new Point(0, -1);
		neighbors[1][n_north_east]  = new Point(1, 0);
		neighbors[1][n_south_east]  = new Point(1, 1);
		neighbors[1][n_south]       = new Point(0, 1);
		neighbors[1][n_south_west]  = new Point(-1, 1);
		neighbors[1][n_north_west]  = new Point(-1, 0);
	}
	
}
