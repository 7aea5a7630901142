/*
 * Field variant whose constructor installs a quadragon_grid, sets its cell edge from 54 scaled by
 * MeshLoader.scale, and sets cell type 0. Every other method defers unchanged to MMach3Field.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.quadragon_grid;

public class MQuadMach3Field extends MMach3Field {
	
	public 
	MQuadMach3Field(Mach3FieldListener _pListener)
	{
		super(_pListener);
		
		// The grid must exist before any input or drawing, because world2grid and the neighbour
		// checks go through m_ptrGrid.
		m_ptrGrid = new quadragon_grid();
		// The edge is truncated to an int; at scale 1.5 it becomes 81.
		m_ptrGrid.set_cell_edge((int)(54.0f * MeshLoader.scale));
		
		m_CellType = 0;
	}
		
	public void 
	Draw()
	{
		super.Draw();
	}
	
	public void
	Update()
	{		
		super.Update();
	}
	
	public void 
	UpdateF(float _frac)
	{
		super.UpdateF(_frac);
	}

	public void 
	Quant(float _time)
	{
		super.Quant(_time);
	}	
	
	@Override
	public void 
	MouseDown(int x,int y,int theBtnNum,int theClickCount)
	{
		super.MouseDown(x, y, theBtnNum, theClickCount);
	}

	@Override
	public void 
	MouseDrag(int x,int y)
	{
		super.MouseDrag(x, y);
	}

	@Override
	public void 
	MouseUp(int x,int y,int theBtnNum,int theClickCount)
	{
		super.MouseUp(x, y, theBtnNum, theClickCount);
	}
}
