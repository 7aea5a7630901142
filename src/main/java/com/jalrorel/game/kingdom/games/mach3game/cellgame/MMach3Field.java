/*
 * Adds drag-to-chain selection and hint search on top of Mach3Field. Mouse handlers turn screen
 * points into grid cells and pass them to OnClick and OnDrag, which grow or trim m_Selection
 * through SelectElement. On release, a chain of three or more is burned and reported through
 * OnGroupFlared. CheckContinuity flood-fills from each element with FindHintGroup to find any
 * matching group of three or more, and leaves it in m_HintGroup for DrawHint. Selection and hint
 * state is kept both in these lists and as flags on each element, so each change updates both.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;
import com.jalrorel.game.kingdom.m3g.GenaNode;

import java.util.ArrayList;

public class MMach3Field extends Mach3Field {
	
	/**
	 * Chain in the order it was picked; each link is a grid neighbour of the one before, and the
	 * last entry is the chain's open end.
	 */
	protected ArrayList<FieldElement>	m_Selection = new ArrayList<FieldElement>();
	/**
	 * Group found by the last successful CheckContinuity and drawn by DrawHint; its members keep
	 * the hint flag until ClearHintGroup.
	 */
	protected ArrayList<FieldElement>	m_HintGroup = new ArrayList<FieldElement>();

	/**
	 * First non-multi element of the chain, whose id later non-multi picks must match; null while
	 * the chain is empty, holds only multi elements, or after OnDrag trimmed it away.
	 */
	protected FieldElement				m_pSelectElement;
	
	/**
	 * Indices into m_States: STRETCHING means a press started a chain that drags may extend,
	 * STRETCHED means a drag changed it, so release should burn it.
	 */
	public int ST_SELECTION_STRETCHED = 8;
	public int ST_SELECTION_STRETCHING = 9;
	
	
	@Override
	public Vector2f getFirstHintGroupElementPosition()
	{
		// Null when no hint group is currently found.
		if (m_HintGroup.isEmpty()) {
			return null;
		}
		FieldElement first = m_HintGroup.get(0);
		return first.GetPosition();
	}

	@Override
	public Vector2f getThirdSelectedElementPosition()
	{
		// Requires at least three selected elements; a shorter chain throws
		// IndexOutOfBoundsException.
		FieldElement third = m_Selection.get(2);
		return third.GetPosition();
	}
	
	@Override
	public Vector2f getYellowCellPosition() {
		// Returns the position of the first cell with a positive id in scan order, finishing each
		// outer index before moving on; if none is found, the vector is returned as constructed.
		Vector2f pos = new Vector2f(); 
        for (int __i = 0; __i < m_Cells.width(); ++__i) {
	        for (int __j = 0; __j < m_Cells.height(); ++__j) {
	            FieldCell __cell = m_Cells.get(__j,__i);
	            int __id = __cell.getId();
	            if (__id > 0) {
					Point cellPos = __cell.getPosition();
					pos.x = cellPos.x;
					pos.y = cellPos.y;
					return pos;
				}
	        }
        }
        
		return pos;
	}
	
	@Override
	public int getM_SelectionSize() { return m_Selection.size(); }	
	
	MMach3Field(Mach3FieldListener _pListener)
	{
		super(_pListener);
	}
	
	public void
	OnCreateField()
	{
		// Selection is reset after the base builds the field, so no stale chain survives a
		// rebuild.
		super.OnCreateField();
		m_Selection.clear();
	}
	
	public void 
	OnDestroyField()
	{
		super.OnDestroyField();
		m_Selection.clear();
	}
  	
	public void
	Draw()
	{
		DrawCells();
		DrawElements();
		DrawHint();
		DrawSelection();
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
	    
	public boolean
	CheckMoveAbility() 
	{
		// A move exists only while some group of three or more matching elements is present.
		return CheckContinuity();
	}
	
	public boolean 
	ClearSelection()
	{
		boolean result = false;
		// Each element is unflagged and reported through OnElementDeselected, which here also
		// triggers FallElements; returns true only if something was cleared.
		if(!m_Selection.isEmpty()) {
			
			for (FieldElement __it : m_Selection) {
				__it.SetSelect(false);
				__it.SetLock(false);
				OnElementDeselected(__it);
			}
			
			m_Selection.clear();
			result = true;
		}
		return result;
	}

	public void
	MouseDown(int _x,int _y,int _BtnNum,int _ClickCount) 
	{
		super.MouseDown(_x, _y, _BtnNum, _ClickCount);
		// All selection input is ignored while the field is locked; a press clears both stretch
		// flags, and only button 0 can start a chain.
		if(!m_States.get(ST_LOCK)) {
			m_States.unset(ST_SELECTION_STRETCHED);
			m_States.unset(ST_SELECTION_STRETCHING);			
			
			if(_BtnNum == 0) {
				Point __pos = m_ptrGrid.world2grid(_x, _y);				
				if(OnClick(__pos)) {
					m_States.set(ST_SELECTION_STRETCHING);
				}
			}
		}
	}

	public void
	MouseDrag(int _x,int _y) 
	{
		super.MouseDrag(_x, _y);
		if(!m_States.get(ST_LOCK)) {			
			// Drags only matter after a press that OnClick accepted.
			if(m_States.get(ST_SELECTION_STRETCHING)) {
				Point __pos = m_ptrGrid.world2grid(_x, _y);
				if(OnDrag(__pos)) {
					m_States.set(ST_SELECTION_STRETCHED);
				}
			}
		}
	}

	public void
	MouseUp(int _x,int _y,int _BtnNum,int _ClickCount) 
	{
		super.MouseUp(_x, _y, _BtnNum, _ClickCount);
		if(!m_States.get(ST_LOCK)) {			
			m_States.unset(ST_SELECTION_STRETCHING);
			// Burns only if a drag changed the chain; a plain press and release leaves it in place
			// for tap-by-tap selection.
			if(m_States.get(ST_SELECTION_STRETCHED)) {
				m_States.unset(ST_SELECTION_STRETCHED);
				FlareSelection();
			}
		}
	}	
	
    public void 
    OnStable()
    {
    	super.OnStable();
    }
    
    public void
    OnUnstable()
    {
    	super.OnUnstable();
    	// The board is changing, so the old hint group may no longer hold.
    	ClearHintGroup();
    }

    public void
    OnElementDeselected(FieldElement _pElement)
    {
    	if(_pElement != null) {
    		// Releasing an element lets elements fall before the base handles the event.
    		FallElements();	
    	}
    	super.OnElementDeselected(_pElement);
    }
	
	public void 
	OnFlareStarted(FieldElement _pElement)
	{
		super.OnFlareStarted(_pElement);
	}
	
	public boolean
	OnClick(Point _pos)
	{		
		// Returns true when the press should start stretching; empty, busy, blocking or unique
		// cells refuse.
		FieldElement _pElement = GetElement(_pos.x,_pos.y);
		if(_pElement == null) {
			return false;
		}		
		if(_pElement.IsBusy()) {
			return false;
		}
		
		if(_pElement.IsBlock() || _pElement.IsUnique()) {
			return false;	
		}
		
		if(!_pElement.IsSelect()) {
			
			// A pick that is not adjacent or whose id conflicts starts a new chain holding only
			// this element.
			if(!SelectElement(_pElement)) {
				
				ClearSelection();
				SelectElement(_pElement);
			}
		} else {
			
			// Tapping the chain's end burns it, and a successful burn returns false so no stretch
			// begins; tapping an earlier link keeps the chain and returns true.
			if(_pos.equals(m_Selection.get(m_Selection.size() - 1).GetCell().GetGridPosition()) && FlareSelection()) {
				return false;
			}
		}
		return true;
	}
	
	public boolean
	OnDrag(Point _pos)
	{
		// Returns true when the chain changed: extended by a new neighbour, or trimmed when the
		// pointer moves back onto an earlier link.
		FieldElement dragElement = GetElement(_pos.x, _pos.y);
		if (dragElement == null) return false;
        if (dragElement.IsBusy()) {
            return false;
        }

        if (dragElement.IsBlock() || dragElement.IsUnique()) {
            return false;
        }

        if (!dragElement.IsSelect()) {
            if (SelectElement(dragElement)) {
                return true;
            }
        } else {
            if (!m_Selection.get(m_Selection.size() - 1).GetCell().GetGridPosition().equals(_pos)) {
                int numOfElement = -1;
                // Searches every link but the last; numOfElement is the first index to drop. For
                // A,B,C,D dragged back onto B (index 1), numOfElement is 2, so C and D are removed
                // and B becomes the open end.
                for (int i = 0; i < m_Selection.size() - 1; ++i) {
                    if (m_Selection.get(i).GetCell().GetGridPosition().equals(_pos)) {
                        numOfElement = i + 1;
                        break;
                    }
                }

                if (numOfElement < 0) {
                    return false;
                } else {
                    ArrayList<FieldElement> toRemove = new ArrayList<FieldElement>();
                    for (int i = numOfElement; i < m_Selection.size(); ++i) {
                        FieldElement __it = m_Selection.get(i);
	                
                        __it.SetSelect(false);
	                    __it.SetLock(false);
	                    // If the id-defining element is trimmed, the next non-multi pick in
	                    // SelectElement sets a new one.
	                    if(m_pSelectElement != null && m_pSelectElement.equals(__it)) {
	                    	m_pSelectElement = null;
	                    }
                   
	                	OnElementDeselected(__it);
	                	toRemove.add(__it);
                    }
                    m_Selection.removeAll(toRemove);
                    return true;
                }

            }
        }
		return false;
	}
    
	public void
	DrawSelection() 
	{
		if(!m_Selection.isEmpty()) {
			int i = 0;
			int x = 0,y = 0;
			for(i=0; i < m_Selection.size(); i++) {	    				
				
				FieldElement __pElement = m_Selection.get(i);				
				if(__pElement.IsSelect()) {
					
					int _posx = (int) __pElement.GetPosition().x;
					int _posy = (int) __pElement.GetPosition().y;
					
					FieldCell cell = __pElement.GetCell();
					if(cell != null) {
						// Uses selection mesh variant 2 once the chain is long enough to burn
						// (three or more) and variant 0 before that; y is flipped between field
						// and node coordinates through the offsets.
						GenaNode _pImage = cell.getSelectionMesh((m_Selection.size() > 2) ? 2 : 0);
						_pImage.setTranslation(_posx - CurrentData.genaXOffset, CurrentData.genaYOffset - _posy);
						_pImage.setRenderingEnable(true);

						GenaNode _pArrowImage = cell.getArrowMesh();
						// The first link has no predecessor and gets no arrow; the angle is atan2
						// of the halved x and y steps from the previous element, turned about the
						// z axis.
						if(_pArrowImage != null && i != 0) {
							FieldElement prev = m_Selection.get(i - 1);
							x = (int)prev.GetPosition().x;
							y = (int)prev.GetPosition().y;
							_pArrowImage.setTranslation(_posx - CurrentData.genaXOffset, CurrentData.genaYOffset - _posy);
							_pArrowImage.setOrientation((float)Math.toDegrees(Math.atan2((_posx - x) / 2,(_posy - y) / 2)), 0f, 0f, 1f);
							_pArrowImage.setRenderingEnable(true);
						}
					}
				}								
			}
		}
	}
	
	public void
	DrawHint() 
	{
		// Hints are shown only while the board is stable and the hint timer runs.
		if(!m_States.get(ST_STABLE)) {
			return;
		}
		if(!m_HintTimer.is_run()) {
			return;
		}				
		if(!m_HintGroup.isEmpty()) {
			for (FieldElement _it : m_HintGroup) {
				
				FieldCell cell = _it.GetCell();
				if(cell != null) {
					Point __pos = cell.getPosition();					
					
					// Hints use selection mesh variant 4, placed at the cell's position rather
					// than the element's.
					GenaNode __pImage = cell.getSelectionMesh(4);
					__pImage.setTranslation(__pos.x - CurrentData.genaXOffset, CurrentData.genaYOffset - __pos.y);
					__pImage.setRenderingEnable(true);					
				}				
			}
		}
	}
	
	public boolean 
	SelectElement(FieldElement _pElement)
	{
		boolean result = false;

		// The first pick is always accepted and resets the id lock. Later picks must be grid
		// neighbours of the last link, and non-multi picks must share m_pSelectElement's id, while
		// multi picks skip that check. Example: with a chain of red then multi, a blue neighbour
		// is refused and a red one is added.
		if(m_Selection.isEmpty()) {
			m_pSelectElement = null;
		} else {
			FieldElement last = m_Selection.get(m_Selection.size() - 1);
			if(m_ptrGrid.is_neighbor( last.GetCell().GetGridPosition(), 
										_pElement.GetCell().GetGridPosition())) {
				if(!_pElement.IsMulti() && m_pSelectElement != null) {
					if(m_pSelectElement.GetId() != _pElement.GetId()) {
						return result;
					}
				}
			} else {
				return result;
			}
		}	

		if(m_pSelectElement == null && !_pElement.IsMulti()) {
			m_pSelectElement = _pElement;
		}		
		Add2Selection(_pElement);
		return true;
	}
	
	public boolean 
	Add2Selection(FieldElement _pElement)
	{
		// Returns false for null or already-selected elements, so an element appears at most once
		// in the chain.
		boolean result = false;	

		if(_pElement != null) {
			if(!_pElement.IsSelect()) {
				_pElement.SetSelect(true);
				_pElement.SetLock(true);
				m_Selection.add(_pElement);					
				OnElementSelected(_pElement);
				result = true;				
			}
		}		
		
		return result;
	}
	
	public boolean 
	RemoveFromSelection(FieldElement _pElement)
	{
		// Unlike ClearSelection, this does not call OnElementDeselected.
		boolean result = false;
		if(_pElement != null) {
			
			if(_pElement.IsSelect()) {
				_pElement.SetSelect(false);
				_pElement.SetLock(false);
				m_Selection.remove(_pElement);
				result = true;				
			}
		}
		return result;
	}
	
	public boolean 
	FlareSelection()
	{
		// Requires a non-empty selection.
		FieldElement _pElement = m_Selection.get(m_Selection.size() - 1);
		
		return (_pElement.GetId() == 3) ? BurnSelection_B() : BurnSelection_B();
	}
	
	public boolean 
	BurnSelection_A()
	{
		boolean result = false;
		// Chains shorter than three stay selected and false is returned.
		if(m_Selection.size() >= 3) {
			
			for (FieldElement _it : m_Selection) {
				
				_it.SetSelect(false);
				_it.SetLock(false);
				FlareElement(_it);
			}
				
			OnGroupFlared(m_Selection.size());			
			m_Selection.clear();
			result = true;					
		}	
		return result;
	}
		
	public boolean 
	BurnSelection_B()
	{
		boolean result = false;		
		if(m_Selection.size() >= 3) {
			// The bonus from GetCoin goes to the first element whose BurnElement succeeds, marking
			// it as an emitter with that value. For a chain of 7, GetCoin gives 23, which lands on
			// the first burned link; later links get nothing.
			int _coin = GetCoin(m_Selection.size());
			
			for(int i=0; i < m_Selection.size(); i++) {					
				
				FieldElement _it = m_Selection.get(i);				
				_it.SetSelect(false);
				_it.SetLock(false);
				if(BurnElement(_it)) {					
					if(_coin != 0) {
						_it.SetEmitter(true);
						_it.SetData(_coin);
						_coin = 0;						
					}
				}				
			}
								
			OnGroupFlared(m_Selection.size());			
			m_Selection.clear();
			result = true;
								
		}		
		return result;
	}
	
	public boolean 
	CheckContinuity()
	{
		boolean result = false;
		// Tries each element as a start. ClearHintGroup after each failure resets hint flags so
		// later searches can revisit those elements; on success the group stays in m_HintGroup.
		if(!m_Elements.isEmpty()) {
			
			ClearHintGroup();
			for (FieldElement _it : m_Elements) {
				
				Point gridPosition = _it.GetCell().GetGridPosition();
				if(FindHintGroup(m_HintGroup, gridPosition.x,gridPosition.y) >= 3) {
					return true;
				} else {
					ClearHintGroup();
				}
			}
		}
		return result;	
	}
	
	public int 
	FindHintGroup(ArrayList<FieldElement> _group, int _posx, int _posy, int _id)
	{
		int _count = 0;		
		int pointx = 0;
		int pointy = 0;
		
		FieldElement _pElement = GetElement(_posx,_posy);
		if(_pElement != null) {
			
			// Elements already flagged as hints are skipped, which keeps the recursion from
			// counting any element twice; blocking and unique elements never join.
			if(_pElement.IsHint() || _pElement.IsBlock() || _pElement.IsUnique()) {
			}
			else {				
				// The start element fixes the id; a multi element cannot start a group and yields
				// 0.
				if(_id < 0) {
					if(_pElement.IsMulti()) {
	    				return _count;	    					    					
					}	
					_id = _pElement.GetId();
				}
				
				// Multi elements join any group. Each joined element adds 1 plus the counts from
				// its neighbours, so the result is the group size.
				if(_pElement.IsMulti() || _id < 0 || (_pElement.GetId() == _id)) {
			
					_pElement.SetHint(true);
					_group.add(_pElement);				
					_count += 1;
					
					Point[] _neighbours = m_ptrGrid.get_neighbors(_posx, _posy);
					for(int i = 0; i < m_ptrGrid.get_neighbor_count(); i++) {
						pointx = _posx + _neighbours[i].x;
						pointy = _posy + _neighbours[i].y;
						_count +=  FindHintGroup(_group,pointx,pointy,_id);
					}			
				}
			}
		}
		return _count;
	}
	
	public int 
	FindHintGroup(ArrayList<FieldElement> _group, int _posx, int _posy)
	{
		return FindHintGroup(_group, _posx, _posy, -1);
	}
	
	public void 
	ClearHintGroup()
	{
		if(!m_HintGroup.isEmpty()) {
			for (FieldElement element : m_HintGroup) {
				element.SetHint(false);				
			}			
			m_HintGroup.clear();
		}	
	}
	
	public int 
	GetCoin(int _length)
	{
		// Maps chain length to a bonus: up to 5 gives 0, 6 to 8 gives 23, 9 or 10 gives 24, and 11
		// or more gives 25.
		return (_length <= 5) ? 0 : (_length <= 8) ? 23 : (_length <= 10) ? 24 : 25;
	}
}
