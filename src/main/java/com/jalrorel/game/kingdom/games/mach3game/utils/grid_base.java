/*
 * Declares the operations a grid layout offers. These include converting between world coordinates
 * and column/row cells, moving a point by orientation and distance, and looking up neighbors by
 * direction or as a set. The value returned by get_neighbor_count is left to each implementation.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;

public interface grid_base {

    public void set_cell_edge(int edge); 
    public Point get_cell_bound();
    public Point world2grid(int x, int y);
    public Point grid2world(int col, int row);
	public void move(Point pos, int orientation, int distance);

    public Point[] get_neighbors(int x, int y);


    public Point get_neighbor(int x, int y, int orientation);
    public int get_neighbor_count();

    public Point get_north_west(int x, int y);
    public Point get_north_east(int x, int y);
    public Point get_south_west(int x, int y);
    public Point get_south_east(int x, int y);

    public Point get_north();
    public Point get_south();
    public Point get_east();
    public Point get_west();

    public boolean is_neighbor(Point g1, Point g2);
}
