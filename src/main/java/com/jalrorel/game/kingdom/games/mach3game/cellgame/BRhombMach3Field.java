/*
 * Finds a possible move on a rhombus-grid match-3 field by comparing eight bit-pattern stencils
 * against the elements around a start cell. CheckStencils tries each stencil first in an SE scan
 * along grid directions 1 and 2, then in an NE scan along directions 0 and 1, each covering two
 * rows of four cells. On the first match, the paired SwapElements method turns the stencil's from
 * and to values into grid offsets and stores both cells in m_HintSwap. Falling is delegated to
 * FallRhombElements instead of the base rules.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;

import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.rhomb_grid;
import com.jalrorel.game.kingdom.games.mach3game.utils.stencil;

public class BRhombMach3Field extends BMach3Field
{
	stencil[]	m_Stencils = new stencil[8];

	public BRhombMach3Field(Mach3FieldListener _pListener) {
		super(_pListener);
		m_ptrGrid = new rhomb_grid();
		// Cell edge is 55 times the mesh scale, truncated to an int, so a scale of 1.5 gives 82.
		m_ptrGrid.set_cell_edge( (int) (55.0f * MeshLoader.scale) );
		m_CellType = 1;
		for(int i=0;i<m_Stencils.length; i++) m_Stencils[i] = new stencil();
		
		// Bit 0 of data belongs to the first cell scanned. From and to each hold two step counts:
		// the low two bits step along the first scan direction and the higher bits along the
		// second, so to=6 gives two steps then one.
		m_Stencils[0].data = Integer.parseInt("10100100", 2);
		m_Stencils[0].to=  6; m_Stencils[0].from=2;
		m_Stencils[1].data = Integer.parseInt("11000010", 2);
		m_Stencils[1].to=  5; m_Stencils[1].from=1;
		m_Stencils[2].data = Integer.parseInt("01101000", 2);
		m_Stencils[2].to=  7; m_Stencils[2].from=3;
		m_Stencils[3].data = Integer.parseInt("10000110", 2);
		m_Stencils[3].to=  3; m_Stencils[3].from=7;
		m_Stencils[4].data = Integer.parseInt("00101100", 2);
		m_Stencils[4].to=  1; m_Stencils[4].from=5;
		m_Stencils[5].data = Integer.parseInt("01001010", 2);
		m_Stencils[5].to=  2; m_Stencils[5].from=6;
		m_Stencils[6].data = Integer.parseInt("1101", 2);
		m_Stencils[6].to=  1; m_Stencils[6].from=0;
		m_Stencils[7].data = Integer.parseInt("1011", 2);
		m_Stencils[7].to=  2; m_Stencils[7].from=3;
	}

	@Override
	public void Draw()
	{
		super.Draw();
	}

	@Override
	public void Update()
	{
		super.Update();
	}

	@Override
	public void UpdateF(float _frac)
	{
		super.UpdateF(_frac);
	}

	@Override
	public void Quant(float _time)
	{
		super.Quant(_time);
	}
	
	@Override
	public boolean FallElements()
	{
		return FallRhombElements();
	}

	@Override
	public void MouseDown(int _x, int _y, int _BtnNum, int _ClickCount)
	{
		super.MouseDown(_x, _y, _BtnNum, _ClickCount);
	}

	@Override
	public void MouseDrag(int _x, int _y)
	{
		super.MouseDrag(_x, _y);
	}

	@Override
	public void MouseUp(int _x, int _y, int _BtnNum, int _ClickCount)
	{
		super.MouseUp(_x, _y, _BtnNum, _ClickCount);
	}
	
	@Override
	public boolean CheckStencils(int _posx, int _posy)
	{
		// SE is tried before NE for each stencil, and earlier stencils win. m_HintSwap changes
		// only when a stencil matches.
		for(int i=0; i<m_Stencils.length; i++) {
			if(CheckStencil_SE(_posx, _posy, m_Stencils[i]) == true) {
				GetStencil_SE_SwapElements(_posx, _posy, m_Stencils[i]);
				return true;
			}
			else if (CheckStencil_NE(_posx, _posy, m_Stencils[i])== true) {
				GetStencil_NE_SwapElements(_posx, _posy, m_Stencils[i]);			
				return true;
			}
		}
		return false;
	}
	boolean CheckStencil_SE(int _posx, int _posy, stencil _stencil)
	{
		int bit = 0;
		FieldElement pElement = null;
		__id = -1;
		int curx = _posx;
		int cury = _posy;
		for(int ix=0; ix<2; ix++) {
			for(int i=0; i<4; i++) {
				// The element is read before stepping, and any mismatch ends the scan with false
				// at once. Bits 0-3 cover the first row and bits 4-7 cover the second.
				pElement = GetElement(curx, cury);
				Point sea = m_ptrGrid.get_neighbor(curx, cury, 1);
				curx = sea.x;
				cury = sea.y;
				if(CheckStencilElement(pElement, _stencil, bit) == false) return false;
				bit++;
			}
			Point sea = m_ptrGrid.get_neighbor(_posx, _posy, 2);
			curx = sea.x;
			cury = sea.y;
		}

		return true;
	}

	boolean CheckStencil_NE(int _posx, int _posy, stencil _stencil)
	{
		int bit=0;
		FieldElement pElement = null;
		__id = -1;
		int curx = _posx;
		int cury = _posy;
		for(int ix=0; ix<2; ix++) {
			for(int i=0; i<4; i++) {
				pElement = GetElement(curx, cury);
				Point sea = m_ptrGrid.get_neighbor(curx, cury, 0);
				curx = sea.x;
				cury = sea.y;
				if(CheckStencilElement(pElement, _stencil, bit) == false) return false;
				bit++;
			}
			Point sea = m_ptrGrid.get_neighbor(_posx, _posy, 1);
			curx = sea.x;
			cury = sea.y;
		}

		return true;	
	}

	boolean GetStencil_SE_SwapElements(int _posx, int _posy, stencil _stencil)
	{
		Point pt = new Point(_posx, _posy);
		// GetCellFast does no bounds check, so the decoded offsets must land inside the field.
		m_ptrGrid.move( pt, 1, _stencil.from & 3);
		m_ptrGrid.move( pt, 2, _stencil.from >> 2);
		m_HintSwap.pCell_0 = GetCellFast(pt.x, pt.y);

		pt = new Point(_posx, _posy);
		m_ptrGrid.move( pt, 1, _stencil.to & 3);
		m_ptrGrid.move( pt, 2, _stencil.to >> 2);
		m_HintSwap.pCell_1 = GetCellFast(pt.x, pt.y);
		return true;
	}

	boolean GetStencil_NE_SwapElements(int _posx, int _posy, stencil _stencil)
	{
		Point pt = new Point(_posx, _posy);
		// Same decoding as the SE variant, but along directions 0 and 1.
		m_ptrGrid.move( pt, 0, _stencil.from & 3);
		m_ptrGrid.move( pt, 1, _stencil.from >> 2);
		m_HintSwap.pCell_0 = GetCellFast(pt.x, pt.y);

		pt = new Point(_posx, _posy);
		m_ptrGrid.move( pt, 0, _stencil.to & 3);
		m_ptrGrid.move( pt, 1, _stencil.to >> 2);
		m_HintSwap.pCell_1 = GetCellFast(pt.x, pt.y);
		return true;
	}
}
