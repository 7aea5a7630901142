/*
 * Checks a chain level from its files to its end: Mach3Level reading the level file, the field
 * reading the map, the win and its score, and a saved game being resumed; it also checks
 * probabilities and hexagon_grid on their own. setUp writes level3-1 with four colours, a target
 * of 9, bar speed 0.3 and bonus 16 over a 4 by 4 map with three plated cells, a hole, an empty
 * cell and one blocked, frozen element. Each test starts the level afresh through
 * Mach3Fixture.start, which replaces MachGameStarter's static game, so values are read after the
 * start they belong to.
 */
package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import static com.jalrorel.game.kingdom.games.mach3game.cellgame.Mach3Fixture.*;
import static org.junit.Assert.*;

import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.utils.hexagon_grid;
import com.jalrorel.game.kingdom.games.mach3game.utils.probabilities;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.OurMath;

import android.graphics.Point;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A match-3 level from its files to its end: the level and map readers, the win with its score,
 * a game saved on leaving and resumed on the next start, the weighted draws and the hex grid.
 */
@RunWith(MidpTestRunner.class)
public class MachGameTest {

	/**
	 * Row 0 holds three plate-1 cells of colour 0; (0,2) is a hole, (3,2) is empty, and (3,3) has
	 * a block count of 1 and a frozen count of 0.
	 */
	private static final String MAP = "1:0 1:0 1:0 0:2|0:1 0:2 0:3 0:2|# 0:3 0:1 -|0:3 0:1 0:2 0:0:b1f0";

	@Before
	public void setUp() throws Exception {
		Mach3Fixture.setUp();
		level("level3-1", 0, "m1", 4, 9, 0.3f, 16, 1);
		map("m1", MAP);
	}

	@Test
	public void clearingEveryPlateWinsTheLevel() {
		Mach3Field field = start("level3-1");
		settle(field);
		// Burning the three plated cells reaches the map's target of 3 and ends the game.
		drag(field, 0, 0, 1, 0, 2, 0);
		settle(field);
		assertEquals(3, field.numOfCellsTaken.get());
		assertTrue(starter.gameEnd);
		// (3 cells * 2 - under 10 s / 10000) * 10 + 3 cells * 10, no gold
		assertEquals(90, MachGameStarter.score.get());
		assertEquals(90, Profile.curProfile.getScores());
		// Index 4 is the level number that theLevelFileSetsTheGame asserts.
		assertTrue(Profile.curProfile.mach3_levels_passed[4]);
		assertTrue(Profile.curProfile.noHintsUsedInMatch3);
		float[] scale = new float[3];
		// The left bar's y scale ends at 1.
		MachGameStarter.leftBar.getScale(scale);
		assertEquals(1f, scale[1], 0);
	}

	@Test
	public void theLevelFileSetsTheGame() {
		Mach3Field field = start("level3-1");
		Mach3Level data = MachGameStarter.game.mLevelData;
		assertEquals("m1", data.mMapName);
		assertEquals(4, data.mColorCount);
		// The 0.1 read back is a third of the 0.3 written.
		assertEquals(0.1f, data.mActivityBarUpSpeed, 1e-6);
		// With one entry in the table, the draw gives 16.
		assertEquals(16, data.mActivityBarProbabilities.generate());
		assertTrue(field instanceof MQuadMach3Field);
		assertEquals(4, MachGameStarter.levelNumber);
		assertEquals(3, MachGameStarter.locationNumber);
		// the target follows the plates on the map, not the level's task
		assertEquals(3, field.targetNumOfCells.get());
		// mTask[28] holds 3, the plate count, instead of the file's 9.
		assertEquals(3, (int) data.mTask.get(28));

		// Loading a missing file fails and leaves the level empty: no map name and no bonus
		// weights.
		Mach3Level missing = new Mach3Level();
		assertFalse(missing.load("none"));
		assertNull(missing.mMapName);
		assertTrue(missing.mActivityBarProbabilities.is_empty());
	}

	@Test
	public void theMapFileLaysOutCellsAndElements() {
		Mach3Field field = start("level3-1");
		assertEquals(4, field.GetWidth());
		assertEquals(4, field.GetHeight());
		// The hole at (0,2) is not a valid cell and has no element; the empty cell (3,2) is free;
		// plated (1,0) has cell id 1.
		assertFalse(field.IsValidCell(0, 2));
		assertNull(field.GetElement(0, 2));
		assertTrue(field.IsFreeCell(3, 2));
		assertEquals(1, field.GetCell(1, 0).getId());
		FieldElement special = el(field, 3, 3);
		assertTrue(special.IsBlock());
		assertTrue(special.IsFrozen());
		assertEquals(1, special.GetBlock());
		// A missing map and an out-of-range cell are both refused.
		assertFalse(field.Load("none"));
		assertFalse(field.IsValidCell(9, 9));
	}

	@Test
	public void theTimeBonusFadesWithTheGameTime() {
		Mach3Field field = start("level3-1");
		// Two of the three cells already taken and 4 gold won, with the end check run at 50 s.
		field.numOfCellsTaken.set(2);
		MachGameStarter.goldCount.set(4);
		GenaTimer.setGameTime(50000);
		field.checkForEndOfGame();
		// (6 - 5) * 10 + 30 + 4 gold * 25
		assertEquals(140, MachGameStarter.score.get());

		field = start("level3-1");
		field.numOfCellsTaken.set(2);
		// At 100 s the time term 6 - 10 adds nothing, leaving only the 30 for three cells.
		GenaTimer.setGameTime(100000);
		field.checkForEndOfGame();
		assertEquals(30, MachGameStarter.score.get());
		// past the target nothing more is paid
		field.checkForEndOfGame();
		assertEquals(30, MachGameStarter.score.get());
	}

	@Test
	public void aGameLeftUnfinishedIsResumed() throws Exception {
		Mach3Field field = start("level3-1");
		settle(field);
		// The two drags change the field before it is saved.
		drag(field, 1, 0, 2, 0, 1, 1);
		drag(field, 0, 0, 1, 0, 2, 0);
		settle(field);
		// Counters the save must carry over.
		MachGameStarter.numOfEl[2].set(3);
		MachGameStarter.goldCount.set(7);
		int[] ids = ids(field);
		// saveCurrentGameProgress is private, so it is reached by reflection with the level
		// number, the starter and the profile's RMS id.
		Method save = MachGameStarter.class.getDeclaredMethod("saveCurrentGameProgress", int.class,
				MachGameStarter.class, int.class);
		save.setAccessible(true);
		save.invoke(null, MachGameStarter.levelNumber, starter, Profile.curProfile.getRMSID());

		// Starting the same level restores every cell's element, both counters and the cleared
		// plate at (0,0).
		field = start("level3-1");
		assertArrayEquals(ids, ids(field));
		assertEquals(3, MachGameStarter.numOfEl[2].get());
		assertEquals(7, MachGameStarter.goldCount.get());
		assertEquals(0, field.GetCell(0, 0).getId());

		// another level starts fresh; the end of the game drops the record
		level("level3-2", 0, "m1", 4, 9, 0.3f);
		// level3-2 uses the same map but does not take level3-1's record, so plate (0,0) is back
		// at 1.
		field = start("level3-2");
		assertEquals(1, field.GetCell(0, 0).getId());
		// gameOver drops the saved record, so no progress level is found and level3-1 starts fresh
		// too.
		MachGameStarter.gameOver();
		assertEquals(-1, MachGameStarter.getCurrentGameProgressLevel(true));
		field = start("level3-1");
		assertEquals(1, field.GetCell(0, 0).getId());
	}

	@Test
	public void aWeightedDrawGivesEachEntryItsOwnValues() {
		probabilities weights = new probabilities();
		// Weights 1 and 2 total 3: a roll of 0 falls in 7's share, and rolls 1 and 2 fall in 9's.
		weights.add(7, 1);
		weights.add(9, 2);
		int[] drawn = new int[3];
		// The shared generator is swapped for one that returns each roll in turn, then restored
		// after the loop.
		Random random = OurMath.rnd;
		for (int value = 0; value < 3; value++) {
			final int next = value;
			OurMath.rnd = new Random() {
				@Override
				public int nextInt(int bound) {
					return next;
				}
			};
			drawn[value] = weights.generate();
		}
		OurMath.rnd = random;
		assertArrayEquals(new int[] {7, 9, 9}, drawn);
	}

	@Test
	public void hexCellsAreFoundWhereTheyAreDrawn() {
		hexagon_grid grid = new hexagon_grid();
		grid.set_cell_edge(32);
		for (int column = 0; column < 4; column++) {
			Point centre = grid.grid2world(column, 1);
			assertEquals(new Point(column, 1), grid.world2grid(centre.x, centre.y));
			// A point 22 to the right of a cell's centre still falls in the same cell.
			assertEquals(new Point(column, 1), grid.world2grid(centre.x + 22, centre.y));
		}
	}

	/** Element ids column by column, -1 for an empty cell and -2 for a hole. */
	private static int[] ids(Mach3Field field) {
		int[] ids = new int[16];
		for (int i = 0; i < 16; i++) {
			// i / 4 is the column and i % 4 the row on the 4 by 4 map.
			FieldCell cell = field.GetCell(i / 4, i % 4);
			ids[i] = !cell.isValid() ? -2 : cell.GetElement() == null ? -1 : cell.GetElement().GetId();
		}
		return ids;
	}
}
