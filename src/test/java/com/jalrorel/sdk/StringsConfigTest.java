/*
 * Checks the config reader in the line mode AppCtrl.loadConfig uses, then the typed getters over
 * the stored properties. Each test starts and ends with Strings.reset, so a property set by one
 * test never reaches another. setUp turns UTF read mode off for the line reading, and tearDown
 * sets it back to true. Every test sets AppCtrl.context to a Robolectric activity before any file
 * is read.
 */
package com.jalrorel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalrorel.sdk.android.AppCtrl;

import javax.microedition.MidpTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The config reader as AppCtrl.loadConfig uses it: line mode, "Key: Value" lines, the shipped
 * config asset "/dnach"; then the typed getters over the values read.
 */
@RunWith(MidpTestRunner.class)
public class StringsConfigTest {

	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
		Strings.reset();
		Strings.setUTFReadMode(false);
	}

	@After
	public void tearDown() {
		Strings.reset();
		Strings.setUTFReadMode(true);
	}

	@Test
	public void readsTheShippedConfig() {
		// The file name is given as UTF bytes with a two-byte length prefix, which the true flag
		// tells utfBytes2String to read.
		Strings.readFile(Utils.utfBytes2String(new byte[] { 0, 6, 47, 100, 110, 97, 99, 104 }, true), null, null, null);
		assertEquals("com.jalrorel.game.kingdom.Main", Strings.getProperty("MCN"));
		// getStrings holds a single entry after the read, so the MCN line is the only property the
		// shipped config contains.
		assertEquals(1, Strings.getStrings().size());
	}

	@Test
	public void typedGetters() {
		// The value has spaces round it on purpose: the int getter trims, so " 480 " gives 480 and
		// not the default.
		Strings.setProperty("W", " 480 ");
		Strings.setProperty("ON", "1");
		Strings.setProperty("YES", "true");
		Strings.setProperty("OFF", "0");
		assertEquals(480, Strings.getProperty("W", -1));
		assertEquals(-1, Strings.getProperty("ABSENT", -1));
		// The boolean getter takes both "1" and "true" as true and "0" as false; for an absent key
		// each typed getter returns the default it was passed.
		assertTrue(Strings.getProperty("ON", false));
		assertTrue(Strings.getProperty("YES", false));
		assertFalse(Strings.getProperty("OFF", true));
		assertTrue(Strings.getProperty("ABSENT", true));
		assertEquals("d", Strings.getProperty("ABSENT", "d"));
	}

	@Test
	public void missingFileFails() {
		try {
			// A file that cannot be found raises a RuntimeException whose message is "no file "
			// followed by the name, instead of giving an empty result.
			Strings.readFile("no_such_config", null, null, null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("no file no_such_config", e.getMessage());
		}
	}
}
