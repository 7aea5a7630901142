/*
 * Plays the chain game of MMach3Field through Mach3Fixture's drag and tap helpers and checks what
 * a released chain burns, how the columns refill and what the game pays. setUp writes a chain
 * level with a seeded OurMath.rnd, an activity bar speed of 0.6 and a bonus table holding element
 * 16 with weight 1, over a 5 by 4 map with plates and one multi element, then settles the field.
 * Each test acts on that settled field and settles again before reading results.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import static com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Fixture.*;
import static org.junit.Assert.*;

import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.util.OurMath;

import java.util.Random;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The chain game (MMach3Field): drag a chain of one colour and release it to burn it.
 */
@RunWith(MidpTestRunner.class)
public class ChainGameTest {

	private MMach3Field field;

	@Before
	public void setUp() throws Exception {
		Mach3Fixture.setUp();
		OurMath.rnd = new Random(3);
		// Chain type, four colours, no target, bar speed 0.6 and the pair (16, 1) as the bonus
		// table.
		level("level3-1", 0, "m1", 4, 0, 0.6f, 16, 1);
		// Row 0 holds five colour-0 elements, the first three on plate 1; (1,1) is a multi; (4,3)
		// sits on plate 2.
		map("m1", "1:0 1:0 1:0 0:0 0:0|0:0 0:1:m 0:3 0:3 0:3|0:1 0:2 0:1 0:2 0:1|0:2 0:3 0:2 0:1 2:2");
		field = (MMach3Field) start("level3-1");
		settle(field);
	}

	@Test
	public void aDraggedChainBurnsAndTheColumnsRefill() {
		// The element that will fall once the row below it burns.
		FieldElement above = el(field, 3, 0);
		// Burning the three plated cells clears their plates: numOfCellsTaken reaches 3, cell
		// (1,0) drops to id 0, one link is counted and the profile's longest chain becomes 3.
		drag(field, 0, 0, 1, 0, 2, 0);
		settle(field);
		assertEquals(3, field.numOfCellsTaken.get());
		assertEquals(0, field.GetCell(1, 0).getId());
		assertEquals(1, MachGameStarter.linkCount.get());
		assertEquals(3, Profile.curProfile.maxMatch3Chain.get());
		for (int x = 0; x < 3; x++) {
			assertTrue(el(field, x, 0).GetId() >= 0 && el(field, x, 0).GetId() < 4);
		}

		// burning below lets the elements above fall into the gap
		drag(field, 2, 1, 3, 1, 4, 1);
		settle(field);
		assertSame(above, el(field, 3, 1));
		// Row 1 has no plates, so the count stays at 3.
		assertEquals(3, field.numOfCellsTaken.get());
	}

	@Test
	public void multiElementsJoinAnyChainButColoursDoNotMix() {
		// a chain starting on a multi takes the colour of its first plain element
		FieldElement refused = el(field, 3, 0);
		// From the multi at (1,1) through two colour-3 elements, the chain is colour 3, so the
		// colour-0 element at (3,0) is refused and does not burn.
		drag(field, 1, 1, 2, 1, 3, 1, 3, 0);
		assertFalse(refused.IsBusy());
		settle(field);
		assertSame(refused, el(field, 3, 1));
		// maxChain counts the three that did burn.
		assertEquals(3, MachGameStarter.maxChain.get());
	}

	@Test
	public void draggingBackTrimsTheChain() {
		FieldElement third = el(field, 2, 0);
		// Moving back onto (1,0) from (3,0) drops (2,0) and (3,0), leaving two selected and
		// nothing burning yet.
		drag(field, 0, 0, 1, 0, 2, 0, 3, 0, 1, 0);
		assertEquals(2, field.getM_SelectionSize());
		assertFalse(third.IsSelect());
		assertFalse(el(field, 0, 0).IsBusy());
		// a cell that is not next to the chain's end is not taken
		field.MouseDrag(at(field, 3, 0).x, at(field, 3, 0).y);
		assertEquals(2, field.getM_SelectionSize());
	}

	@Test
	public void tappingBuildsAChainAndTappingItsEndBurnsIt() {
		// Two taps on neighbours build a chain of two; a tap on a cell not next to its end starts
		// over with that single cell.
		tap(0, 0);
		tap(1, 0);
		assertEquals(2, field.getM_SelectionSize());
		tap(4, 2);
		assertEquals(1, field.getM_SelectionSize());
		// A chain of three ended by tapping its last cell again burns and clears the selection.
		tap(0, 0);
		tap(1, 0);
		tap(2, 0);
		tap(2, 0);
		assertEquals(0, field.getM_SelectionSize());
		assertTrue(el(field, 1, 0).IsBusy());
		// tapping the end of a chain of two burns nothing
		settle(field);
		tap(2, 1);
		tap(3, 1);
		tap(3, 1);
		assertEquals(2, field.getM_SelectionSize());
	}

	@Test
	public void aLongChainLeavesACoinThatPaysGold() {
		// A chain of six colour-0 elements, from (4,0) to (0,1), leaves a coin at its first cell.
		drag(field, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0, 0, 1);
		settle(field);
		FieldElement coin = el(field, 4, 0);
		assertEquals(Mach3Field.ELEMENT_1COIN, coin.GetId());
		assertTrue(coin.IsMulti());
		assertTrue(field.checkForCoin());
		// Being a multi, the coin joins a chain with (4,1) and (3,1), and burning it counts one
		// gold.
		drag(field, 4, 0, 4, 1, 3, 1);
		settle(field);
		assertEquals(1, MachGameStarter.goldCount.get());
		// GetCoin pays nothing for 5, 24 for 9 and 25 for 11.
		assertEquals(0, field.GetCoin(5));
		assertEquals(24, field.GetCoin(9));
		assertEquals(25, field.GetCoin(11));
	}

	@Test
	public void theActivityBarFillsWithFlaresAndPaysItsBonus() {
		float[] scale = new float[3];
		drag(field, 2, 1, 3, 1, 4, 1);
		// 3 elements * 0.6 / 3 on top of the 0.001 floor
		assertEquals(0.601f, MachGameStarter.game.currentBarValue, 1e-5);
		// barDown(2) takes 0.003 off the value, and the right bar's y scale shows 0.598.
		MachGameStarter.game.barDown(2);
		MachGameStarter.rightBar.getScale(scale);
		assertEquals(0.598f, scale[1], 1e-5);
		settle(field);
		// This chain fills the bar: its value falls back to the 0.001 floor, and after settling it
		// pays one HINT and counts one bonus.
		drag(field, 1, 0, 0, 0, 0, 1);
		assertEquals(0.001f, MachGameStarter.game.currentBarValue, 0);
		settle(field);
		assertEquals(1, MachGameStarter.numOfEl[MachGameStarter.HINT].get());
		assertEquals(1, MachGameStarter.bonusCount.get());
		MachGameStarter.game.barDown(2);
		// On an empty bar barDown keeps the 0.001 floor.
		assertEquals(0.001f, MachGameStarter.game.currentBarValue, 0);
	}

	/**
	 * Press and release on the same cell.
	 */
	private void tap(int x, int y) {
		field.MouseDown(at(field, x, y).x, at(field, x, y).y, 0, 1);
		field.MouseUp(at(field, x, y).x, at(field, x, y).y, 0, 1);
	}
}
