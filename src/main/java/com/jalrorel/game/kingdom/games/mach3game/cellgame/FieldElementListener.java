/*
 * Callbacks FieldElement fires when its run state is set or cleared.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

public abstract interface FieldElementListener
{
  public abstract void OnStartElement(FieldElement paramFieldElement);

  public abstract void OnStopElement(FieldElement paramFieldElement);
}
