/*
 * Runs real match-3 levels through Mach3Fixture and checks how Mach3Field handles bonuses, the
 * hint, blocked and frozen elements, bonus elements and a refill with no move. Each test writes
 * its level and map files, starts the level and settles the field before acting, because
 * SpellAction refuses an element that is still busy. setUp seeds OurMath.rnd with 5 so every
 * refill, and with it every count asserted here, comes out the same on each run.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import static com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Fixture.*;
import static org.junit.Assert.*;

import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.utils.EffectManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.OurMath;

import java.util.Random;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The bonuses as the field applies them (Mach3Field.SpellAction, ShowHint), blocked and frozen
 * elements, bonus elements leaving the field, and the reshuffle when a refill leaves no move.
 */
@RunWith(MidpTestRunner.class)
public class BonusesTest {

	/**
	 * A 5 by 5 map whose element colour is (x + y) % 4, so no two neighbours in a row or column
	 * share a colour, with plates under three corners.
	 */
	private static final String MAP = "1:0 0:1 0:2 0:3 1:0|0:1 0:2 0:3 0:0 0:1|0:2 0:3 0:0 0:1 0:2"
			+ "|0:3 0:0 0:1 0:2 0:3|1:0 0:1 0:2 0:3 0:0";

	private Mach3Field field;

	@Before
	public void setUp() throws Exception {
		Mach3Fixture.setUp();
		// The fixed seed makes refills, and so the burning counts, repeat exactly.
		OurMath.rnd = new Random(5);
		// Chain-type level on map m1 with four colours, no cell target and no bar speed.
		level("level3-1", 0, "m1", 4, 0, 0);
		map("m1", MAP);
		field = start("level3-1");
		settle(field);
	}

	@Test
	public void eachBonusBurnsItsShapeAndLeavesItsEffects() {
		// Bonus 1 burns only the middle element and bonuses 2 to 4 burn five each; settling
		// between them leaves the middle element idle for the next spell.
		assertEquals(1, spell(1));
		settle(field);
		assertEquals(5, spell(2));
		settle(field);
		assertEquals(5, spell(3));
		settle(field);
		assertEquals(5, spell(4));
		settle(field);
		// the chain lightning jumps between elements on plates
		field = start("level3-1");
		settle(field);
		assertEquals(4, spell(6));
		field = start("level3-1");
		settle(field);
		assertEquals(7, spell(5));
		assertEquals(1, MachGameStarter.linkCount.get());

		// Effects left by the bonus are processed and handed back; after another 400 ms of game
		// time the list comes back empty.
		EffectManager.processEffects();
		int effects = EffectManager.effectsTMP.size();
		EffectManager.defenceSetEffects(EffectManager.effectsTMP);
		GenaTimer.setGameTime(GenaTimer.getGameTime() + 400);
		EffectManager.processEffects();
		EffectManager.defenceSetEffects(EffectManager.effectsTMP);
		assertTrue(effects > 0);
		assertTrue(EffectManager.effectsTMP.isEmpty());
	}

	@Test
	public void aBonusNeedsAnIdleElement() {
		assertEquals(1, spell(1));
		// Right after a spell the middle element is still burning, so a second spell there is
		// refused; id 9 is refused even on an idle corner.
		assertFalse(field.SpellAction(at(field, 2, 2).x, at(field, 2, 2).y, 1));
		assertFalse(field.SpellAction(at(field, 0, 0).x, at(field, 0, 0).y, 9));
	}

	@Test
	public void theHintMarksAGroupForItsTime() throws Exception {
		map("m2", "0:0 0:0 0:0 0:1|0:1 0:2 0:3 0:2");
		level("level3-2", 0, "m2", 4, 0, 0);
		field = start("level3-2");
		settle(field);
		// The first hint is shown; a second request while it runs is refused.
		assertTrue(field.ShowHint(1000));
		assertFalse(field.ShowHint(1000));
		step(field, 40);
		// One frame in, the first cell of the hint group shows selection mesh 4.
		FieldCell cell = ((MMach3Field) field).m_HintGroup.get(0).GetCell();
		assertEquals(4, cell.getSelectionMeshId());
		assertTrue(cell.getSelectionMesh(4).isRenderingEnabled());
		// Thirty more 40 ms frames, 1.2 s in all, outlast the 1000 ms hint, hiding the mesh and
		// letting ShowHint run again.
		for (int i = 0; i < 30; i++) {
			step(field, 40);
		}
		assertFalse(cell.getSelectionMesh(4).isRenderingEnabled());
		assertTrue(field.ShowHint(1000));
	}

	@Test
	public void blockedElementsOpenBesideAFlareAndFrozenOnesThaw() throws Exception {
		// Flag b0 writes a block count of 0 at (2,0), and f1 a frozen count of 1 at (1,1).
		map("m2", "0:0 0:0 0:2:b0 0:1|0:0 0:2:f1 0:3 0:2|0:1 0:2 0:2 0:3");
		level("level3-2", 0, "m2", 4, 0, 0);
		field = start("level3-2");
		settle(field);
		FieldElement blocked = el(field, 2, 0), frozen = el(field, 1, 1);
		// A chain starting on the blocked element is not taken, so nothing is selected.
		drag(field, 2, 0, 1, 0, 0, 0);
		assertEquals(0, ((MMach3Field) field).getM_SelectionSize());
		// Burning the colour-0 chain next to it opens the blocked element.
		drag(field, 0, 1, 0, 0, 1, 0);
		settle(field);
		assertFalse(blocked.IsBlock());
		// A chain that runs through the frozen element leaves it in its cell, with its count down
		// from 1 to 0 while it is still reported frozen.
		drag(field, 1, 1, 1, 2, 2, 2);
		settle(field);
		assertSame(frozen, el(field, 1, 1));
		assertEquals(0, frozen.GetFrozen());
		assertTrue(frozen.IsFrozen());
		assertTrue(field.checkForFrozen());
		// Every cell of the 4 by 3 field holds an element again after the refills.
		for (int i = 0; i < 12; i++) {
			assertNotNull(el(field, i % 4, i / 4));
		}
	}

	@Test
	public void aBonusElementReachingTheBottomGoesToTheBar() throws Exception {
		// Element 18 at (0,0) is unique and sits above a row of three colour-0 elements.
		map("m2", "0:18 0:1 0:2|0:0 0:0 0:0");
		level("level3-2", 0, "m2", 4, 0, 0);
		field = start("level3-2");
		settle(field);
		assertTrue(el(field, 0, 0).IsUnique());
		// Burning the bottom row lets the unique element fall to the bottom, where it leaves the
		// field and adds one BOMB.
		drag(field, 0, 1, 1, 1, 2, 1);
		settle(field);
		assertEquals(1, MachGameStarter.numOfEl[MachGameStarter.BOMB].get());
		assertFalse(field.checkForBonusExistOnField());
	}

	@Test
	public void aRefillWithNoMoveIsReshuffled() throws Exception {
		// A 3 by 1 field with two colours, where three of one colour in the row is the only
		// possible move.
		map("m2", "0:0 0:0 0:0");
		level("level3-2", 0, "m2", 2, 0, 0);
		field = start("level3-2");
		settle(field);
		drag(field, 0, 0, 1, 0, 2, 0);
		settle(field);
		// After the row burns, the refill holds a move and has no multi elements.
		assertTrue(field.CheckMoveAbility());
		for (FieldElement e : field.m_Elements) {
			assertFalse(e.IsMulti());
		}

		// even as multis the refill makes no move: it is rolled again and marked for help
		for (int x = 0; x < 3; x++) {
			// Colours 0, 1, 0 cannot make three of one colour.
			el(field, x, 0).SetId(x % 2);
		}
		// Hands the whole row to OnElementsEmitted as if it had just been emitted; with no move
		// found it sets mNoMove, rolls the elements again and empties the list.
		field.m_EmittedElements.addAll(field.m_Elements);
		field.OnElementsEmitted();
		assertTrue(field.mNoMove);
		assertTrue(field.m_EmittedElements.isEmpty());
		assertFalse(el(field, 1, 0).IsMulti());
		// the help is a free colour bomb on the first plain element
		FieldElement first = field.m_Elements.get(0);
		// NoMoveHelp reports success and leaves the first element busy.
		assertTrue(field.NoMoveHelp());
		assertTrue(first.IsBusy());
	}

	/** Applies bonus id on the middle cell and counts the elements set burning. */
	private int spell(int id) {
		// Middle cell of the 5 by 5 map; a refused spell fails the test here.
		assertTrue(field.SpellAction(at(field, 2, 2).x, at(field, 2, 2).y, id));
		int burning = 0;
		for (FieldElement e : field.m_Elements) {
			// Only elements that are both busy and in flare mode count as burning.
			if (e.IsBusy() && e.GetMode() == FieldElement.MD_FLARE) {
				burning++;
			}
		}
		return burning;
	}
}
