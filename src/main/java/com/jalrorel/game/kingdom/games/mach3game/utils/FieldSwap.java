/*
 * Pairs two field cells with a direction flag to describe one swap move.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import com.jalrorel.game.kingdom.games.mach3game.cellgame.FieldCell;

public class FieldSwap {
	public  boolean bArrow; // 0 - horizontal, 1 - vertical
	public  FieldCell pCell_0;
	public  FieldCell pCell_1;
	
	public FieldSwap() { Unset(); }
	public FieldSwap(FieldCell _pCell_0, FieldCell _pCell_1, boolean _bArrow) { Set(_pCell_0, _pCell_1, _bArrow); }
	
	public void Set(FieldCell _pElement_0, FieldCell _pElement_1, boolean _bArrow) { 
		pCell_0 = _pElement_0;
		pCell_1 = _pElement_1;
		bArrow = _bArrow;
	}
	/**
	 * Only the cells are cleared; bArrow keeps its last value.
	 */
	public void Unset() { 
		pCell_0 = null;
		pCell_1 = null;
	}
}
