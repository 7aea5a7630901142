/*
 * A width-by-height grid of field cells stored in one flat array.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.games.mach3game.cellgame.FieldCell;

public class FieldMatrix {
	private FieldCell[] data;
	private int width;
	private int height;
	
	public void unset() { data=null; width=0; height=0; }
	public FieldMatrix() { unset(); }
	/**
	 * Null slots in the caller's array are filled with new FieldCell objects in place, so the
	 * caller sees them too.
	 */
	public FieldMatrix(FieldCell[] _data, int _width, int _heght)  {
		unset();data=_data; width = _width; height = _heght;
		// empty slots get fresh cells
		for (int i = 0; i < _data.length; i++) {
			if (_data[i] == null) {
				_data[i] = new FieldCell();
			}
		}
	}
	
	public int width() { return width; }
	public int height() { return height; }
	
	/**
	 * The index is width*x + y; for example with width 8, get(2, 3) reads slot 19.
	 */
	public FieldCell get(int x, int y) { return data[width*x+y]; }
}
