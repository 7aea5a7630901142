/*
 * Holds a rectangular grid of FieldCell objects and the list of FieldElement pieces placed on it,
 * and handles map loading, cell lookup and end-of-level scoring. Load reads a level map from
 * resources and sizes the grid through CreateField. It then sets each cell's id and meshes and
 * creates its elements. The matrix is addressed row first, so lookups pass (y, x) while callers
 * use (x, y). m_Bound mirrors the grid size and gates the checked lookups. checkForEndOfGame
 * counts taken cells against the target read in Load.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;
import android.graphics.Rect;

import com.jalrorel.game.kingdom.constants.GenaConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.utils.FieldMatrix;
import com.jalrorel.game.kingdom.games.mach3game.utils.WidgetContainer;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

public class Field extends WidgetContainer implements FieldElementListener
{
	public final XInt numOfCellsTaken = new XInt(0);
	public final XInt oldNumOfCellsTaken = new XInt(0);
	public final XInt targetNumOfCells = new XInt(0);

	public  ArrayList<FieldElement>	m_Elements = new ArrayList<FieldElement>();

	Rect						m_Bound;
	FieldMatrix					m_Cells;

    public boolean CreateField(int _width, int _heith)
	{
		m_Cells = new FieldMatrix(new FieldCell[_width * _heith], _width, _heith);
	
		// Rect.contains treats right and bottom as exclusive, so valid columns are 0..width-1 and
		// valid rows are 0..height-1.
		m_Bound = new Rect(0, 0, _width, _heith);

		FillCellPositions();

		OnCreateField();

		if(m_Cells != null) 
			return true;
	
		return false;
	}
	
	void DestroyField()
	{
		m_Cells = null; // free FieldMatrix
		m_Elements.clear();

		// A zero-size rectangle contains no point, so after this GetCell returns null and
		// IsValidCell and IsFreeCell return false for every coordinate.
		m_Bound.bottom = 0;
		m_Bound.left = 0;
		m_Bound.right = 0;
		m_Bound.top = 0;

		OnDestroyField();
	}
	
	void OnCreateField()
	{
	}
	
	void OnDestroyField()
	{
	}
	
	@Override	
	public void OnStartElement(FieldElement _pElement) {	}

	@Override	
	public void OnStopElement(FieldElement _pElement) {	}

	public  Point GetCellPos(int _ptx, int _pty)
	{
		// The base mapping is the identity, so grid cell (3, 2) gets position (3, 2).
		Point pt = new Point(_ptx, _pty);	

		return pt;
	}
	
	FieldCell GetCell(int _ptx, int _pty)
	{
		if(m_Bound.contains( _ptx, _pty) == false) return null;

		return m_Cells.get(_pty, _ptx);
	}

	boolean IsValidCell(int _ptx, int _pty)
	{
	    if( m_Bound.contains( _ptx, _pty) == false)
			return false;
	
		// Cells with a negative id count as invalid even when they exist.
		return ( 
			m_Cells.get(_pty, _ptx) != null &&
			m_Cells.get(_pty, _ptx).m_id >= 0);
	}
	

	boolean IsFreeCell(int _ptx, int _pty)
	{
		if(m_Bound.contains( _ptx, _pty) == false)
			return false;
	
		FieldCell cp = m_Cells.get(_pty, _ptx);
		return cp.isFree();
	
	}

	FieldElement GetElement(int _ptx, int _pty)
	{
		FieldCell cp = GetCell(_ptx, _pty);

		if(cp == null)
			return null;

		return cp.GetElement();		
	}
	
	FieldElement AddElement(FieldCell _pCell)
	{
		FieldElement it = new FieldElement();
		m_Elements.add(it);

		_pCell.SetElement(it);
		it.SetCell(_pCell);
		it.SetListener(this);

		return it;
	}
	

	boolean RemoveElement(FieldCell _pCell)
	{
		FieldElement pElement = _pCell.GetElement();
		if(pElement == null)
			return false;

		// The element's current mesh is detached from the scene before the element leaves the list
		// and its cell.
		CurrentData.gameWorld.removeChild( pElement.getElementMesh(pElement.getCurrentElementMeshId()) );

		m_Elements.remove(pElement);
		_pCell.UnsetElement();

		return true;	
	}

	boolean FillCells(int _id)
	{
		for(int i=0; i<m_Cells.width(); i++) {
			for(int j=0; j<m_Cells.height(); j++) {
				m_Cells.get(j, i).setId( (byte) _id );
			}
		}
		return true;
	}
	

	boolean FillCellPositions()
	{
		for(int ty=0; ty<m_Cells.height(); ty++) {
			for(int tx=0; tx<m_Cells.width(); tx++ ) {
	        	Point cellPos = GetCellPos(tx, ty);
				m_Cells.get(ty, tx).setPosition( cellPos.x, cellPos.y );

				m_Cells.get(ty, tx).setGridPosition( tx, ty );
			}
		}
	
		return true;
	}

	
	boolean UpdateElements(float _time) {
		if( m_Elements.isEmpty()) return false;
		for(int i=0; i<m_Elements.size(); i++) {
			m_Elements.get(i).Update(_time);
		}
		return true;
	}
	
	boolean Save(String _name) { return true; }
	
	public boolean Load(String _name)
	{
	int width,height;
	DataInputStream file;

		targetNumOfCells.set(MachGameStarter.game.mLevelData.mTask.get(28));

		_name = GenaConstants.mach3game_map_relative_path +_name;
		try {
			file = new DataInputStream(new BufferedInputStream(Utils.getResourceAsStream(_name)));
		} catch (Throwable throwable) {
			return false;
		}

		try {	
			// Width and height each take four bytes, and only the first byte is used. readByte is
			// signed, so sizes above 127 would read as negative.
			width  = (int) file.readByte();
			file.skip(3);
			height = (int) file.readByte();
			file.skip(3);
	
			if( CreateField( width, height )== false)
				return false;
	
			// each cell: cell id, element id, element properties, frozen, block
			for(int i1=0; i1<height; i1++)
			{
				for(int i2=0; i2<width; i2++)
				{
					// Each cell record is five bytes, read with rows outer and columns inner. A
					// negative cell id leaves the cell without meshes, and a negative element id
					// places no element.
					byte id=file.readByte();
					m_Cells.get(i1, i2).setId(id);
					byte ed = file.readByte();
					byte pr = file.readByte();
					byte frozen = file.readByte();
					byte block = file.readByte();
					if(id >= 0)
					{
						m_Cells.get(i1, i2).populateM3G(frozen,block);
					}
					if(ed >= 0 && m_Cells.get(i1, i2) != null)
					{
						FieldElement element = AddElement( m_Cells.get(i1, i2) );
	        			element.SetId( (byte)ed );
	        			element.SetPosition( (int)(m_Cells.get(i1, i2).getPosition().x), (int)(m_Cells.get(i1, i2).getPosition().y));
	        			element.SetProperties( pr );
	        			element.SetFrozen( (byte)frozen);
	        			element.SetBlock( (byte)block );
	        			element.UpdateMatrix();
	        		}
				}
			}
	
			file.close();
		}
		catch (Throwable ex) {
			return false;
		}
	
		return true;
	}
	
	int GetWidth() 	{	return m_Cells.width();	}
	int GetHeight() {	return m_Cells.height();	}

	FieldCell GetCellFast(int _ptx, int _pty) { return m_Cells.get(_pty,_ptx); }

	ArrayList<FieldElement> GetElements() { return m_Elements; }

	public void checkForEndOfGame()
	{
		// The count is compared after each increment, so the level ends on the exact call that
		// reaches the target.
		numOfCellsTaken.add(1);
		if(numOfCellsTaken.get() == targetNumOfCells.get())
		{
			MachGameStarter.gameOver();
			MachGameStarter.score.set(0);
			// Example: with 30 cells taken and a game time of 120000, 30*2 - 12 = 48 is positive
			// and adds 480. The next line adds 30*10 plus 25 per gold, so 2 gold adds 350 more,
			// for 830 in all. The time bonus is skipped when the difference is zero or below.
			if(MachGameStarter.game.mMach3Field.numOfCellsTaken.get() * 2 - (((int) GenaTimer.getGameTime()) / 10000) > 0 )
			MachGameStarter.score.add(
					(MachGameStarter.game.mMach3Field.numOfCellsTaken.get() * 2 - (((int) GenaTimer.getGameTime()) / 10000)) * 10);
			MachGameStarter.score.add(MachGameStarter.game.mMach3Field.numOfCellsTaken.get() * 10 + MachGameStarter.goldCount.get() * 25);
			SoundManager.playSound("level_win.ogg");
			Profile.curProfile.addScores(MachGameStarter.score.get());
			Profile.curProfile.mach3_levels_passed[MachGameStarter.levelNumber] = true;
			if (!MachGameStarter.bBonusUsed) Profile.curProfile.noHintsUsedInMatch3 = true;
			Profile.curProfile.recalcAchievments();
		}
		// The bar's vertical scale tracks progress, so 15 of 30 cells gives 0.5.
		MachGameStarter.leftBar.setScale(1, (float)numOfCellsTaken.get() / targetNumOfCells.get(), 1);
	}
}
