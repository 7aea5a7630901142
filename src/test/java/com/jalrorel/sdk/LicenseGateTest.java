/*
 * Checks LicenseGate with an empty store: no check is asked for, and computeDelay gives a negative
 * result that it also stores as an XInt under statusKey. The success listener is never told.
 */
package com.jalrorel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * The licence gate as LibBridge.verifyCode drives it: without a stored licence it refuses.
 */
public class LicenseGateTest {

	@After
	public void clear() {
		// The listener is static, so clearing it keeps it out of later tests.
		LicenseGate.successListener = null;
	}

	@Test
	public void refusesWithoutStoredLicence() {
		final Hashtable store = new Hashtable();
		final ResultHandler started = new ResultHandler();
		LicenseGate.successListener = started;

		LicenseGate.selectMode(store, "lic", 161);
		assertFalse(LicenseGate.isCheckRequired(store, "lic", 161));
		final int result = LicenseGate.computeDelay(store, "lic", 161);

		assertTrue(result < 0);
		assertEquals(XInt.of(result), store.get(new String(LicenseGate.statusKey)));
		assertNull(started.getResult());
	}
}
