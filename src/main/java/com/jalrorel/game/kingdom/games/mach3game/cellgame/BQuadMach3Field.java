/*
 * Configures the match-three field for a square-cell grid and supplies the move detection that the
 * base class leaves to subclasses. Eight bit-mask stencils describe cell patterns in which one
 * swap makes a chain. Each stencil is tried at a position in two orientations: row-major over 4
 * columns and 2 rows, and transposed over 2 columns and 4 rows. On the first match, the two cells
 * to swap are stored in the inherited hint pair, which the base class draws.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.quadragon_grid;
import com.jalrorel.game.kingdom.games.mach3game.utils.stencil;

public class BQuadMach3Field extends BMach3Field {
	
	/**
	 * The mask is read by bit index: in CheckStencil, bit = y*4 + x; in CheckStencil_T, bit = x*4
	 * + y.
	 */
	stencil[] m_Stencils = new stencil[8];

	public BQuadMach3Field(Mach3FieldListener _pListener) {
		super(_pListener);
		
		m_ptrGrid = new quadragon_grid();
		m_ptrGrid.set_cell_edge((int)(54*MeshLoader.scale));
		m_CellType  = 0;
		
		for(int i = 0; i < m_Stencils.length; ++i)
			m_Stencils[i] = new stencil();
		
		// Each stencil is a 4x2 bit mask of cells that must match;
		// "from" and "to" are the bit indices of the cells to swap
		
		m_Stencils[0].data = Integer.parseInt("10100100", 2);
		m_Stencils[0].to = 6;
		m_Stencils[0].from = 2;
		
		m_Stencils[1].data = Integer.parseInt("11000010", 2);
		m_Stencils[1].to = 5;
		m_Stencils[1].from = 1;
		
		m_Stencils[2].data = Integer.parseInt("01101000", 2);
		m_Stencils[2].to = 7; 
		m_Stencils[2].from = 3; 
		
		m_Stencils[3].data = Integer.parseInt("10000110", 2);
		m_Stencils[3].to = 3; 
		m_Stencils[3].from = 7; 
		
		m_Stencils[4].data = Integer.parseInt("00101100", 2);
		m_Stencils[4].to = 1; 
		m_Stencils[4].from = 5; 
		
		m_Stencils[5].data = Integer.parseInt("01001010", 2);
		m_Stencils[5].to = 2; 
		m_Stencils[5].from = 6; 
		
		// Integer.parseInt reads the bits right to left, so "1101" sets bits 0, 2 and 3. This
		// stencil and the next use only bits 0 to 3, which is a single line of four cells. The
		// other four cells may hold anything.
		m_Stencils[6].data = Integer.parseInt("1101", 2);
		m_Stencils[6].to = 1; 
		m_Stencils[6].from = 0; 
		
		m_Stencils[7].data = Integer.parseInt("1011", 2);
		m_Stencils[7].to = 2; 
		m_Stencils[7].from = 3; 
	}
	
	@Override
	public void Draw() {
		super.Draw();
	}
	
	@Override
	public void Update() {
		super.Update();
	}
	
	@Override
	public void UpdateF(float _frac ) {
		super.UpdateF(_frac );
	}
	
	@Override
	public void Quant(float _time) {
		super.Quant(_time);
	}
	
	@Override
	public void MouseDown(int _x, int _y, int _BtnNum, int _ClickCount) {
		super.MouseDown(_x, _y, _BtnNum, _ClickCount);
	}
	
	@Override
	public void MouseDrag(int _x, int _y) {
		super.MouseDrag(_x, _y);
	}
	
	@Override
	public void MouseUp(int _x, int _y, int _BtnNum, int _ClickCount) {
		super.MouseUp(_x, _y, _BtnNum, _ClickCount);
	}
	
	/**
	 * Anchored at (_posx, _posy), each stencil is tried row-major and then transposed. The first
	 * match writes m_HintSwap and stops the search, so later stencils are never checked.
	 */
	@Override
	public boolean CheckStencils(int _posx, int _posy) {
		
		boolean bRes = false;
		
		for(int i = 0; i < m_Stencils.length; ++i) {
			
			if(CheckStencil(_posx, _posy, m_Stencils[i])) {
				GetStencil_SwapElements(_posx, _posy, m_Stencils[i]);
				bRes = true;
				break;
			}
			
			if(CheckStencil_T(_posx, _posy, m_Stencils[i])) {
				GetStencil_SwapElements_T(_posx, _posy, m_Stencils[i]);
				bRes = true;
				break;
			}
		}
		
		return bRes;
	}
	
	/**
	 * __id is reset so that the first non-multi element under a set bit fixes the kind that all
	 * other set bits must match.
	 */
	public boolean CheckStencil(int _posx, int _posy, stencil _stencil) {
		
		int bit = 0;
		__id = -1;
		
		int x, y;
		for(y = 0; y < 2; ++y) {
			for(x = 0; x < 4; ++x, ++bit) {				
				if(!CheckStencilElement(GetElement(_posx+x, _posy+y), _stencil, bit))
					return false;
			}
		}
		
		return true;
	}
	
	public boolean CheckStencil_T(int _posx, int _posy, stencil _stencil) {
		
		int bit = 0;
		__id = -1;
		
		int x, y;
		for(x = 0; x < 2; ++x) {
			for(y = 0; y < 4; ++y, ++bit) {				
				if(!CheckStencilElement(GetElement(_posx+x, _posy+y), _stencil, bit))
					return false;
			}
		}
		
		return true;
	}
	
	public boolean GetStencil_SwapElements(int _posx, int _posy, stencil _stencil) {
		
		// Bit b maps to column b & 3 and row b >> 2, matching CheckStencil's order. For example,
		// bit 6 gives (_posx + 2, _posy + 1).
		m_HintSwap.pCell_0 = GetCellFast(_posx + (_stencil.from & 3), _posy + (_stencil.from >> 2));
		m_HintSwap.pCell_1 = GetCellFast(_posx + (_stencil.to & 3), _posy + (_stencil.to >> 2));
		
		return true;
	}
	
	public boolean GetStencil_SwapElements_T(int _posx, int _posy, stencil _stencil) {
	
		// The transposed order swaps the roles, with column b >> 2 and row b & 3. For example, bit
		// 6 gives (_posx + 1, _posy + 2).
		m_HintSwap.pCell_0 = GetCellFast(_posx + (_stencil.from >> 2), _posy + (_stencil.from & 3));
		m_HintSwap.pCell_1 = GetCellFast(_posx + (_stencil.to >> 2), _posy + (_stencil.to & 3));
		
		return true;
	}	
}
