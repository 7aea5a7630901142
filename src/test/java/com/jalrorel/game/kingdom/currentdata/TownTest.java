/*
 * Checks SceneTown's static town rules and TaskManager's task lists directly on the current
 * profile, with no scene running. Both read and write the profile's resources, buildings,
 * timesBeen and completed arrays, so each assertion follows from values the test has just set.
 * TaskManager keeps its place in p.currentTask and p.completed: setNextTask picks a location's
 * list, processTasks pays or checks its entries, and, as the tests show, it stops at a barrier
 * until the entries before it are done. isLevelCompleted tells when the whole list is done.
 */
package com.jalrorel.game.kingdom.currentdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.scene.SceneTown;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The town's rules that need no scene: SceneTown's statics and the TaskManager's tasks.
 */
@RunWith(MidpTestRunner.class)
public class TownTest {
	private Profile p;

	@Before
	public void start() {
		// Same profile boot as ProgressionTest; the fresh profile's zero resources and building
		// levels are what the tests count from.
		GameProfileStart.start(Robolectric.buildActivity(Activity.class).get(), 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		// Non-freemium prices unless a test switches the mode.
		Profile.setGameMode(false);
		p = Profile.curProfile;
	}

	@Test
	public void aDayPaysTheCityHallAndTheTower() {
		// dayPassed sets this flag, so it is cleared first to show the change.
		SceneProcessor.passed = false;
		SceneTown.dayPassed();
		assertTrue(SceneProcessor.passed);
		// An empty town still yields 1 of resource 7 and none of resource 14.
		assertEquals(1, p.resources[7].get());
		assertEquals(0, p.resources[14].get());

		// With buildings 0 and 1 at levels 2 and 1, a second day takes resource 7 from 1 to 21, so
		// this day pays 20, plus 1 each of resources 14 and 15 and none of 16.
		p.buildings[0].set(2);
		p.buildings[1].set(1);
		SceneTown.dayPassed();
		assertEquals(21, p.resources[7].get());
		assertEquals(1, p.resources[14].get());
		assertEquals(1, p.resources[15].get());
		assertEquals(0, p.resources[16].get());
	}

	@Test
	public void aNewZoneStocksTheMarketAndUnlocksItsBuilding() {
		// Zone 1 adds one row of marketResourcesBase[1] to the market but leaves building 2 locked
		// at -1; zone 2 adds the same amount again and opens building 2 at level 0; zone 6 opens
		// building 7.
		SceneTown.newZoneOpened(1);
		assertEquals(Profile.marketResourcesBase[1][0], p.marketResources[0].get());
		assertEquals(-1, p.buildings[2].get());
		SceneTown.newZoneOpened(2);
		assertEquals(2 * Profile.marketResourcesBase[1][0], p.marketResources[0].get());
		assertEquals(0, p.buildings[2].get());
		SceneTown.newZoneOpened(6);
		assertEquals(0, p.buildings[7].get());
	}

	@Test
	public void buildingNeedsTheWholePriceAndALevelLeft() {
		// the sawmill (buildPath[2]) first costs 6 of resource 0 and 5 of resource 1
		assertFalse(SceneTown.canBuild(2));
		p.resources[0].set(6);
		p.resources[1].set(4);
		// 6 and 4 is one short of the price, so the build is still refused.
		assertFalse(SceneTown.canBuild(2));
		p.resources[1].set(5);
		assertTrue(SceneTown.canBuild(2));
		// At the last level in its atlas list, the building has no level left, so even a paid
		// price is refused.
		p.buildings[SceneTown.buildPath[2]].set(SceneTown.atlasIndexesOfBuildings[SceneTown.buildPath[2]].length - 1);
		assertFalse(SceneTown.canBuild(2));

		// freemium upgrades cost coins
		Profile.setGameMode(true);
		// In freemium mode, building 0 at level 0 costs 600 of resource 7: 599 is refused and 600
		// accepted.
		p.buildings[0].set(0);
		p.resources[7].set(599);
		assertFalse(SceneTown.canBuild(0));
		p.resources[7].set(600);
		assertTrue(SceneTown.canBuild(0));
	}

	@Test
	public void collectTasksPayOnlyWhenComplete() {
		// location 0: {184: 1 of resource 22}, {185: 5 of resource 0}
		p.resources[0].set(4);
		// 4 of resource 0 is below the 5 asked, so nothing is taken and processTasks reports no
		// change.
		assertFalse(TaskManager.processTasks());
		assertEquals(4, p.resources[0].get());
		// Three text ids, 183 to 185, each followed by 0 while its entry is open.
		assertArrayEquals(new int[] {183, 0, 184, 0, 185, 0}, TaskManager.getTexts());
		p.resources[0].set(7);
		// With 7 held, the 5 are taken, leaving 2, and the entry is marked in p.completed[2].
		assertTrue(TaskManager.processTasks());
		assertEquals(2, p.resources[0].get());
		assertTrue(p.completed[2]);
		assertFalse(TaskManager.isLevelCompleted());
		// getResourses gives (count, resource) pairs for a known text id and null for an unknown
		// one.
		assertArrayEquals(new int[] {1, 22}, TaskManager.getResourses(184));
		assertNull(TaskManager.getResourses(999));
		p.resources[22].set(1);
		// Once resource 22 is held, the last entry completes the location; a further call finds
		// nothing new.
		assertTrue(TaskManager.processTasks());
		assertTrue(TaskManager.isLevelCompleted());
		assertFalse(TaskManager.processTasks());
	}

	@Test
	public void buildAndGotoTasksWaitAtTheirBarrier() {
		TaskManager.setNextTask(1);
		// {187: build 3}, {188: build 9}, {189: 1 of resource 24}, barrier, {190: 5 of 1 and 2 of 8}
		assertEquals(6, p.completed.length);
		// The two BUILD entries report ids 2 and 8, the buildPath indexes that are set further
		// down.
		assertArrayEquals(new int[] {2, 8}, TaskManager.getBuildIds());
		// a BUILD entry lists the building's first price as (count, resource)
		assertArrayEquals(new int[] {6, 0, 5, 1}, TaskManager.getResourses(187));
		p.resources[1].set(5);
		p.resources[8].set(2);
		// The entry past the barrier waits for resource 24, so its 5 of resource 1 are not taken
		// yet.
		assertFalse(TaskManager.processTasks());
		assertEquals(5, p.resources[1].get());
		p.resources[24].set(1);
		// After resource 24 arrives, the entries on both sides of the barrier complete in one
		// call, and the 5 of resource 1 are taken.
		assertTrue(TaskManager.processTasks());
		assertTrue(p.completed[3]);
		assertTrue(p.completed[5]);
		assertEquals(0, p.resources[1].get());
		assertFalse(TaskManager.isLevelCompleted());
		// The build entries complete only once both buildings exist at level 0 or above.
		p.buildings[SceneTown.buildPath[2]].set(0);
		p.buildings[SceneTown.buildPath[8]].set(0);
		assertTrue(TaskManager.processTasks());
		assertTrue(TaskManager.isLevelCompleted());
		assertEquals(0, TaskManager.getBuildIds().length);

		// setting the same location keeps the progress, another one starts afresh
		TaskManager.setNextTask(1);
		// Setting the current location again keeps completed[1].
		assertTrue(p.completed[1]);
		TaskManager.setNextTask(2);
		// A different location replaces p.currentTask and clears the completed flags.
		assertEquals(2, p.currentTask);
		assertFalse(p.completed[1]);
		// {194: go to 5} waits for the visit
		assertFalse(p.completed[3]);
		// A visit counted for location 5 completes the GOTO entry on the next call.
		p.timesBeen[5].set(1);
		TaskManager.processTasks();
		assertTrue(p.completed[3]);

		// nothing counts as new once the game is over
		p.resources[2].set(10);
		// After the game is completed, processTasks reports no change even with new resources
		// held.
		p.bGameCompleted = true;
		assertFalse(TaskManager.processTasks());
	}
}
