/*
 * Runs the board of a match-three game on a quad, rhomb or hex grid. Each frame, UpdateF advances
 * the timers and element animations through Quant, moves loose elements down into free cells, and
 * refills the columns under the emitter points once nothing is moving. The start and stop
 * callbacks, chosen by element mode, keep a counter for each kind of animation. The field counts
 * as settled only when the eight animation counters add up to zero, and the listener is told when
 * the field becomes stable. Spells enter through SpellAction and burn elements via
 * BurnElementForce, while a wave timer spreads rotations outward from sources. writeTo and
 * readFrom store cell ids and elements column by column in the same order.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcess;
import com.jalrorel.game.kingdom.games.mach3game.utils.TimeProcessListener;
import com.jalrorel.game.kingdom.games.mach3game.utils.Timer;
import com.jalrorel.game.kingdom.games.mach3game.utils.Vector2f;
import com.jalrorel.game.kingdom.games.mach3game.utils.bit_flags;
import com.jalrorel.game.kingdom.games.mach3game.utils.grid_base;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;
import com.jalrorel.game.kingdom.util.GenaPointToPoint;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.game.kingdom.util.OurMath;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Field supplies the cells, the element list and the grid lookups used here. on_process_event
 * reacts only to the stop event of m_WaveTimer, so events from any other process are ignored,
 * including those from the hint timer that ShowHint registers this object for.
 */
public class Mach3Field extends Field implements TimeProcessListener {

	/**
	 * Element ids. Emitted elements draw their id from OnMathrandom(m_ColorCount), and
	 * ColorBombAction matches elements by equal id.
	 */
	public static final int ELEMENT_00 = 0;
	public static final int ELEMENT_01 = 1;
	public static final int ELEMENT_02 = 2;
	public static final int ELEMENT_03 = 3;
	public static final int ELEMENT_04 = 4;
	public static final int ELEMENT_05 = 5;
	public static final int ELEMENT_06 = 6;
	public static final int ELEMENT_07 = 7;
	public static final int ELEMENT_08 = 8;
	public static final int ELEMENT_09 = 9;
	public static final int ELEMENT_10 = 10;
	public static final int ELEMENT_11 = 11;
	public static final int ELEMENT_12 = 12;
	public static final int ELEMENT_13 = 13;
	public static final int ELEMENT_14 = 14;
	public static final int ELEMENT_UNIQUE = 15;
	/**
	 * Ids 16 to 22 form the bonus group tested by the checkForBonus methods, and InitElementById
	 * marks each of them as unique.
	 */
	public static final int ELEMENT_HINT = 16;
	public static final int ELEMENT_PICK = 17;
	public static final int ELEMENT_BOMB = 18;
	public static final int ELEMENT_LIGHTNING = 19;
	public static final int ELEMENT_NAPALM = 20;
	public static final int ELEMENT_COLOR_BOMB = 21;
	public static final int ELEMENT_CHAIN_LIGHTNING = 22;
	/**
	 * The three coin ids are marked multi by InitElementById and start an idle animation there.
	 * checkForCoin and getCoinPosition look for them.
	 */
	public static final int ELEMENT_1COIN = 23;
	public static final int ELEMENT_2COIN = 24;
	public static final int ELEMENT_3COIN = 25;
	public static final int ELEMENT_COUNT = 26;

	/**
	 * Chooses which mesh set FillImages loads for the board.
	 */
	public static final int CELL_TYPE_QUAD = 0;
	public static final int CELL_TYPE_RHOMB = 1;
	public static final int CELL_TYPE_HEX = 2;
	
	public static final int GAME_TYPE_MM = 0;
	public static final int GAME_TYPE_BJ = 1;
	
	public static final int SELECTION_BAD = 0;
	public static final int SELECTION_GOOD = 2;
	public static final int SELECTION_ARROW = 3;
	public static final int SELECTION_HINT = 4;
	public static final int SELECTION_COUNT = 5;
	
	/**
	 * Bit indexes into m_States. While ST_STABLE is set the field has settled. While ST_PAUSE is
	 * set, UpdateF returns before Quant.
	 */
	public static final int ST_STABLE = 0;
	public static final int ST_PAUSE = 1;
	public static final int ST_LOCK = 2;
	public static final int ST_LAST = 8;
	
	public static final int MODIFICATION_BLOCK = 1;
	public static final int MODIFICATION_FROZEN = 2;
	public static final int MODIFICATION_COUNT = 3;

	/**
	 * Read only by FillImages in this class.
	 */
	int m_CellType;
	/**
	 * Converts between grid and world coordinates and supplies the neighbour offsets and compass
	 * steps used by falling, emitting, spells and the wave.
	 */
	grid_base m_ptrGrid;
	/**
	 * May be null. Every listener call here is guarded by a null check.
	 */
	Mach3FieldListener mListener;
	bit_flags m_States;
	/**
	 * Upper bound passed to OurMath.random when emitted elements get an id. The constructor sets
	 * it to 3.
	 */
	int m_ColorCount;
	
	public boolean ClearSelection()
	{
		return false;
	}
	
	/**
	 * UpdateF still runs super.UpdateF while this bit is set, but it skips Quant, so this class's
	 * timers, falls and refills stand still.
	 */
	void Pause()
	{
		m_States.set(ST_PAUSE);
	};
	
	public void Continue()
	{
		m_States.unset(ST_PAUSE);
	};
	
	void Lock()
	{
		m_States.set(ST_LOCK);
	}
	
	public void Unlock()
	{
		m_States.unset(ST_LOCK);
	};
		
	public boolean IsStable()
	{
		return m_States.get(ST_STABLE);
	}
	
	public void SetColorCount(int _count)
	{
		m_ColorCount = _count;
	}
	
	TimeProcess GetEmitterTimer()
	{
		return this.m_EmitterTimer;
	}
	
	/**
	 * Starting the timer changes how EmitElements assigns ids: while the timer runs, each emitted
	 * element gets a random id.
	 */
	public void SetEmitterPriod(int _time_interval)
	{
		this.m_EmitterTimer.start(_time_interval);
	}

	/**
	 * Only compared against zero in EmitElements. Any non-zero value enables the emitter-timer
	 * path there.
	 */
	public void SetEmitterProbabilities(int aProbs) 
	{
		m_EmitterProbabilities = aProbs;
	}
	
	/**
	 * Java runs the field initializers before this body, so the TimeProcess fields already exist
	 * when their lengths are set here.
	 */
	Mach3Field(Mach3FieldListener _pListener)
	{
		mListener = _pListener;
		mClip = false;
		m_States = new bit_flags();
		m_ColorCount = 3;
	
		// With a length of 0, the timer test in EmitElements fails, so every emitted element gets
		// a random id until SetEmitterPriod starts the timer.
		m_EmitterTimer.set_time_length(0.0f);
		m_WaveTimer.set_time_length(80.0f);

		// Durations use the same units as the time that Quant feeds to the timers. For example,
		// appear is 1000/2.0f = 500, fall is 1000/5.0f = 200 and jump is 240.
		m_AppearTimeLength = 1000/2.0f;
		m_ThawTimeLength = 1000/2.0f;
		m_FlareTimeLength = 1000/2.0f;
		m_JumpTimeLength = 240.0f;
		m_FallTimeLength = 1000/5.0f;
		m_UnblockTimeLength = 1000/2.0f;

		m_MultiAnimationTime = 1000/2.0f;
		m_HintAnimationTime = 1000/2.0f;
	}
	/**
	 * Zeroing every counter makes CheckStable true for the new field until the first animation
	 * starts.
	 */
	@Override
	void OnCreateField()
	{
		m_AppearCount=0;
		m_UnblockrCount=0;
		m_ThawCount=0;
		m_FlareCount=0;
		m_FallInCount=0;
		m_FallToCount=0;
		m_FallOutCount=0;
		m_JumpCount=0;
		m_FallStopedCount=0;
		mNoMove = false;
	}
	/**
	 * FindUpperEmiters appends to m_Emitters without clearing it, so the list is emptied here
	 * before the next field is built.
	 */
	@Override
	void OnDestroyField()
	{
		m_Emitters.clear();
	}
	/**
	 * Each time the wave timer stops, WaveUpdate advances the ripple by one ring. The timer is
	 * restarted while the front is not empty, which gives one ring per 80 time units.
	 */
	public void on_process_event(int _id, TimeProcess _pProcess) {
		if(_pProcess==m_WaveTimer)
		{
			switch (_id) {
			case TimeProcess.EVENT_STOP: {
				if (WaveUpdate()) {
					m_WaveTimer.start();
				}
				break;
			}
			default:
				break;
			}
		}
	}
	public Point GetCellPos(int _ptx, int _pty) {
		return m_ptrGrid.grid2world(_ptx, _pty);
	}
	public void Draw() {
		DrawCells();
		DrawElements();
	}
	/**
	 * Cells with a negative id are skipped and not drawn. The arrow, selection, block and frozen
	 * overlays are hidden on every frame, and DrawElements later re-enables the block and frozen
	 * overlays that apply.
	 */
	void DrawCells()
	{
		for( int i= 0; i < m_Cells.width(); i++)
		{
			for( int j= 0; j < m_Cells.height(); j++)
			{
				// m_Cells.get takes the height index first here, matching getGridPosition and
				// CalculatePlateCount.
				FieldCell cell = m_Cells.get(j, i);

				int id = cell.getId();
				if (id < 0) {
					continue;
				}
				
				cell.hideArrowMesh();
				cell.hideSelectionMesh();
				cell.hideBlockMesh();
				cell.hideFrozenMesh();
				
				GenaNode mesh = cell.getCellMesh(id);
				mesh.setRenderingEnable(true);
				
				Point pos = cell.getPosition();
				// World y grows downward while the mesh space y grows upward, so y is negated.
				// Both axes are then shifted by the shared offsets, as in the other setTranslation
				// calls.
				mesh.setTranslation(pos.x-CurrentData.genaXOffset, -pos.y+CurrentData.genaYOffset);
			}
		}
	}
	
	/**
	 * Scans m_Elements and stops at the first coin of any of the three coin ids.
	 */
	public boolean checkForCoin()
	{
		boolean coinOnField = false;
                Iterator< FieldElement > it;
                int id;
                for (it = m_Elements.iterator(); it.hasNext();) {
                    FieldElement el = it.next();
                    id = el.GetId();
                    if (id == Mach3Field.ELEMENT_1COIN || id == Mach3Field.ELEMENT_2COIN || id == Mach3Field.ELEMENT_3COIN) {
                        coinOnField = true;
                        break;
                    }
                }
		return coinOnField;
	}

	/**
	 * Returns null when there is no coin, and otherwise the position of the first coin in list
	 * order.
	 */
	public Vector2f getCoinPosition() 
	{
		Vector2f pos = null;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			int id = el.GetId();
			if (id == Mach3Field.ELEMENT_1COIN || id == Mach3Field.ELEMENT_2COIN || id == Mach3Field.ELEMENT_3COIN)
			{
				pos = el.GetPosition();
				break;
			}
		}
		return pos;		
	}

    public int getM_SelectionSize() {
	return 0;
    }

    /**
     * For a cell with a negative id, returns a new, unfilled Vector2f instead of the cell's grid
     * position.
     */
    public Vector2f getGridPosition(int j, int i) {
		Vector2f pos = new Vector2f();
		int id;
		FieldCell cell = m_Cells.get(j, i);

		id = cell.getId();
		if (id < 0) {
			return pos;
		}
		Point cellPos = cell.GetGridPosition();
		pos.x = cellPos.x;
		pos.y = cellPos.y;
		return pos;		
	}
	
	public Vector2f getFirstHintGroupElementPosition() 
	{
		Vector2f pos = new Vector2f();
		return pos;		
	}

	public Vector2f getThirdSelectedElementPosition() 
	{
		Vector2f pos = new Vector2f();
		return pos;		
	}
	
	public Vector2f getYellowCellPosition() 
	{
		Vector2f pos = new Vector2f();
		return pos;		
	}
	
	/**
	 * True if any element carries one of the bonus ids 16 to 22, whether or not it is blocked or
	 * frozen.
	 */
	public boolean checkForBonusExistOnField() 
	{
		boolean bonusOnField = false;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			int id = el.GetId();
			if (id == Mach3Field.ELEMENT_HINT || id == Mach3Field.ELEMENT_PICK || id == Mach3Field.ELEMENT_BOMB || id == Mach3Field.ELEMENT_LIGHTNING || 
					id == Mach3Field.ELEMENT_NAPALM || id == Mach3Field.ELEMENT_COLOR_BOMB || id == Mach3Field.ELEMENT_CHAIN_LIGHTNING)
			{
				bonusOnField = true;
				break;
			}
		}
		return bonusOnField;
	}

	/**
	 * Same test as checkForBonusExistOnField, but only counts a bonus element that is neither
	 * blocked nor frozen.
	 */
	public boolean checkForBonusOpened() 
	{
		boolean bonusOpened = false;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			int id = el.GetId();
			if (el.IsBlock() == false && el.IsFrozen() == false && 
					(id == Mach3Field.ELEMENT_HINT || id == Mach3Field.ELEMENT_PICK || id == Mach3Field.ELEMENT_BOMB || id == Mach3Field.ELEMENT_LIGHTNING || 
					id == Mach3Field.ELEMENT_NAPALM || id == Mach3Field.ELEMENT_COLOR_BOMB || id == Mach3Field.ELEMENT_CHAIN_LIGHTNING))
			{
				bonusOpened = true;
				break;
			}
		}
		return bonusOpened;
	}

	/**
	 * Returns null when no open bonus exists. Otherwise returns the first one found in m_Elements
	 * order.
	 */
	public Vector2f getBonusOpenedPosition() 
	{
		Vector2f pos = null;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			int id = el.GetId();
			if (el.IsBlock() == false && el.IsFrozen() == false && 
					(id == Mach3Field.ELEMENT_HINT || id == Mach3Field.ELEMENT_PICK || id == Mach3Field.ELEMENT_BOMB || id == Mach3Field.ELEMENT_LIGHTNING || 
					id == Mach3Field.ELEMENT_NAPALM || id == Mach3Field.ELEMENT_COLOR_BOMB || id == Mach3Field.ELEMENT_CHAIN_LIGHTNING))
			{
				pos = el.GetPosition();
				break;
			}
		}
		return pos;		
	}
	
	/**
	 * True as soon as one element reports IsBlock.
	 */
	public boolean checkForBlocked() 
	{
		boolean blockedOnField = false;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			if (el.IsBlock() )
			{
				blockedOnField = true;
				break;
			}
		}
		return blockedOnField;
	}
	
	/**
	 * Returns null when no element is blocked.
	 */
	public Vector2f getBlockedPosition()
	{
		Vector2f pos = null;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			if (el.IsBlock() )
			{
				pos = el.GetPosition();
				break;
			}
		}
		return pos;
	}
	
	public boolean checkForFrozen() 
	{
		boolean frozenOnField = false;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			if (el.IsFrozen())
			{
				frozenOnField = true;
				break;
			}
		}
		return frozenOnField;
	}

	/**
	 * Returns null when no element is frozen.
	 */
	public Vector2f getFrozenPosition()
	{
		Vector2f pos = null;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			if (el.IsFrozen())
			{
				pos = el.GetPosition();
				break;
			}
		}
		return pos;
	}
	
	void DrawElements()
	{
		if (m_Elements.isEmpty())
			return;
		
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			DrawElement(el);
		}
	}
	
	/**
	 * A frozen or blocked element gets one overlay for its current level. While the matching thaw
	 * (mode 8) or unblock (mode 9) animation runs, the overlay for the level below is drawn as
	 * well.
	 */
	void DrawElement(FieldElement _pElement)
	{
		int id = _pElement.GetId();
		_pElement.getElementMesh(id);
		
		if (_pElement.IsFrozen())
		{
			// mode 8: thaw in progress
			if (_pElement.IsRun()&&(_pElement.GetMode()==8)&&(_pElement.GetFrozen() > 0))
			{
				DrawElementOverlay(_pElement, _pElement.GetFrozen() - 1, true);			
			}
			DrawElementOverlay(_pElement, _pElement.GetFrozen(), true);
		}
		if (_pElement.IsBlock())
		{
			// mode 9: unblock in progress
			if (_pElement.IsRun()&&(_pElement.GetMode()==9)&&(_pElement.GetBlock() > 0))
			{
				DrawElementOverlay(_pElement, _pElement.GetBlock() - 1, false);			
			}
			DrawElementOverlay(_pElement, _pElement.GetBlock(), false);
		}
	}

	void DrawElementOverlay(FieldElement _pElement, int _cell, boolean frozen)
	{
		FieldCell fieldCell = _pElement.GetCell();
		if (fieldCell == null) {
			return;
		}
		GenaNode overlay;
		if (frozen) {
			// Frozen levels above 1 share mesh 1, so level 3 uses mesh 1. Block levels are capped
			// at mesh 2, so levels 2 and 3 both use mesh 2.
			int id = Math.min(1, _cell);
			overlay = fieldCell.getFrozenMesh(id);
		} else {
			int id = Math.min(2, _cell);
			overlay = fieldCell.getBlockMesh(id);
		}
		
		Point pos = fieldCell.getPosition();
		overlay.setTranslation(pos.x-CurrentData.genaXOffset, -pos.y+CurrentData.genaYOffset);
		overlay.setRenderingEnable(true);
	}
	/**
	 * Set by OnElementsEmitted when re-rolling the emitted ids did not produce a playable board.
	 * When it is set, Quant calls NoMoveHelp once the field settles.
	 */
	boolean mNoMove;
	public void Update() {
		super.Update();
	}
	public void UpdateF(float _frac) {
		super.UpdateF(_frac);

		// super.UpdateF has already run, so only this class's own processing stops while paused.
		if (m_States.get(ST_PAUSE)) {
			return;
		}

		// The game time is scaled by the frame fraction, and the result is the time step for all
		// timers and element animations.
		float time = (float)Timer.getGameTime()*_frac;
		Quant(time);

		// CheckStable can reset a negative m_FallToCount, so it is called in each test instead of
		// being cached. Once the first branch clears the flag, the second test repeats the same
		// check and cannot fire in the same frame.
		if (m_States.get(ST_STABLE)&&(!CheckStable()))
		{
			m_States.unset(ST_STABLE);
			OnUnstable();
		}
		if (!m_States.get(ST_STABLE)&&CheckStable())
		{
			m_States.set(ST_STABLE);
			OnStable();
		}
	}
	/**
	 * Time passes first, so animations can end and their stop callbacks can adjust the counters.
	 * Falling and landing are then handled before the refill test.
	 */
	void Quant(float _time) {
		m_HintTimer.update(_time);
		m_EmitterTimer.update(_time);
		m_WaveTimer.update(_time);
		UpdateElements(_time);
		// FallElements runs before FallQuant, so an element whose fall just ended, and that is
		// still busy in mode 1 or 2, can be sent on into a freed cell below before it is treated
		// as landed.
		FallElements();
		FallQuant();
		// ST_STABLE is still clear on the frame the counters reach zero, because UpdateF sets it
		// only after Quant returns. The refill therefore happens on that frame.
		if (!m_States.get(ST_STABLE)&&CheckStable()) // recover field
		{
			DoEmitElements();
		}
		// Checked again after emitting, so NoMoveHelp runs only if the board is still settled at
		// this point.
		if (!m_States.get(ST_STABLE)&&CheckStable()&&mNoMove)
		{
			NoMoveHelp();
		}
	}
	/**
	 * Uses the quad fall rule for every cell type.
	 */
	boolean FallElements()
	{
	    return FallQuadElements();
	}
	boolean CheckMoveAbility()
	{
		return false;
	}
	/**
	 * Stable means the eight animation counters add up to zero. m_FallStopedCount is not part of
	 * the sum.
	 */
	boolean CheckStable()
	{
		boolean result = false;
		if (m_AppearCount+m_UnblockrCount+m_ThawCount+m_FlareCount+m_FallInCount+m_FallToCount+m_FallOutCount+m_JumpCount == 0) {
	        result = true;
	    } else if ((m_FallToCount < 0)&&(m_FallInCount==0)) {
	        m_FallToCount = 0;
	    }
		return result;
	}
	/**
	 * The fall stop handlers leave the element busy and only raise m_FallStopedCount. This pass
	 * finds idle-but-busy elements still in a fall mode and lands them through OnFallStoped. It
	 * returns true whenever a stop was pending, even if nothing matched.
	 */
	boolean FallQuant()
	{
	    if (m_FallStopedCount == 0) {
	        return false;
	    }

		for(FieldElement it : m_Elements) {
			// Not running but still busy means the fall animation finished and the element has not
			// yet been landed.
			if (!it.IsRun() && it.IsBusy()) {
				switch (it.GetMode()) {
				case 1:
				case 2: {
					OnFallStoped(it);
					break;
				  }
				  default:
					break;
				}
			}
		}
	    return true;
	}
	/**
	 * OnElementsEmitted runs only when at least one new element was created, because it works on
	 * the m_EmittedElements list filled by EmitElements.
	 */
	boolean DoEmitElements()
	{
		boolean res = EmitElements();
		if (res == true) {
			OnElementsEmitted();
		}
		return res;
	}
	public void MouseDown(int _x, int _y, int _BtnNum, int _ClickCount) 
	{
	}
	
	/**
	 * Converts the pointer to a grid cell and rotates the element there, if any. MouseDrag does
	 * the same.
	 */
	public void MouseMove(int _x, int _y)
	{
		Point pos = m_ptrGrid.world2grid(_x,_y);
		FieldElement element = GetElement(pos.x, pos.y);
		if (element != null) {
			element.Rotate();
		}
	}
	
	public void MouseDrag(int _x, int _y)
	{
		Point pos = m_ptrGrid.world2grid(_x,_y);
		FieldElement element = GetElement(pos.x, pos.y);
		if (element != null) {
			element.Rotate();
		}
	}
	
	public void MouseUp(int _x, int _y, int _BtnNum, int _ClickCount)
	{
	}

	/**
	 * The result of CheckMoveAbility is not used here. Listener event 0 reports that the field has
	 * settled.
	 */
	void OnStable()
	{
		CheckMoveAbility();
		if (mListener != null) {
			mListener.Mach3Event(0, 0);
		}
	}
	void OnUnstable()
	{
	}
	void OnPlateFlared(FieldCell _pCell) {
		if (mListener != null) {
			mListener.Mach3PlateEvent(0, _pCell);
		}
	}
	/**
	 * The game starter is notified only when a listener is set. Both receive the same count.
	 */
	void OnGroupFlared(int _count) {
		if (mListener != null) {
			mListener.Mach3Event(1, _count);
			MachGameStarter.game.OnGroupFlared(_count);
		}
	}
	/**
	 * When the board has no move, the emitted elements are first made multi. If that creates a
	 * move, their ids are re-rolled until a move exists, with at most 73 re-rolls in all. If it
	 * does not, they are re-rolled once and mNoMove is raised.
	 */
	void OnElementsEmitted()
	{
		mNoMove = false;
		if (!CheckMoveAbility()) {
			// SetEmittedElemetnsAsMulti also clears the unique flag, so the check below sees the
			// elements as plain multi elements.
			SetEmittedElemetnsAsMulti();
			if (CheckMoveAbility()) {
				RefreshEmittedElements();
				int tries = 0;
				// RefreshEmittedElements clears multi and unique again, so each pass tests a fresh
				// set of random plain ids.
				while (!CheckMoveAbility()) {
					RefreshEmittedElements();
					// tries is tested before it is incremented, so the loop breaks on its 72nd
					// re-roll. That happens when tries goes from 71 to 72, and CheckMoveAbility is
					// not run again after it.
					if (tries++ > 70) {
						mNoMove = true;
						break;
					}
				}
			} else {
				RefreshEmittedElements();
				mNoMove = true;
			}
		}
		// The list is cleared here, so the next EmitElements pass starts from an empty list.
		m_EmittedElements.clear();
	}
	/**
	 * Routes each started animation to its handler by mode: 1 fall-to, 2 fall-in, 3 fall-out, 5
	 * jump, 6 flare, 7 appear, 8 thaw, 9 unblock. Other modes change no counter.
	 */
	@Override
	public void OnStartElement(FieldElement _pElement)
	{
		switch (_pElement.GetMode()) {
		case 1:
			OnFallToStarted(_pElement);
			break;
		case 2:
			OnFallInStarted(_pElement);
			break;
		case 3:
			OnFallOutStarted(_pElement);
			break;
		case 5:
			OnJumpStarted(_pElement);
			break;
		case 6:
			OnFlareStarted(_pElement);
			break;
		case 7:
			OnAppearStarted(_pElement);
			break;
		case 8:
			OnThawStarted(_pElement);
			break;
		case 9:
			OnUnblockStarted(_pElement);
			break;
		}
	}
	/**
	 * Uses the same mode mapping as OnStartElement. Each stop handler undoes the counter its start
	 * handler raised.
	 */
	@Override
	public void OnStopElement(FieldElement _pElement)
	{
		switch (_pElement.GetMode()) {
		case 1:
			OnFallToStoped(_pElement);
			break;
		case 2:
			OnFallInStoped(_pElement);
			break;
		case 3:
			OnFallOutStoped(_pElement);
			break;
		case 5:
			OnJumpStoped(_pElement);
			break;
		case 6:
			OnFlareStoped(_pElement);
			break;
		case 7:
			OnAppearStoped(_pElement);
			break;
		case 8:
			OnThawStoped(_pElement);
			break;
		case 9:
			OnUnblockStoped(_pElement);
			break;
		}
	}
	/**
	 * Each start handler marks the element busy and raises its counter. Listener element events
	 * use 0 for appear, 1 thaw, 2 unblock, 3 flare, 4 landed, 5 fall-out, 6 selected and 7
	 * deselected.
	 */
	void OnAppearStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_AppearCount++;
		if (mListener != null) {
			mListener.Mach3ElementEvent(0, _pElement);
		}
	}
	void OnAppearStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_AppearCount--;
	}
	void OnUnblockStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_UnblockrCount++;
		if (mListener != null) {
			mListener.Mach3ElementEvent(2, _pElement);
		}
	}
	/**
	 * Removes one block layer. Once no block or freeze is left, a unique element on the bottom
	 * edge can drop off the board.
	 */
	void OnUnblockStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_UnblockrCount--;
		_pElement.DecBlock();
		FallOutUniqueElement(_pElement);
	}
	void OnThawStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);	
		m_ThawCount++;
		if (mListener != null) {
			mListener.Mach3ElementEvent(1, _pElement);
		}
	}
	void OnThawStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_ThawCount--;
		_pElement.DecFrozen();
		FallOutUniqueElement(_pElement);
	}
	/**
	 * When the cell's id is above 0, the id loses one layer, a resource mesh is sent flying from
	 * the cell, and the plate event fires. A cell with id 0 only triggers the neighbour unblock.
	 */
	void OnFlareStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_FlareCount++;
		if (mListener != null) {
			mListener.Mach3ElementEvent(3, _pElement);
		}

		FieldCell cell = _pElement.GetCell();
		if (cell.getId() > 0) {
			cell.setId((byte) (cell.getId()-1));
			
			GenaMesh resource = MeshLoader.getResourceMesh();
			Point pos = cell.getPosition();
			// The mesh moves from the cell's screen position to x = -halfScreen3DWidth, y = 0.
			NodeMover.nodesToMove.add(new GenaPointToPoint(resource, pos.x-CurrentData.genaXOffset, -pos.y+CurrentData.genaYOffset, -CurrentData.halfScreen3DWidth, 0, 8));			
			OnPlateFlared(cell);
		}
		UnblockNeighbour(_pElement);
	}
	/**
	 * A normal element leaves its cell once the flare ends. An emitter element is turned into a
	 * new element whose id comes from its data, and it plays the appear animation in place.
	 */
	void OnFlareStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_FlareCount--;
		if (!_pElement.IsEmitter()) {
			RemoveElement(_pElement.GetCell());
		} else {
			_pElement.SetEmitter(false);
			// The (char) cast keeps the low 16 bits of the data as an unsigned value before it
			// becomes the new id.
			int id = (char) _pElement.GetData();
			_pElement.SetId(id);
			InitElementById(_pElement);
			AppearElement(_pElement);
		}
	}
	void OnFallInStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_FallInCount++;
	}
	/**
	 * The element stays busy on purpose. FallQuant later lands it through OnFallStoped, which
	 * clears busy and starts the jump.
	 */
	void OnFallInStoped(FieldElement _pElement)
	{
		m_FallInCount--;
		m_FallStopedCount++;
	}
	void OnFallToStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_FallToCount++;
	}
	void OnFallToStoped(FieldElement _pElement)
	{
		m_FallToCount--;
		m_FallStopedCount++;
	}
	void OnFallOutStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_FallOutCount++;
		if (mListener != null) {
			mListener.Mach3ElementEvent(5, _pElement);
		}
	}
	/**
	 * The element leaves its cell only after the fall-out animation has finished.
	 */
	void OnFallOutStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_FallOutCount--;
		RemoveElement(_pElement.GetCell());
	}
	void OnJumpStarted(FieldElement _pElement)
	{
		_pElement.SetBusy(true);
		m_JumpCount++;
	}
	void OnJumpStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_JumpCount--;
		FallOutUniqueElement(_pElement);
	}
	/**
	 * This runs from FallQuant. It balances one m_FallStopedCount increment and starts the landing
	 * jump, whose end can drop a unique element off the bottom edge.
	 */
	void OnFallStoped(FieldElement _pElement)
	{
		_pElement.SetBusy(false);
		m_FallStopedCount--;
		JumpElement(_pElement);
		if (mListener != null) {
			mListener.Mach3ElementEvent(4, _pElement);
		}
	}
	void OnElementSelected(FieldElement _pElement)
	{
		if (mListener != null) {
			mListener.Mach3ElementEvent(6, _pElement);
		}
	}
	void OnElementDeselected(FieldElement _pElement)
	{
		if (mListener != null) {
			mListener.Mach3ElementEvent(7, _pElement);
		}
	}
	void AppearElement(FieldElement _pElement)
	{
		_pElement.Appear(m_AppearTimeLength);
	}
	void UnblockElement(FieldElement _pElement)
	{
		_pElement.Unblock(m_UnblockTimeLength);
	}
	void ThawElement(FieldElement _pElement)
	{
		_pElement.Thaw(m_ThawTimeLength);
	}
	void FlareElement(FieldElement _pElement)
	{
		_pElement.Flare(m_FlareTimeLength);
	}
	void FallInElement(FieldElement _pElement, Point _pos)
	{
		_pElement.FallIn(_pos.x, _pos.y);
	}
	void FallToElement(FieldElement _pElement, Point _pos)
	{
		_pElement.FallTo(_pos.x, _pos.y);
	}
	void FallOutElement(FieldElement _pElement)
	{
		_pElement.FallOut(m_FlareTimeLength);
	}
	void JumpElement(FieldElement _pElement)
	{
		_pElement.Jump(m_JumpTimeLength);
	}
	/**
	 * Nothing happens to a selected or busy element. A blocked element loses a block layer and a
	 * frozen one thaws, and both return false. Only a plain element flares, which returns true and
	 * clears ST_STABLE.
	 */
	boolean BurnElement(FieldElement _pElement)
	{
		boolean result = false;

		if (_pElement.IsSelect()||_pElement.IsBusy()) {
			return false;
		}

		if (_pElement.IsBlock()) {
			UnblockElement(_pElement);
		} else if (_pElement.IsFrozen()) {
			ThawElement(_pElement);
		} else {
			FlareElement(_pElement);
			// Because the flag is cleared here, UpdateF will not call OnUnstable for this change.
			// It also lets Quant refill as soon as the counters return to zero.
			m_States.unset(ST_STABLE);
			result = true;
		}
		return result;
	}
	/**
	 * Refuses locked cells and elements, selected elements and markers. It stops a running thaw,
	 * appear or unblock so the element can be burned right away.
	 */
	boolean BurnElementForce(FieldElement _pElement)
	{
		boolean result = false;

		FieldCell cell = _pElement.GetCell();
		if (cell.isLock()) {
			return result;
		}
		if (_pElement.IsSelect()||_pElement.IsMarker()) {
			return result;
		}
		if (_pElement.IsLock()) {
			return result;
		}
		
		// interrupt thaw, appear and unblock animations
		if (_pElement.IsBusy()) {
			if ((_pElement.GetMode()==8)||(_pElement.GetMode()==7)||(_pElement.GetMode()==9)) {
				StopElement(_pElement);
			}
		}
		// True whenever BurnElement was attempted, so a blocked or frozen element that only loses
		// one layer still counts toward a spell's group count.
		if (!_pElement.IsBusy()) {
			BurnElement(_pElement);
			result = true;
		}
		return result;
	}
	/**
	 * Starts an unblock step on every idle, blocked element among the grid neighbours of the
	 * flared element. Neighbour offsets are relative to the element's cell.
	 */
	void UnblockNeighbour(FieldElement _pElement)
	{
		Point pos = _pElement.GetCell().GetGridPosition();
		Point[] pNeighbors = m_ptrGrid.get_neighbors(pos.x, pos.y);
		int neighbor_count = m_ptrGrid.get_neighbor_count();

		for (int i= 0; i < neighbor_count; i++)
		{
			FieldElement element = GetElement(pos.x + pNeighbors[i].x, pos.y + pNeighbors[i].y );
			if (element == null) {
				continue;
			}
			if (element.IsBusy()) {
				continue;
			}
			if (element.IsBlock()) {
				UnblockElement(element);
			}
		}
	}
	/**
	 * Only an idle, unique, unblocked and unfrozen element can leave the board. It leaves only
	 * when the cell south of it is invalid and each diagonal path (south-east, then south-west) is
	 * missing its first or second cell.
	 */
	boolean FallOutUniqueElement(FieldElement _pElement)
	{
		boolean result = false;

		if (_pElement.IsBusy()) {
			return false;
		}
		if (!_pElement.IsUnique()) {
			return false;
		}

		if (_pElement.IsBlock()||_pElement.IsFrozen()) {
			return false;
		}

		Point point = _pElement.GetCell().GetGridPosition();
		int x1 = point.x + m_ptrGrid.get_south_east(point.x, point.y).x;
		int y1 = point.y + m_ptrGrid.get_south_east(point.x, point.y).y;
		// On a bottom-edge cell whose south-east or south-south-east cell does not exist, this
		// condition is true and the search falls through to the south-west test.
		if (!IsValidCell(x1, y1) || !IsValidCell(m_ptrGrid.get_south_east(x1, y1).x + x1, m_ptrGrid.get_south_east(x1, y1).y + y1)) {
			x1 = point.x + m_ptrGrid.get_south_west(point.x, point.y).x;
			y1 = point.y + m_ptrGrid.get_south_west(point.x, point.y).y;
			if (!IsValidCell(x1, y1) || !IsValidCell(m_ptrGrid.get_south_west(x1, y1).x + x1, m_ptrGrid.get_south_west(x1, y1).y + y1)) {
				x1 = point.x + m_ptrGrid.get_south().x;
				y1 = point.y + m_ptrGrid.get_south().y;
				// A valid cell straight below keeps the element on the board, even when both
				// diagonals are closed.
				if (!IsValidCell(x1, y1)) {
					FallOutElement(_pElement);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Rows are scanned from the bottom up. An element that moves frees its cell for the element
	 * above it, which is then checked later in the same pass.
	 */
	boolean FallQuadElements()
	{
		boolean fell = false;

		for( int i= m_Cells.height()-1; i >= 0; i--)
		{
			for( int j= 0; j < m_Cells.width(); j++)
			{
				if (FallQuadElement(j, i)) {
					fell = true;
				}
			}
		}
		return fell;
	}
	
	/**
	 * Moves one element by one cell. It tries south first, then south-west, then south-east, and
	 * takes the first free cell that passes the diagonal rule. Running, locked, frozen and blocked
	 * elements stay where they are.
	 */
	boolean FallQuadElement(int _posx, int _posy)
	{
		boolean result = false;

		FieldCell cell = GetCell(_posx, _posy);
		if (cell == null) {
			return false;
		}

		if (cell.isLock()) {
			return false;
		}

		FieldElement it = cell.GetElement();
		if (it == null) {
			return result;
		}

		if (it.IsRun()||it.IsLock()||it.IsFrozen()||it.IsBlock()) {
			return result;
		}

		boolean busy = it.IsBusy();
		// An element that is still busy may move again only in a fall mode, 1 or 2. This lets a
		// fall continue over several cells.
		if (busy&&(it.GetMode()!=1)&&(it.GetMode()!=2)) {
			return result;
		}

		Point pos = new Point(0, 0);

		result = false;
		for( int i= 0; i < 3; i++)
		{
			switch (i) {
			case 0:
				pos.x = _posx + m_ptrGrid.get_south().x;
				pos.y = _posy + m_ptrGrid.get_south().y;
				break;
			case 1:
				pos.x = _posx + m_ptrGrid.get_south_west(_posx, _posy).x;
				pos.y = _posy + m_ptrGrid.get_south_west(_posx, _posy).y;
				break;
			case 2:
				pos.x = _posx + m_ptrGrid.get_south_east(_posx, _posy).x;
				pos.y = _posy + m_ptrGrid.get_south_east(_posx, _posy).y;
				break;
			default:
				break;
			}
			if (IsFreeCell(pos.x, pos.y)) {
				// a diagonal fall is allowed only when nothing can fall straight into that cell
				if (i != 0) {
					Point pos1 = m_ptrGrid.get_neighbor(pos.x, pos.y, 0);
					FieldElement element = GetElement(pos1.x, pos1.y);
					if (element == null || (element.IsLock() || element.IsFrozen() || element.IsBlock()) ) {
					    result = true;
					    break;
					}
					continue;
				}
				result = true;
				break;
			}
		}
		// The cell links are changed before the animation starts, so later scans in the same pass
		// already see the target cell as occupied.
		if (result) {
			cell.UnsetElement();
			FieldCell to = GetCellFast(pos.x, pos.y);
			to.SetElement(it);
			it.SetCell(to);
			it.FallTo(to.getPosition().x, to.getPosition().y);
		}
		return result;
	}
	
	/**
	 * Within each row, going from the bottom up, the odd columns are handled before the even ones.
	 */
	boolean FallHexElements()
	{
		boolean fell = false;
		
		for( int i= m_Cells.height()-1; i >= 0; i--)
		{
			for( int j= 1; j < m_Cells.width(); j += 2)
			{
				if (FallHexElement(j, i)) {
					fell = true;
				}
			}
			for( int j2 = 0; j2 < m_Cells.width(); j2 += 2)
			{
				if (FallHexElement(j2, i) ) {
					fell = true;
				}
			}
		}
		return fell;
	}
	
	/**
	 * Follows the quad rule with hex neighbour indexes. Direction 3 is treated as straight down
	 * and does not need the above-cell check, while directions 4 and 2 do.
	 */
	boolean FallHexElement(int _posx, int _posy)
	{
		boolean result = false;

		FieldCell cell = GetCell(_posx, _posy);
		if (cell == null) {
			return false;
		}

		if (cell.isLock()) {
			return false;
		}

		FieldElement it = cell.GetElement();
		if (it == null) {
			return result;
		}

		if (it.IsRun()||it.IsLock()||it.IsFrozen()||it.IsBlock()) {
			return result;
		}

		boolean busy = it.IsBusy();
		if (busy&&(it.GetMode()!=1)&&(it.GetMode()!=2)) {
			return result;
		}

		Point point3 = new Point(0, 0);

		result = false;
		Point[] pNeighbors = m_ptrGrid.get_neighbors(_posx, _posy);

		for( int i1 = 0; i1 <= 6; i1++)
		{
			// As i1 runs from 0 to 6, i takes the values 3,4,5,0,1,2,3. Only 2 to 4 pass the range
			// test, so the order tried is 3, 4, 2, and then 3 again.
			int i = (i1 + 3) % 6;
		    if (i >= 2 && i <= 4) {
		    	point3.x = _posx + pNeighbors[i].x;
		    	point3.y = _posy + pNeighbors[i].y;
		    	if (IsFreeCell(point3.x, point3.y)) {
			        if (i != 3) {
			        	Point pos3 = m_ptrGrid.get_neighbor(point3.x, point3.y, 0);
			        	FieldElement element = GetElement(pos3.x, pos3.y);
			        	if (!(element == null || (element.IsLock() || element.IsFrozen() || element.IsBlock())) ) {
			        		continue;
			        	}
			        }
			        result = true;
			        break;
		    	}
		    }
		}

		if (result) {
		 	cell.UnsetElement();
		  	FieldCell to = GetCellFast(point3.x, point3.y);
		  	to.SetElement(it);
		  	it.SetCell(to);
		  	it.FallTo(to.getPosition().x, to.getPosition().y);
		}

		return result;
	}

	/**
	 * Odd columns are scanned right to left, and after them even columns left to right, for each
	 * row from the bottom up.
	 */
	boolean FallRhombElements()
	{
		boolean fell = false;
		
		int l;

		// l is the largest odd column index. With width 6, k = 5, so the odd pass is 5,3,1. With
		// width 5, k = 4 and l = 3, so the odd pass is 3,1, followed by 0,2,4.
		int k = m_Cells.width() - 1;
		if ((k & 1) != 0) {
		  l = k;
		} else {
		  l = k - 1;
		}

		for( int i= m_Cells.height()-1; i >= 0; i--)
		{
			for( int j1 = l; j1 >= 1; j1 -= 2) {
				if ( FallRhombElement(j1, i) ) {
					fell = true;
			    }
			}
			for( int j = 0; j < m_Cells.width(); j += 2) {
				if ( FallRhombElement(j, i) ) {
					fell = true;
				}
			}
		}
	    return fell;
	  }
	
	/**
	 * Has no straight-down case and no above-cell check. An element moves into the first free cell
	 * of its two lower neighbours.
	 */
	boolean FallRhombElement(int _posx, int _posy)
	{
	    boolean bIsFall = false;
	    boolean result = false;

	    FieldCell cell = GetCell(_posx, _posy);
	    if (cell == null) {
	      return false;
	    }

	    if (cell.isLock()) {
	      return false;
	    }

	    FieldElement it = cell.GetElement();
	    if (it == null) {
	      return result;
	    }

	    if (it.IsRun()||it.IsLock()||it.IsFrozen()||it.IsBlock()) {
	      return result;
	    }

	    boolean busy = it.IsBusy();
	    if (busy&&(it.GetMode()!=1)&&(it.GetMode()!=2)) {
	      return result;
	    }

	    Point pos = new Point(0, 0);
	    result = false;
	    
		Point[] pNeighbors = m_ptrGrid.get_neighbors(_posx, _posy);

	    // Odd columns try neighbour 2 before neighbour 1, and even columns try 1 before 2.
	    if ((_posx & 1) != 0) {
	        pos.x = _posx + pNeighbors[2].x;
	        pos.y = _posy + pNeighbors[2].y;
	        bIsFall = IsFreeCell(pos.x, pos.y);
	        if (!bIsFall) {
		        pos.x = _posx + pNeighbors[1].x;
		        pos.y = _posy + pNeighbors[1].y;
		        bIsFall = IsFreeCell(pos.x, pos.y);
		       }
	    } else {
	        pos.x = _posx + pNeighbors[1].x;
	        pos.y = _posy + pNeighbors[1].y;
	        bIsFall = IsFreeCell(pos.x, pos.y);
	        if (!bIsFall) {
		        pos.x = _posx + pNeighbors[2].x;
		        pos.y = _posy + pNeighbors[2].y;
		        bIsFall = IsFreeCell(pos.x, pos.y);
		       }
	    }
	    
	    if (bIsFall) {
		    result = true;
		    cell.UnsetElement();
		    FieldCell to = GetCellFast(pos.x, pos.y);
		    to.SetElement(it);
		    it.SetCell(to);
		    it.FallTo(to.getPosition().x, to.getPosition().y);
		  }
	    return result;
	  }
	
	/**
	 * Scans each column from y = 0 and records the first valid cell whose north cell is invalid,
	 * then moves to the next column. It always returns true and adds to any points already listed.
	 */
	public boolean FindUpperEmiters()
	{
		int x, y;
		
		for( x= 0; x < GetWidth(); x++)
		{
			for( y= 0; y < GetHeight(); y++)
			{
				int xx = x+m_ptrGrid.get_north().x;
				int yy = y+m_ptrGrid.get_north().y;
				if ( IsValidCell(x,y)&&(!(IsValidCell(xx,yy)))) {
					m_Emitters.add(new Point(x,y));
					break;
				}
			}
		}
		return true;
	}
	/**
	 * Only compared with zero in EmitElements.
	 */
	int m_EmitterProbabilities;
	/**
	 * Duration passed to the idle animation that InitElementById starts for coin elements.
	 */
	float m_MultiAnimationTime;

	float m_HintAnimationTime;
	
	/**
	 * Gives each element of the current emission a new random id and clears unique and multi.
	 * InitElementById is not re-run.
	 */
	void RefreshEmittedElements()
	{
		Iterator< FieldElement > it = m_EmittedElements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			el.SetUnique(false);
			el.SetMulti(false);
			el.SetId(OurMath.random(m_ColorCount));
		}
	}
	
	void SetEmittedElemetnsAsMulti()
	{
		Iterator< FieldElement > it = m_EmittedElements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			if (el.IsUnique()) {
				el.SetUnique(false);
			}
			el.SetMulti(true);
		}
	}

	/**
	 * For each emitter, counts the empty valid cells going south, then creates one element per
	 * empty cell from the lowest up. Each new element starts the same number of steps above its
	 * target cell.
	 */
	boolean EmitElements()
	{
	    if (m_Emitters.isEmpty()) {
	        return false;
	    }

	    boolean result = false;
	    m_EmittedElements.clear();

	    Point pos_start;
	    Point pos;

		Iterator< Point > it = m_Emitters.iterator();
		while (it.hasNext()) {
			Point point = it.next();
			
			pos = new Point(point.x, point.y);
			int height = 0;
			FieldCell cell = GetCell(pos.x, pos.y);
		
			// count the empty cells below the emitter
			while ((cell != null) && cell.isValid() && (cell.GetElement() == null))
			{
				height++;
				pos.x += m_ptrGrid.get_south().x;
				pos.y += m_ptrGrid.get_south().y;
				
				cell = GetCell(pos.x, pos.y);
			}

			// On a grid whose north step is (0,-1), an emitter at (2,0) with (2,0), (2,1) and
			// (2,2) empty has height 3. Cells (2,2), (2,1) and (2,0) are filled from start points
			// (2,-1), (2,-2) and (2,-3), so each element falls 3 cells.
			pos_start = new Point(point.x, point.y);
			for( int i= 0; i < height; i++)
			{
				pos_start.x+=m_ptrGrid.get_north().x;
				pos_start.y+=m_ptrGrid.get_north().y;
				pos.x+=m_ptrGrid.get_north().x;
				pos.y+=m_ptrGrid.get_north().y;
				
				FieldElement element = EmitElement(pos.x, pos.y, pos_start.x, pos_start.y);
				if (element != null) {
					// When the emitter timer is idle, has a length above 0 and probabilities are
					// non-zero, this element restarts the timer and keeps the id AddElement gave
					// it. Otherwise it gets a random id.
					if ((!m_EmitterTimer.is_run())&&(m_EmitterTimer.get_time_length() > 0)&&(m_EmitterProbabilities != 0)) {
						m_EmitterTimer.start();
					} else {
						element.SetId(OurMath.random(m_ColorCount));
					}
					result = true;
				}
			}
		}
	    return result;
	}

	/**
	 * Returns null when the cell is missing, locked or already occupied. A new element is placed
	 * at the start point's world position and falls in to its cell.
	 */
	FieldElement EmitElement(int _posx, int _posy, int _start_posx, int _start_posy)
	{
	    FieldElement element = null;

	    FieldCell cell = GetCell(_posx, _posy);
	    if (cell == null) {
	      return element;
	    }

	    if (cell.isLock()) {
	      return element;
	    }

	    FieldElement it = cell.GetElement();
	    if (it == null) {
	      float x = GetCellPos(_start_posx, _start_posy).x;
	      float y = GetCellPos(_start_posx, _start_posy).y;
	      element = AddElement(cell);
	      element.SetPosition(x, y);
	      FallInElement(element, cell.getPosition());
	      m_EmittedElements.add(element);
	    }
	    return element;
	  }

	  /**
	   * Listener spell events use 0 for the cast and 1 for each element hit. The second argument
	   * matches the SpellAction id, which is 1 here.
	   */
	  boolean PickAction(FieldElement _pElement)
	  {
	    boolean result = true;

	    result = BurnElementForce(_pElement);

	    if (result) {
	      if (mListener != null) {
	        mListener.Mach3SpellEvent(0, 1, _pElement);
	      }
	    }
	    return result;
	  }

	  /**
	   * Burns the target and every grid neighbour of it. It always returns true, even when nothing
	   * could be burned.
	   */
	  boolean BombAction(FieldElement _pElement)
	  {
	    if (mListener != null) {
	      mListener.Mach3SpellEvent(0, 2, _pElement);
	    }

	    Point pos = _pElement.GetCell().GetGridPosition();

	    Point[] pNeighbors = m_ptrGrid.get_neighbors(pos.x, pos.y);
	    int neighbor_count = m_ptrGrid.get_neighbor_count();

	    int count = 0;
	    FieldElement element = _pElement;
	    if (element != null) {
	      if (BurnElementForce(element)) {
	        count++;
	      }
	    }

	    for (int i = 0; i < neighbor_count; i++) {
	        element = GetElement(pos.x + pNeighbors[i].x, pos.y + pNeighbors[i].y);
	        if (element==null) {
	        	continue;
	        }
	        if (BurnElementForce(element)) {
	          count++;
	        }
	      }

	    // The group event fires only when at least one burn was attempted.
	    if (count > 0) {
	      OnGroupFlared(count);
	    }
	    return true;
	  }

	  /**
	   * Burns the whole column through the target. It always returns true, because result is set
	   * before the column is visited.
	   */
	  boolean LightningAction(FieldElement _pElement)
	  {
	    boolean result = false;

	    if (mListener != null) {
	      mListener.Mach3SpellEvent(0, 3, _pElement);
	    }
	    result = true;

	    int count = 0;
	    Point pos = _pElement.GetCell().GetGridPosition();

	    int x = pos.x;
	    int y = pos.y;

	    // go up past the top edge, then burn the whole column downwards
	    while (y >= 0) {
	      x += m_ptrGrid.get_north().x;
	      y += m_ptrGrid.get_north().y;
	    }

	    // Starting from row 5, the first loop stops at row -1. This loop then visits rows -1 to
	    // height-1, with GetElement asked for the row above the board first.
	    while (y < m_Cells.height()) {
	      FieldElement element = GetElement(x, y);
	      if (element != null) {
	        if (BurnElementForce(element)) {
	          count++;
	        }
	      }
	      x += m_ptrGrid.get_south().x;
	      y += m_ptrGrid.get_south().y;
	    }

	    if (count > 0) {
	      result = true;
	      OnGroupFlared(count);
	    }
	    return result;
	  }

	  /**
	   * Burns eastward from the target's own cell to the last column, then westward from the cell
	   * to its west down to column 0, so the target row is covered once.
	   */
	  boolean NapalmAction(FieldElement _pElement)
	  {
	    if (mListener != null) {
	      mListener.Mach3SpellEvent(0, 4, _pElement);
	    }

	    int count = 0;
	    Point pos = _pElement.GetCell().GetGridPosition();
	    int x = pos.x;
	    int y = pos.y;

	    while (x < m_Cells.width()) {
	      FieldElement element = GetElement(x, y);
	      if (element != null) {
	        if (BurnElementForce(element)) {
	          count++;
	          if (mListener != null) {
	            mListener.Mach3SpellEvent(1, 4, element);
	          }
	        }
	      }
	      x += m_ptrGrid.get_east().x;
	      y += m_ptrGrid.get_east().y;
	    }

	    // Starts one step west so the target cell, already handled by the east sweep, is not
	    // burned twice.
	    x = _pElement.GetCell().GetGridPosition().x + m_ptrGrid.get_west().x;
	    y = _pElement.GetCell().GetGridPosition().y + m_ptrGrid.get_west().y;
	    while (x >= 0) {
	      FieldElement element = GetElement(x, y);
	      if (element != null) {
	        if (BurnElementForce(element)) {
	          count++;
	          if (mListener != null) {
	            mListener.Mach3SpellEvent(1, 4, element);
	          }
	        }
	      }
	      x += m_ptrGrid.get_west().x;
	      y += m_ptrGrid.get_west().y;
	    }

	    if (count > 0) {
	      OnGroupFlared(count);
	    }
	    return true;
	  }

	  /**
	   * Burns every non-blocked element whose id equals the target's, including the target itself.
	   * It always returns true.
	   */
	  boolean ColorBombAction(FieldElement _pElement)
	  {
	    if (mListener != null) {
	      mListener.Mach3SpellEvent(0, 5, _pElement);
	    }

	    int count = 0;
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement element = it.next();
	      if (element.GetId() == _pElement.GetId() && (!element.IsBlock()) ) {
	        if (BurnElementForce(element)) {
	          if (mListener != null) {
	            mListener.Mach3SpellEvent(1, 5, element);
	          }
	          count++;
	        }
	      }
	    }

	    if (count != 0) {
	      OnGroupFlared(count);
	    }
	    return true;
	  }

	  /**
	   * Candidates are the target, which always comes first, plus every other element that is
	   * idle, unlocked, unselected and standing on a cell with id above 0.
	   */
	  boolean ChainLightningAction(FieldElement _pElement)
	  {
	    boolean result = false;

	    ArrayList<FieldElement> elements = new ArrayList<FieldElement>();
	    elements.add(_pElement);
	    Iterator< FieldElement > it = m_Elements.iterator();
	    while (it.hasNext()) {
	    	FieldElement element = it.next();
	    	
	      if (_pElement != element){
	        if (!element.IsBusy())
	        	if (!element.IsLock())
	        		if (!element.IsSelect())
	        		if (element.GetCell().getId() > 0) {
	        			elements.add(element);
	        		}
	      }
	    }

	    if (!elements.isEmpty()) {
	      result = true;
	      if (mListener != null) {
	        mListener.Mach3SpellEvent(0, 6, _pElement);
	      }
	  } else {
	      result = false;
	      return false;
	    }

	    FieldElement chosen_element = elements.get(0);

	    // burn the chosen element, then jump to a random one of the rest, up to 10 times
	    int count = Math.min(10, elements.size());
	    for( int i= 0; i < count; i++)
	    {
	      if (BurnElementForce(chosen_element)) {
	        if (mListener != null) {
	          mListener.Mach3SpellEvent(1, 6, chosen_element);
	        }
	      }
	      // The element is removed whether or not it burned, so the same element is never picked
	      // twice.
	      elements.remove(chosen_element);
	      if (elements.isEmpty()) {
	        break;
	      }
	      chosen_element = elements.get(OurMath.random(elements.size()));
	    }

	    // count is the number of picks, not of successful burns. With 4 candidates it is 4, and
	    // with 25 it is capped at 10.
	    OnGroupFlared(count);
	    return result;
	  }
	  
	  /**
	   * Returns false and changes nothing while a hint is already timing.
	   */
	  public boolean ShowHint(float _time_length)
	  {
	    if (m_HintTimer.is_run()) {
	      return false;
	    }

	    m_HintTimer.set_listener(this);
	    m_HintTimer.start(_time_length);

	    return true;
	  }

	  /**
	   * Only busy elements are stopped. For an idle one it returns false without touching it.
	   */
	  boolean StopElement(FieldElement _pElement)
	  {
		  boolean result;

		if (!_pElement.IsBusy()){
			  return false;
		}

		_pElement.StopElement();
		result = true;
	    return result;
	  }
	  
	  /**
	   * Bonus ids become unique and coin ids become multi with an idle animation. Any other id
	   * leaves the element unchanged and returns false.
	   */
	  boolean InitElementById(FieldElement _pElement)
	  {
	    boolean result = true;

	    switch (_pElement.GetId()) {
	        case Mach3Field.ELEMENT_BOMB: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_PICK: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_LIGHTNING: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_NAPALM: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_COLOR_BOMB: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_CHAIN_LIGHTNING: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_HINT: {
	          _pElement.SetUnique(true);
	          break;
	        }
	        case Mach3Field.ELEMENT_1COIN:
	        case Mach3Field.ELEMENT_2COIN:
	        case Mach3Field.ELEMENT_3COIN: {
	          _pElement.SetMulti(true);
	          _pElement.GetIdleAnimation().start(5, m_MultiAnimationTime, true);
	          break;
	        }
	        default:
	          result = false;
	    }
	    return result;
	  }

	/**
	 * Maps the world point to a grid cell. Empty or busy cells are ignored. Ids 1 to 6 select
	 * pick, bomb, lightning, napalm, colour bomb and chain lightning, and any other id returns
	 * false.
	 */
	public boolean SpellAction(int _x, int _y, int _id)
	{
		boolean result = false;
		Point pos = m_ptrGrid.world2grid(_x,_y);
		FieldElement element = GetElement(pos.x, pos.y);
		if (element ==null||element.IsBusy()){
			return result;
		}

		switch (_id) {
		case 1: {
			result = PickAction(element);
			break;
		  }
		  case 2: {
		  	result = BombAction(element);
		  	break;
		  }
		  case 3: {
		  	result = LightningAction(element);
		  	break;
		  }
		  case 4: {
		  	result = NapalmAction(element);
		  	break;
		  }
		  case 5: {
		  	result = ColorBombAction(element);
		  	break;
		  }
		  case 6: {
		  	result = ChainLightningAction(element);
		  	break;
		  }
		  default:
			break;
		 }
		return result;
	}
	

	/**
	 * Sums the non-negative cell ids, which are the layers OnFlareStarted removes one at a time.
	 * Ids 2, 1, 0 and -1 give 3.
	 */
	public int CalculatePlateCount()
	{
		int result = 0;
		for( int i= 0; i < m_Cells.width(); i++)
		{
			for( int j = 0; j < m_Cells.height(); j++)
			{
				FieldCell cell = m_Cells.get(j, i);
				int id = cell.getId();
				if (id < 0) {
					continue;
				}
				result += id;
			}
		}
		return result;
	}
	
	/**
	 * Always returns true, whether or not any element id needed setup.
	 */
	public boolean InitElements()
	{	  
		Iterator< FieldElement > it = m_Elements.iterator();
		while (it.hasNext()) {
			FieldElement el = it.next();
			InitElementById(el);
		}
		return true;
	}
	float m_AppearTimeLength;

	float m_UnblockTimeLength;
	float m_ThawTimeLength;
	float m_FlareTimeLength;
	float m_JumpTimeLength;
	float m_FallTimeLength;
	/**
	 * Counts running animations per kind. Each one is raised in its On*Started handler and lowered
	 * in the matching On*Stoped handler, and CheckStable adds them up.
	 */
	int m_AppearCount;
	int m_UnblockrCount;
	int m_ThawCount;
	int m_FlareCount;
	int m_FallInCount;
	int m_FallToCount;
	int m_FallOutCount;
	int m_JumpCount;
	/**
	 * Falls that have ended but have not yet been landed by FallQuant.
	 */
	int m_FallStopedCount;

	/**
	 * Grid points filled by FindUpperEmiters. EmitElements refills the column below each one.
	 */
	ArrayList<Point> m_Emitters = new ArrayList<Point>();
	/**
	 * Elements created in the current EmitElements pass. OnElementsEmitted re-rolls them and then
	 * clears the list.
	 */
	ArrayList<FieldElement> m_EmittedElements = new ArrayList<FieldElement>();

	/**
	 * While this timer runs, emitted elements get random ids. The element that restarts it keeps
	 * the id AddElement gave it.
	 */
	TimeProcess m_EmitterTimer = new TimeProcess();

	TimeProcess m_HintTimer = new TimeProcess();
	
	/**
	 * Picks the mesh set name for m_CellType and loads it from the match-three asset path.
	 */
	public void FillImages(int _resource_id)
	{
		String objectFileName = ""; 
		
		switch (m_CellType) {
		case CELL_TYPE_QUAD:
			objectFileName = "oX12";
			break;
		case CELL_TYPE_RHOMB:
			objectFileName = "oX11";
			break;
		case CELL_TYPE_HEX:
			objectFileName = "oX13";
			break;
		}
		
		MeshLoader.loadMeshes(objectFileName, GenaConstants.mach3game_relative_path);
	}
	/**
	 * Finds the first element that is idle, plain, unfrozen, unblocked, unselected and unlocked,
	 * and clears every element with its id through ColorBombAction. Returns false when no element
	 * qualifies.
	 */
	boolean NoMoveHelp()
	{
	    for (FieldElement it : m_Elements) {
	    	 if (!it.IsBusy()) {
	    		 if (!it.IsMulti()) {
	    			 if (!it.IsUnique()) {
	    				 if (!it.IsFrozen()) {
	    					 if (!it.IsBlock()) {
	    						 if (!it.IsSelect()) {
	    							 if (!it.IsSelect()) {
										if (!it.IsLock()) {
										   return ColorBombAction(it);
										}
	    							 } 
	    						 } 
	    					} 
	    				} 
	    			} 
	    		} 
	    	} 
	    }
	    return false;
	}
	  
	  TimeProcess m_WaveTimer = new TimeProcess();
	  /**
	   * Elements whose neighbours are rotated on the next wave step. New elements go to the front
	   * and older ones are trimmed from the back.
	   */
	  ArrayList<FieldElement> mWaveFront = new ArrayList<FieldElement>();
	  /**
	   * Tag stored on each element the wave has already rotated, so a neighbour is rotated only
	   * once per wave id.
	   */
	  byte mWaveId;
	  /**
	   * Iterates over a copy because new neighbours are inserted into mWaveFront during the loop.
	   * Afterwards it keeps only the newly added elements plus the element that was at the head.
	   */
	  boolean WaveUpdate()
	  {
	    if (mWaveFront.isEmpty()) {
	      return false;
	    }

	    FieldElement first = mWaveFront.get(0);
	    for (FieldElement it : new ArrayList<FieldElement>(mWaveFront)) {
	    	FieldElement element = it;
	    	FieldCell cell = element.GetCell();
	    	if (cell == null) {
	    		continue;
	    	}
	    	
	      Point pos = cell.GetGridPosition();
	      int x = pos.x;
	      int y = pos.y;
	      Point[] pNeighbors = m_ptrGrid.get_neighbors(x, y);
	      int neighbor_count = m_ptrGrid.get_neighbor_count();
	      for (int i = 0; i < neighbor_count; i++) {
	        int _x = x + pNeighbors[i].x;
	        int _y = y + pNeighbors[i].y;
	        FieldElement neighbor = GetElement(_x, _y);
	        if (neighbor == null) {
	          continue;
	        }
	        if (neighbor.IsBusy()) {
	          continue;
	        }
	        // Only idle neighbours that do not yet carry the current tag are rotated, tagged and
	        // added.
	        if (neighbor.GetWaveData() != mWaveId) {
	          neighbor.Rotate();
	          neighbor.SetWaveData(mWaveId);
	          mWaveFront.add(0, neighbor);
	        }
	      }
	    }
	    // From [C,B,A] with head C, adding E and D gives [E,D,C,B,A]. indexOf(C) is 2, so B and A
	    // are removed, leaving [E,D,C].
	    int id = mWaveFront.indexOf(first);
	    while (mWaveFront.size() > id + 1) {
	    	mWaveFront.remove(mWaveFront.size() - 1);
	    }
	    return !mWaveFront.isEmpty();
	  }

	  /**
	   * Only adds the element to the front list. Starting m_WaveTimer is left to the caller.
	   */
	  void AddWaveSource(FieldElement _pElement) {
	    mWaveFront.add(_pElement);
	  }

	/**
	 * Writes numOfCellsTaken, then one record per cell, column by column: the cell id byte (0 for
	 * a null cell), a flag, and the element data when the flag is true. readFrom reads in the same
	 * order.
	 */
	public void writeTo(DataOutputStreamEx dosx) throws IOException {
		numOfCellsTaken.writeTo(dosx);
		for( int i= 0; i < m_Cells.width(); i++) {
		    for( int j= 0; j < m_Cells.height(); j++) {
		      FieldCell fc = m_Cells.get(j, i);
		      FieldElement element;
		      // A null cell still writes its id byte and flag, so every grid position takes up a
		      // record and the stream stays aligned.
		      dosx.writeByte((fc == null) ? 0 : fc.getId());
		      if (fc != null && (element = fc.GetElement()) != null) {
		    	  dosx.writeBoolean(true);
			      element.writeTo(dosx);
		      } else {
		    	  dosx.writeBoolean(false);
		      }
		    }
		  }
	}
	/**
	 * Removes the current element meshes from the game world and empties m_Elements. It then
	 * rebuilds each cell from the records written by writeTo.
	 */
	public void readFrom(DataInputStreamEx disx) throws IOException {
		// Each mesh is removed before m_Elements is cleared, because afterwards the elements are
		// no longer reachable.
		for (FieldElement fe : m_Elements) {
			CurrentData.gameWorld.removeChild(fe.getElementMesh(fe.getCurrentElementMeshId()));
		}
		m_Elements.clear();
		numOfCellsTaken.readFrom(disx);
	    for( int i= 0; i < m_Cells.width(); i++) {
	        for( int j= 0; j < m_Cells.height(); j++) {
	          FieldCell fc = m_Cells.get(j, i);
	          // The id byte is read even for a null cell, so the following records stay aligned.
	          byte cellId = disx.readByte();
	          if (fc != null) {
	            fc.setId(cellId);
	          }
	          boolean isElementExist = disx.readBoolean();
	          FieldElement element;
	          // writeTo sets the flag only for non-null cells, so there are never element bytes to
	          // skip for a null cell. An occupied record creates a fresh element at its cell
	          // position.
	          if (isElementExist && fc != null) {
	        	  element = AddElement(fc);
	        	  element.SetPosition(fc.getPosition().x, fc.getPosition().y);
	        	  element.readFrom(disx);
	          } else if (fc != null) {
	        	  fc.SetElement(null);
	          }
	        }
	      }
	}
}
