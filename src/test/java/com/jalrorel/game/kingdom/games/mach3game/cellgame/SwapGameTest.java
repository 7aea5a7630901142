/*
 * Checks the swap rules of a match-three field built from a small fixture level. setUp starts and
 * settles one field, and each test moves elements with the fixture's drag, tap and settle helpers.
 * The assertions then compare which FieldElement instance sits in each cell before and after the
 * field settles, so a real swap can be told apart from elements that merely match.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import static com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Fixture.*;
import static org.junit.Assert.*;

import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.util.OurMath;

import java.util.Random;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The swap game (BMach3Field): a swap that makes a line burns it, one that does not swaps back.
 */
@RunWith(MidpTestRunner.class)
public class SwapGameTest {

	private BMach3Field field;

	@Before
	public void setUp() throws Exception {
		Mach3Fixture.setUp();
		// Seeding the shared Random makes every draw the field makes during start and settle
		// repeat from run to run, so the cell positions asserted below stay fixed.
		OurMath.rnd = new Random(7);
		level("level3-1", 1, "m1", 4, 0, 0);
		map("m1", "1:0 1:1 1:0 0:2|0:1 0:0 0:2 0:3|0:2 0:3 0:1 0:0:f0|0:3 0:2:b0 0:3 5:1");
		field = (BMach3Field) start("level3-1");
		settle(field);
	}

	@Test
	public void aSwapThatMakesALineBurnsIt() {
		assertTrue(field instanceof BQuadMach3Field);
		FieldElement moved = el(field, 1, 1);
		drag(field, 1, 1, 1, 0);
		// Checked before settle: the dragged element already sits in the target cell, so the swap
		// itself is immediate and the burn happens only while settling.
		assertSame(moved, el(field, 1, 0));
		settle(field);
		// Three taken cells after one settle means one line of three was burned, and the last
		// assertion shows no chain is left for a further burn.
		assertEquals(3, field.numOfCellsTaken.get());
		assertEquals(0, field.GetCell(1, 0).getId());
		assertTrue(MachGameStarter.linkCount.get() >= 1);
		assertFalse(field.FindChains());
	}

	@Test
	public void aSwapThatMakesNoLineSwapsBack() {
		FieldElement a = el(field, 2, 2), b = el(field, 2, 1);
		// tapping two neighbours swaps them as a drag does
		tap(2, 2);
		tap(2, 1);
		// Before settling, the two elements have traded places; only the settle sends them back.
		assertSame(a, el(field, 2, 1));
		settle(field);
		assertSame(a, el(field, 2, 2));
		assertSame(b, el(field, 2, 1));
		assertEquals(0, field.numOfCellsTaken.get());
	}

	@Test
	public void frozenAndBlockedElementsCannotBeSwapped() {
		FieldElement frozen = el(field, 3, 2), blocked = el(field, 1, 3);
		drag(field, 3, 2, 3, 1);
		drag(field, 0, 3, 1, 3);
		settle(field);
		assertSame(frozen, el(field, 3, 2));
		assertSame(blocked, el(field, 1, 3));
		// a tap far away only moves the selection
		tap(0, 0);
		tap(3, 1);
		// The two taps are not neighbours, so the second one only replaces the first selection,
		// and a locked cell can still be selected.
		assertSame(field.GetCell(3, 1), field.m_Selection[BMach3Field.SL_FIRST]);
		assertTrue(field.GetCell(3, 1).isLock());
	}

	@Test
	public void theHintShowsASwapThatWouldMakeALine() throws Exception {
		map("m2", "0:1 0:2 0:0 0:3 0:0|0:2 0:3 0:1 0:0 0:1");
		level("level3-2", 1, "m2", 4, 0, 0);
		field = (BMach3Field) start("level3-2");
		settle(field);
		assertSame(field.GetCell(3, 1), field.m_HintSwap.pCell_0);
		assertSame(field.GetCell(3, 0), field.m_HintSwap.pCell_1);
		assertTrue(field.ShowHint(1000));
		step(field, 40);
		assertEquals(4, field.m_HintSwap.pCell_0.getSelectionMeshId());
		assertTrue(field.m_HintSwap.pCell_1.getSelectionMesh(4).isRenderingEnabled());
		// the hint is dropped when the field moves
		drag(field, 3, 1, 3, 0);
		step(field, 40);
		assertNull(field.getFirstHintGroupElementPosition());
	}

	@Test
	public void lineRules() {
		// A line of three gives no coins, while lines of four, five and six give 23, 24 and 25.
		assertEquals(0, field.GetCoin(3));
		assertEquals(23, field.GetCoin(4));
		assertEquals(24, field.GetCoin(5));
		assertEquals(25, field.GetCoin(6));
		// a multi element joins lines of any colour
		el(field, 1, 0).SetMulti(true);
		assertEquals(3, field.FindChain(1, 0, 1, false));
		assertTrue(field.m_Chains.isEmpty());
		el(field, 1, 0).SetLock(true);
		// Locking the same element stops the same search from finding any chain.
		assertEquals(0, field.FindChain(1, 0, 1, false));
	}

	/**
	 * Presses and releases at the one screen point that at gives for the cell, on whichever field
	 * the test last started.
	 */
	private void tap(int x, int y) {
		field.MouseDown(at(field, x, y).x, at(field, x, y).y, 0, 1);
		field.MouseUp(at(field, x, y).x, at(field, x, y).y, 0, 1);
	}
}
