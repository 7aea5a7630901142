/*
 * Implements match-three play on a cell field: selecting and swapping elements, finding and
 * burning chains, and drawing selection and hint highlights. Input handlers lock the selected
 * cells and start swaps through SwapElements. Each swap is queued in m_Swaps until the animations
 * of both elements stop. Quant then resolves finished swaps through OnSwapStoped, which burns the
 * chains found at both cells or swaps the elements back. Once the field settles, Quant scans the
 * whole field for chains. Chain searches and stencil checks share the static __id and the
 * per-element marker flag, so they must not run interleaved.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.utils.FieldSwap;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;
import com.jalrorel.game.kingdom.games.mach3game.utils.stencil;
import com.jalrorel.game.kingdom.m3g.GenaNode;

import java.util.ArrayList;

public class BMach3Field extends Mach3Field {

	public static final int SL_FIRST = 0;
	public static final int SL_COUNT = 2;
	public static final int SL_SECOND = 1;

	public static final int ST_SELECTION = 8;
	public static final int ST_SELECTION_SWAPED = 9;
	
	public static final int ST_SWOW_HINT = 10;
	
	/**
	 * Two slots, indexed by SL_FIRST and SL_SECOND; any cell stored here is locked by SelectCell
	 * and unlocked by DeselectCell.
	 */
	FieldCell[] m_Selection = new FieldCell[SL_COUNT];
	
	/**
	 * Hint swap pair; the subclass's stencil checks fill it and OnUnstable clears it.
	 */
	FieldSwap m_HintSwap = new FieldSwap();
	
	/**
	 * Swaps whose element animations may still be running; SwapQuant removes each one after both
	 * its elements stop.
	 */
	ArrayList<FieldSwap> m_Swaps = new ArrayList<FieldSwap>();
	
	/**
	 * Chains collected by FindChain with _to_chain set; they stay here until BurnChains burns and
	 * clears them.
	 */
	ArrayList<ArrayList<FieldElement>> m_Chains = new ArrayList<ArrayList<FieldElement>>();

	int m_SwapTimeLength = 200;
	
	// Id of the element kind currently being matched in a chain or stencil
	public static int __id;
	
	BMach3Field(Mach3FieldListener _pListener) {
		super(_pListener);
		
		for(int i = 0; i < SL_COUNT; ++i)
			m_Selection[i] = null;
	}
	
	/**
	 * Returns null when no hint pair is set; otherwise the screen position of the first hint cell.
	 */
	public Vector2f getFirstHintGroupElementPosition() {
		Vector2f position = null;
		if (null != m_HintSwap && null !=  m_HintSwap.pCell_0) {
			Point point = m_HintSwap.pCell_0.getPosition();
			position = new Vector2f(point.x, point.y);	
		}
		return position;
	}

	
	@Override
	public void Draw() {
		DrawCells();
		DrawElements();
		DrawSelection();
		DrawHint();
	}
	
	
	
	void DrawSelection() {
		if(m_Selection[SL_FIRST] != null) {
			GenaNode pNode = m_Selection[SL_FIRST].getSelectionMesh(2);
			Point pos =  m_Selection[SL_FIRST].getPosition();
			// Draws the node at the cell's screen position relative to the CurrentData offsets,
			// with the y axis flipped.
			pNode.setTranslation(pos.x-CurrentData.genaXOffset, CurrentData.genaYOffset-pos.y);
			pNode.setRenderingEnable(true);
		}
	}
	
	void DrawHint() {
		// The hint shows only while the field is stable, the hint timer runs and both hint cells
		// are set.
		if(m_States.get(ST_STABLE)) {
			if(m_HintTimer.is_run() && (m_HintSwap.pCell_0 != null && m_HintSwap.pCell_1 != null)) {
				Point pos =  m_HintSwap.pCell_0.getPosition();
				GenaNode pNode = m_HintSwap.pCell_0.getSelectionMesh(4);
				pNode.setTranslation(pos.x-CurrentData.genaXOffset, CurrentData.genaYOffset-pos.y);
				pNode.setRenderingEnable(true);
				
				pos =  m_HintSwap.pCell_1.getPosition();
				pNode = m_HintSwap.pCell_1.getSelectionMesh(4);
				pNode.setTranslation(pos.x-CurrentData.genaXOffset, CurrentData.genaYOffset-pos.y);
				pNode.setRenderingEnable(true);
			}
		}
	}
	
	public void Update() {
		super.Update();
	}
	
	public void UpdateF(float _frac ) {
		super.UpdateF(_frac );
	}
	
	/**
	 * Finished swaps are resolved before the base update. When the field is not yet marked stable
	 * but nothing moves, the whole field is scanned so that matches formed by falling elements
	 * also burn.
	 */
	public void Quant(float _time) {
		SwapQuant();
		
		super.Quant(_time);
		
		if(!m_States.get(ST_STABLE)) {
			if(CheckStable()) {
				if(FindChains()) {
					BurnChains();
				}
			}
		}
	}
	
	public boolean CheckStable() {
		// Pending swaps keep the field unstable even if the base class sees nothing moving.
		return m_Swaps.isEmpty() && super.CheckStable();
	}
	
	boolean CheckMoveAbility() {
		return CheckStencils();
	}
	
	public boolean ClearSelection() {
		DeselectCell(SL_FIRST);
		DeselectCell(SL_SECOND);
		return true;
	}
	
	/**
	 * A swap is finished when neither of its elements IsRun; it then clears their busy flags and
	 * resolves the swap. Returns true whenever swaps were pending on entry, whether or not any
	 * finished.
	 */
	boolean SwapQuant() {
		boolean bRes = false;
		
		if(!m_Swaps.isEmpty()) {
			FieldSwap pSwap = null;
			for(int i = 0; i < m_Swaps.size(); ++i) {
				pSwap = m_Swaps.get(i);
				
				if(pSwap.pCell_0.GetElementPtr().IsRun() || pSwap.pCell_1.GetElementPtr().IsRun())
					continue;
				
				pSwap.pCell_0.GetElementPtr().SetBusy(false);
				pSwap.pCell_1.GetElementPtr().SetBusy(false);
				
				OnSwapStoped(pSwap.pCell_0, pSwap.pCell_1, pSwap.bArrow);
				
				m_Swaps.remove(pSwap);
			}
			
			bRes = true;
		}
		
		return bRes;
	}
	
	@Override
	public void MouseDown(int _x, int _y, int _BtnNum, int _ClickCount) {
		// Clicks are ignored while ST_LOCK is set, and only button 0 selects.
		super.MouseDown(_x, _y, _BtnNum, _ClickCount);
		
		if(m_States.get(ST_LOCK))
			return;
		
		if(_BtnNum == 0) {
			
			Point pos = m_ptrGrid.world2grid(_x, _y);
		
			OnClick(pos);
		}
	}
	
	@Override
	public void MouseDrag(int _x, int _y) {
		super.MouseDrag(_x, _y);
		if(m_States.get(ST_LOCK))
			return;
		
		// A drag acts only after a click has filled the first selection slot.
		if(m_Selection[SL_FIRST] != null) {
			Point pos = m_ptrGrid.world2grid(_x, _y);
			
			if(OnDrag(pos)) {
			}
		}
	}
	
	@Override
	public void MouseUp(int _x, int _y, int _BtnNum, int _ClickCount) {
		super.MouseUp(_x, _y, _BtnNum, _ClickCount);
		if(m_States.get(ST_LOCK))
			return;
		
		// Both slots are set only after OnDrag has started a swap. Both selected cells are locked,
		// so a queued swap that finishes before release is dropped by OnSwapStoped's lock check.
		// Here the cells are unlocked and the swap is resolved directly. If an element is still
		// busy, resolution is left to SwapQuant, which now sees unlocked cells.
		if(m_Selection[SL_SECOND] != null && m_Selection[SL_FIRST] != null) {
			try {
				FieldCell pCell_0 = m_Selection[SL_FIRST],
						  pCell_1 = m_Selection[SL_SECOND];
				
				FieldElement pElement_0 = pCell_0.GetElementPtr(),
							 pElement_1 = pCell_1.GetElementPtr();
				
				DeselectCell(SL_FIRST);
				DeselectCell(SL_SECOND);
				
				if(pElement_0.IsBusy() || pElement_1.IsBusy())
					return;
				
				OnSwapStoped(pCell_1, pCell_0, true);
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	void OnUnstable() {
		super.OnUnstable();
		
		// Clearing the hint makes DrawHint stop showing a pair that may no longer be valid once
		// elements move.
		m_HintSwap.Unset();
	}
	
	void OnStable() {
		super.OnStable();
	}
	
	/**
	 * The deselected element's cell was locked, which excluded it from chain searches. After
	 * unlocking, a chain through it is burned; otherwise elements are let fall.
	 */
	void OnElementDeselected(FieldElement _pElement) {
		
		if(_pElement != null) {
			Point gpos = _pElement.GetCell().GetGridPosition();
			
			if(FindChain(gpos.x, gpos.y)) {
				BurnChains();
			}
			else {
				FallElements();
			}
		}
		
		super.OnElementDeselected(_pElement);
	}
	
	/**
	 * Returns true when a cell ends up selected, and false when the click is ignored or a swap has
	 * started. Clicking a neighbour of the selected cell swaps the two. Clicking any other cell
	 * moves the selection there. Clicking the selected cell again keeps it selected.
	 */
	boolean OnClick(Point _pos){
		boolean bRes = false;
		
		FieldElement pElement_1 = GetElement(_pos.x, _pos.y);
		
		if(pElement_1 == null || pElement_1.IsBusy() || pElement_1.IsFrozen() || pElement_1.IsBlock())
			return bRes;
		
		try {
			FieldCell pCell_0 = m_Selection[SL_FIRST];
			
			// The first cell is unlocked before the swap, because SwapElements and OnSwapStoped
			// treat locked cells as unavailable.
			if(pCell_0 != null && pCell_0 != pElement_1.GetCell()) {
				FieldElement pElement_0 = pCell_0.GetElementPtr();
				DeselectCell(SL_FIRST);
				
				if(pElement_0 == null) {
					SelectCell(SL_FIRST, pElement_1.GetCell());
					DeselectCell(SL_SECOND);
					OnElementSelected(pElement_1);
					return bRes;
				}
				
				OnElementDeselected(pElement_0);
				
				// Swap elements
				if(m_ptrGrid.is_neighbor(_pos, pCell_0.GetGridPosition())) {
					if(SwapElements(pElement_0.GetCell(), pElement_1.GetCell(), true)) {
						return bRes;
					}
				}
			}
			
			if(	m_Selection[SL_FIRST] == null) {
				SelectCell(SL_FIRST, pElement_1.GetCell());
				DeselectCell(SL_SECOND);
				OnElementSelected(pElement_1);
			}
			
			bRes = true;
		}
		catch(Throwable e) {
			e.printStackTrace();
		}		
		
		return bRes;
	}
	
	boolean OnClick_OLD(Point _pos){
		boolean bRes = false;
		
		FieldElement pElement_1 = GetElement(_pos.x, _pos.y);
		
		if(pElement_1 == null || pElement_1.IsBusy() || pElement_1.IsFrozen() || pElement_1.IsBlock())
			return bRes;
		
		FieldCell pCell_0 = m_Selection[SL_FIRST];
		
		if(pCell_0 != null && pCell_0 != pElement_1.GetCell()) {
			FieldElement pElement_0 = pCell_0.GetElementPtr();
			DeselectCell(SL_FIRST);
			OnElementDeselected(pElement_0);
			
			// Swap elements
			if(m_ptrGrid.is_neighbor(_pos, pCell_0.GetGridPosition())) {
				if(SwapElements(pElement_0.GetCell(), pElement_1.GetCell(), true)) {
					return bRes;
				}
			}
		}
		
		if(	m_Selection[SL_FIRST] == null) {
			SelectCell(SL_FIRST, pElement_1.GetCell());
			DeselectCell(SL_SECOND);
			OnElementSelected(pElement_1);
		}
		
		bRes = true;
		return bRes;
	}
	
	/**
	 * Dragging onto an available neighbour starts a swap and puts that cell in the second slot.
	 * Dragging back onto the first cell while the second slot is set reverts the swap, with
	 * _bArrow false so it is not reverted again.
	 */
	boolean OnDrag(Point _pos){
		boolean bRes = false;
		
		FieldElement pElement_1 = GetElement(_pos.x, _pos.y);
		
		if(pElement_1 == null || pElement_1.IsBusy() || pElement_1.IsFrozen() || pElement_1.IsBlock())
			return bRes;
		
		FieldCell pCell_1s = pElement_1.GetCell(),
				  pCell_0 = m_Selection[SL_FIRST];
			
		// Start swap
		if(	m_Selection[SL_SECOND] == null && 
			pCell_1s != pCell_0) {
			if(m_ptrGrid.is_neighbor(_pos, pCell_0.GetGridPosition())) {
				if(SwapElements(pCell_1s, pCell_0, true)) {
					
					SelectCell(SL_SECOND, pCell_1s);
					bRes = true;
				}
			}
		} else
		// Return elements back
		if(	m_Selection[SL_SECOND] != null && 
			pCell_1s == pCell_0) {
			if(SwapElements(m_Selection[SL_SECOND], pCell_0, false)) {
				
				DeselectCell(SL_SECOND);
				bRes = true;
			}
		}
		
		return bRes;
	}
	
	/**
	 * _bArrow marks a player move: with no chain at either cell, the elements are swapped back.
	 * That reverse swap passes false, so it never bounces back again. If either cell is locked,
	 * the swap is ignored.
	 */
	void OnSwapStoped(FieldCell _pCell_0, FieldCell _pCell_1, boolean _bArrow) {
		boolean b0, b1;
		
		if(_pCell_0.isLock() || _pCell_1.isLock()) return;
		
		if(_bArrow) {
			// Try to find chain
			Point gpos = _pCell_0.GetGridPosition();
			b0 = FindChain(gpos.x, gpos.y);
			
			// Try to find chain
			gpos = _pCell_1.GetGridPosition();
			b1 = FindChain(gpos.x, gpos.y);
			
			if(b0 || b1) {
				BurnChains();
				
				// Fall unstable elements
				FallOutUniqueElement(_pCell_0.GetElementPtr());
				FallOutUniqueElement(_pCell_1.GetElementPtr());
			}
			else {
				// Swap elements back
				SwapElements(_pCell_0, _pCell_1, false);
			}
		}
		else {
			// Try to find chain
			Point gpos = _pCell_0.GetGridPosition();
			b0 = FindChain(gpos.x, gpos.y);
			
			// Try to find chain
			gpos = _pCell_1.GetGridPosition();
			b1 = FindChain(gpos.x, gpos.y);
			
			if(b0 || b1) {
				BurnChains();
				
				// Fall unstable elements
				FallOutUniqueElement(_pCell_0.GetElementPtr());
				FallOutUniqueElement(_pCell_1.GetElementPtr());
			}
		}
		
	}
	
	@Override
	public void OnStartElement(FieldElement _pElement) {
		
		// Mode 4: element is being swapped
		if(_pElement.GetMode() == 4) {
			_pElement.SetBusy(true);
		}
		
		super.OnStartElement(_pElement);
	}
	
	@Override
	public void OnStopElement(FieldElement _pElement) {
		super.OnStopElement(_pElement);
	}
	
	/**
	 * Requires both cells to hold non-busy elements. The cell and element links are exchanged at
	 * once, so chain searches see the new layout while the elements animate. The queued FieldSwap
	 * is later resolved by SwapQuant. Returns false when nothing was swapped.
	 */
	boolean SwapElements(FieldCell _pCell_0, FieldCell _pCell_1, boolean _bArrow) {
		
		boolean bRes = false;
		
		if(_pCell_0 == null)
			return bRes;
		
		try {
			if(_pCell_0.GetElementPtr() == null || _pCell_0.GetElementPtr().IsBusy() ||
			   _pCell_1 == null || _pCell_1.GetElementPtr() == null || _pCell_1.GetElementPtr().IsBusy())
				return bRes;
			
			FieldElement pElement_0 = _pCell_0.GetElement();
			FieldElement pElement_1 = _pCell_1.GetElement();
			pElement_0.SwapMoveTo(_pCell_1.getPosition().x, _pCell_1.getPosition().y);
			pElement_1.SwapMoveTo(_pCell_0.getPosition().x, _pCell_0.getPosition().y);
			
			_pCell_0.SetElement(pElement_1);
			_pCell_1.SetElement(pElement_0);
			
			pElement_0.SetCell(_pCell_1);
			pElement_1.SetCell(_pCell_0);

			m_Swaps.add(new FieldSwap(_pCell_0, _pCell_1, _bArrow));
			
			bRes = true;
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return bRes;
	}
	
	/**
	 * Every cell is checked even after a hit, so that all chains are collected for one BurnChains
	 * call.
	 */
	boolean FindChains() {
		boolean bRes = false;
		for(int y = 0; y < m_Cells.height(); ++y) {
			for(int x = 0; x < m_Cells.width(); ++x) {
				if(FindChain(x, y))
					bRes = true;
			}
		}
		
		return bRes;
	}
	
	/**
	 * Counting from the start cell in one direction and its opposite, each direction is tried with
	 * neighbour indices 0 to n/2-1. For example, with n = 4 it tries 0 and 1, and each walk also
	 * covers 2 and 3. A chain counts at 3 or more, and a second pass records it. A multi element
	 * also tries the rest of the directions, because i carries on from n/2.
	 */
	boolean FindChain(int _posx, int _posy) {
		
		boolean bRes = false;
		int chain, i, arrows_count = m_ptrGrid.get_neighbor_count() >> 1;
		
		for(i = 0; i < arrows_count; ++i) {
			
			chain = FindChain(_posx, _posy, i, false);
			
			if(chain >= 3) {
				FindChain(_posx, _posy, i, true);
				bRes = true;
			}
		}
		
		FieldElement pElement  = GetElement(_posx, _posy);
		if(	pElement != null &&
			pElement.IsMulti()) {
			
			arrows_count = m_ptrGrid.get_neighbor_count();
			
			for(; i < arrows_count; ++i) {
				
				chain = FindChain(_posx, _posy, i, false);
				
				if(chain >= 3) {
					FindChain(_posx, _posy, i, true);
					bRes = true;
				}
			}
		}
		
		return bRes;
	}
	
	/**
	 * With _to_chain false, the walk only counts; with true, it also stores the elements in a new
	 * list in m_Chains. The start cell is counted in the forward walk only; the backward walk
	 * starts at its neighbour. The opposite direction is (arrow + n/2) % n, for example (1 + 2) %
	 * 4 = 3.
	 */
	int FindChain(int _posx, int _posy, int _arrow, boolean _to_chain) {
		
		ArrayList<FieldElement> pChain = null;
		
		if(_to_chain) {
			pChain = new ArrayList<FieldElement>();
			m_Chains.add(pChain);
		}
		
		int chain_length = 0;
		Point poss = new Point(_posx, _posy);
		// The element kind is reset so that the first non-multi element of this walk fixes it.
		__id = -1;
		
		FieldElement pElement = GetElement(poss.x, poss.y);
		while(AddChainElement(pChain, pElement)) {
			m_ptrGrid.move(poss, _arrow, 1);
			pElement = GetElement(poss.x, poss.y);
			
			++chain_length;
		}
		
		if(chain_length == 0) return chain_length;
		
		// Walk the opposite direction
		int neighboursCount = m_ptrGrid.get_neighbor_count(),
			vert = (_arrow + (neighboursCount >> 1)) % neighboursCount;

		Point neighbor = m_ptrGrid.get_neighbor(_posx, _posy, vert);
		poss.x = neighbor.x;
		poss.y = neighbor.y;
	
		pElement = GetElement(poss.x, poss.y);
		while(AddChainElement(pChain, pElement)) {
			m_ptrGrid.move(poss, vert, 1);
			pElement = GetElement(poss.x, poss.y);
			
			++chain_length;
		}
		
		return chain_length;
	}
	
	/**
	 * The marker keeps an element that lies in two crossing chains from being stored, and burned,
	 * twice. It still counts toward each chain's length. Multi elements match any kind and don't
	 * fix __id.
	 */
	boolean AddChainElement(ArrayList<FieldElement> _pChain, FieldElement _pElement) {
		boolean bRes = false;
		
		if(	_pElement == null ||
			_pElement.IsBusy() ||
			_pElement.IsLock() ||
			_pElement.GetCell().isLock() ||
			_pElement.IsBlock() ||
			_pElement.IsUnique())
			return bRes;
		
		if(__id < 0 && !_pElement.IsMulti())
			__id = _pElement.GetId();
		
		if(_pElement.GetId() == __id || _pElement.IsMulti()) {
			if(!_pElement.IsMarker() && _pChain != null) {
				_pChain.add(_pElement);
				_pElement.SetMarker(true);
			}
			bRes = true;
		}
			
		return bRes;
	}
	
	boolean BurnChains() {
		boolean bRes = false;
		
		if(!m_Chains.isEmpty()) {
			// Only the first element of a chain that BurnElement accepts becomes the emitter
			// carrying the coin value, after which coin is zeroed. Markers are cleared for every
			// element so later searches can store them again.
			for (ArrayList<FieldElement> pChain : m_Chains) {
				
				int coin = GetCoin(pChain.size());
				
				for (FieldElement pElement : pChain) {
					pElement.SetMarker(false);
					
					if(BurnElement(pElement)) {
						if(coin != 0) {
							pElement.SetEmitter(true);
							pElement.SetData(coin);
							coin = 0;
						}
					}
				}
				
				OnGroupFlared(pChain.size());
			}
			m_Chains.clear();
			bRes = true;
		}
		
		return bRes;
	}
	
	/**
	 * Returns true at the first element whose position matches a move pattern. The base
	 * CheckStencils(int, int) always returns false, so this finds a move only where a subclass
	 * overrides it.
	 */
	boolean CheckStencils() {
		boolean bRes = false;

		if(!m_Elements.isEmpty()) {
			Point pos;
			for (FieldElement pElem : m_Elements) {
				pos = pElem.GetCell().GetGridPosition();
				if(CheckStencils(pos.x, pos.y)) {
					bRes = true;
					break;
				}
			}
		}		
		
		return bRes;
	}
	
	/**
	 * Refuses a null or free cell, and the cell already in that slot. The lock excludes the cell
	 * from chains and from swap resolution until DeselectCell.
	 */
	boolean SelectCell(int _index, FieldCell _pCell) {
		boolean bRes = false;
		
		if(m_Selection[_index] == _pCell)
			return bRes;
		
		if(_pCell == null || _pCell.isFree())
			return bRes;
		
		_pCell.setLock(true);
		m_Selection[_index] = _pCell;
		
		bRes = true;
		
		return bRes;
	}
	
	boolean DeselectCell(int _index) {
		boolean bRes = false;
		FieldCell cell = m_Selection[_index];
		if(cell != null) {
			cell.setLock(false);
			m_Selection[_index] = null;
			
			bRes = true;
		}
		
		return bRes;
	}
	
	boolean CheckStencils(int _posx, int _posy) {
		return false;
	}
	
	/**
	 * Shares __id with the chain search; the caller must reset it to -1 before the first bit of a
	 * pattern. Multi elements fill a set bit without fixing the element kind.
	 */
	boolean CheckStencilElement(FieldElement _pElement, stencil _stencil, int _bit) {
		boolean bRes = true;
		
		// If stencil flag is NOT set
		if((_stencil.data & (1 << _bit)) == 0) {
			// and it's a swap element
			if(_bit == _stencil.to) {
				// and element is not exists
				if(_pElement == null ||
				   _pElement.IsBlock() ||
				   _pElement.IsFrozen()) {
					// return false
					bRes = false;
				}
			}
		}
		else {
			// If element is not exists
			if(	_pElement == null ||
				_pElement.IsBlock()) {
				// return false
				bRes = false;
			}
			else {
				// The element to be moved must not be frozen
				if(	_bit == _stencil.from && 
					_pElement.IsFrozen()) {
					bRes = false;
				}
				else 
				if(!_pElement.IsMulti()) {
					if(__id < 0)
						__id = _pElement.GetId();
					else if(__id != _pElement.GetId()) {
						bRes = false;
					}
				}
			}
		}
		
		return bRes;
	}
	
	
	/**
	 * Chain length sets the coin value: 3 or less gives 0 and no emitter, 4 gives 23, 5 gives 24,
	 * and longer chains give 25.
	 */
	int GetCoin(int _length) {
		
		if(_length <= 3) {
			return 0;
		}
		
		if(_length <= 4) {
			return 23;
		}
		
		if(_length <= 5) {
			return 24;
		}
		
		return 25;
	}
}
