/*
 * Contract for timed visuals run by EffectManager: move returns true when finished, remove
 * detaches it.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public interface Effect {
	public boolean move(long currentTime);
	public void remove();
}
