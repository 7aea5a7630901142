/*
 * Represents one square of the field: its id, the element it holds, its screen and grid positions,
 * a lock flag, and its meshes. populateM3G must run before the mesh accessors. It adds the cell,
 * arrow and selection meshes to the game world hidden, and adds the block and frozen meshes only
 * when those bytes are zero or above. Each getXMesh(id) call swaps in new mesh data only when id
 * differs from the cached id, then records it.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.graphics.Point;

import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.bit_flags;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.m3g.GenaNode;

public class FieldCell {
	/**
	 * Bit index in m_States that marks the cell as locked.
	 */
	public static final int ST_LOCK = 0;

	// data
	FieldElement 	m_itElement;
	byte			m_id;
	Point			m_Pos = new Point();
	Point			m_GridPos = new Point();
	bit_flags		m_States;

	private int selectionMeshId;
	GenaMesh selectionMesh;

	private int cellMeshId;
	GenaMesh cellMesh;

	private int blockMeshId;
	GenaMesh blockMesh;

	private int frozenMeshId;
	GenaMesh frozenMesh;

	GenaMesh arrowMesh;

	/**
	 * Record whether the optional block and frozen meshes were created, so their hide methods do
	 * nothing otherwise.
	 */
	private boolean wasFrozen, wasBlocked;

	public  FieldCell() {
		m_States = new bit_flags();
	}

	public void populateM3G(byte frozen, byte block) {
		cellMeshId = 0;
		cellMesh = MeshLoader.getM_CellMesh(0);
		CurrentData.gameWorld.addChild(cellMesh);
		cellMesh.setRenderingEnable(false);
		// The arrow reuses selection variant 3, while the selection mesh starts at variant 4.
		arrowMesh = MeshLoader.getM_SelectionMesh(3);
		CurrentData.gameWorld.addChild(arrowMesh);
		arrowMesh.setRenderingEnable(false);
		selectionMeshId = 4;
		selectionMesh = MeshLoader.getM_SelectionMesh(4);
		CurrentData.gameWorld.addChild(selectionMesh);
		selectionMesh.setRenderingEnable(false);
		blockMeshId = 0;
		if (block >= 0) {
			wasBlocked = true;
			blockMesh = MeshLoader.getM_BlockMesh(0);
			CurrentData.gameWorld.addChild(blockMesh);
			blockMesh.setRenderingEnable(false);
		} else
			wasBlocked = false;
		frozenMeshId = 0;
		if (frozen >= 0) {
			wasFrozen = true;
			frozenMesh = MeshLoader.getM_FrozenMesh(0);
			CurrentData.gameWorld.addChild(frozenMesh);
			frozenMesh.setRenderingEnable(false);
		} else
			wasFrozen = false;
	}

	public int getFrozenMeshId() {
		return frozenMeshId;
	}

	/**
	 * Changing the cached id without loading data means a later getFrozenMesh with that id skips
	 * the swap. The other set...MeshId methods behave the same way.
	 */
	public void setFrozenMeshId(int id) {
		frozenMeshId = id;
	}

	public void hideFrozenMesh() {
		if (wasFrozen) frozenMesh.setRenderingEnable(false);
	}

	public GenaNode getFrozenMesh(int id) {
		// Example: with id 0 cached, getFrozenMesh(2) loads variant 2, and a second call with 2
		// returns the mesh unchanged. Rendering is not enabled here.
		if (frozenMeshId != id)
			frozenMesh.setMeshData(MeshLoader.getM_FrozenMeshData(id));
		frozenMeshId = id;
		return frozenMesh;
	}

	public int getBlockMeshId() {
		return blockMeshId;
	}

	public void setBlockMeshId(int id) {
		blockMeshId = id;
	}

	public void hideBlockMesh() {
		if (wasBlocked) blockMesh.setRenderingEnable(false);
	}

	public GenaNode getBlockMesh(int id) {
		if (blockMeshId != id)
			blockMesh.setMeshData(MeshLoader.getM_BlockMeshData(id));
		blockMeshId = id;
		return blockMesh;
	}

	public int getCellMeshId() {
		return cellMeshId;
	}

	public void setCellMeshId(int id) {
		cellMeshId = id;
	}

	public void hideCellMesh() {
		cellMesh.setRenderingEnable(false);
	}

	public GenaNode getCellMesh(int id) {
		if (cellMeshId != id)
			cellMesh.setMeshData(MeshLoader.getM_CellMeshData(id));
		cellMeshId = id;
		return cellMesh;
	}

	public GenaNode getArrowMesh() {
		return arrowMesh;
	}

	public void hideArrowMesh() {
		arrowMesh.setRenderingEnable(false);
	}
	
	public int getSelectionMeshId() {
		return selectionMeshId;
	}
	
	public void setSelectionMeshId(int id) {
		selectionMeshId = id;
	}

	public GenaNode getSelectionMesh(int id) {
		if (selectionMeshId != id)
			selectionMesh.setMeshData(MeshLoader.getM_SelectionMeshData(id));
		selectionMeshId = id;
		return selectionMesh;
	}

	public void hideSelectionMesh() {
		selectionMesh.setRenderingEnable(false);
	}

	public FieldElement GetElement() { return m_itElement; }
	public void SetElement(FieldElement _it) { m_itElement = _it; }
	public void UnsetElement()	{ m_itElement = null; }
	public FieldElement GetElementPtr() { return m_itElement != null ? m_itElement : null; }
	public byte getId() { return m_id; }
	public void setId(byte _id) { m_id = _id; }
	/**
	 * Negative ids are invalid, and Load gives such cells no meshes.
	 */
	public boolean isValid() { return m_id >= 0; }
	/**
	 * A free cell needs all three: a non-negative id, no element, and the lock bit clear.
	 */
	public boolean isFree() { return (m_id >= 0) && (m_itElement == null) && (! m_States.get(ST_LOCK)); }
	public boolean isLock() { return m_States.get(ST_LOCK); }
	public void setLock(boolean val) {   m_States.set(ST_LOCK, val);   }
	public void setPosition (int posx,  int posy) { m_Pos.x = posx; m_Pos.y = posy; }
	/**
	 * Returns the cell's own Point, so a caller that changes it changes the stored position.
	 */
	public Point getPosition() 	 { return m_Pos; }
	public void setGridPosition (int posx,  int posy) {	m_GridPos.x = posx;	m_GridPos.y = posy;	}
	public Point GetGridPosition() 	 { return m_GridPos; }
	}
