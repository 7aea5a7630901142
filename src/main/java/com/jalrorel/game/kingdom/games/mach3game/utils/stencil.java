/*
 * Holder of four public int fields, with no methods or checks.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

public class stencil
{
	public int from, to, reverse, data;
}
