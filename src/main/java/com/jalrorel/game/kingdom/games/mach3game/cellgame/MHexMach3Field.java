/*
 * Match-3 field laid out on a hexagon grid. The constructor replaces the parent's grid with a
 * hexagon_grid and sets m_CellType to 2. FallElements routes to FallHexElements, and every other
 * override just calls the MMach3Field version.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import com.jalrorel.game.kingdom.games.mach3game.utils.MeshLoader;
import com.jalrorel.game.kingdom.games.mach3game.utils.hexagon_grid;

public class MHexMach3Field extends MMach3Field
{
  public MHexMach3Field(Mach3FieldListener _pListener)
  {
    super(_pListener);

    this.m_ptrGrid = new hexagon_grid();
    // The edge length is truncated to int, so a scale of 2 gives 65.
    this.m_ptrGrid.set_cell_edge((int)(32.5F * MeshLoader.scale));

    this.m_CellType = 2;
  }

  public void Draw()
  {
    super.Draw();
  }

  public void Update()
  {
    super.Update();
  }

  public void UpdateF(float _frac)
  {
    super.UpdateF(_frac);
  }

  public void Quant(float _time)
  {
    super.Quant(_time);
  }

  public boolean FallElements() {
    return FallHexElements();
  }

  public void MouseDown(int x, int y, int theBtnNum, int theClickCount) {
    super.MouseDown(x, y, theBtnNum, theClickCount);
  }

  public void MouseDrag(int x, int y) {
    super.MouseDrag(x, y);
  }

  public void MouseUp(int x, int y, int theBtnNum, int theClickCount) {
    super.MouseUp(x, y, theBtnNum, theClickCount);
  }
}
