/*
 * Checks the two local stores AmazonIAP keeps, each opened before and closed after every test on
 * the Robolectric application context. Purchases are found by receipt and user together, and their
 * status moves only through an update that names the expected old status. Entitlements are found
 * by receipt, or as the latest for a user and SKU, and a receipt delivered again replaces its row.
 * Values with quotes are used throughout to show they are matched as plain values.
 */
package com.jalrorel.sdk.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local records AmazonIAP keeps of consumable purchases and entitlements.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonDataSourcesTest {

	private PurchaseDataSource purchases;
	private EntitlementsDataSource entitlements;

	@Before
	public void open() {
		purchases = new PurchaseDataSource(RuntimeEnvironment.getApplication());
		purchases.open();
		entitlements = new EntitlementsDataSource(RuntimeEnvironment.getApplication());
		entitlements.open();
	}

	@After
	public void close() {
		purchases.close();
		entitlements.close();
	}

	@Test
	public void consumableIsFulfilledOnce() {
		// values with quotes go in as parameters, not as SQL text
		final String receipt = "r'1\" OR 1=1 --";
		purchases.createPurchase(receipt, "user", PurchaseDataSource.PurchaseStatus.PAID);
		assertEquals(PurchaseDataSource.PurchaseStatus.PAID, purchases.getPurchaseRecord(receipt, "user").getStatus());
		// A purchase record matches only when both the receipt and the user match; another user,
		// or a prefix of the receipt, finds nothing.
		assertNull(purchases.getPurchaseRecord(receipt, "other user"));
		assertNull(purchases.getPurchaseRecord("r", "user"));

		// updatePurchaseStatus changes the status only when the record still has the expected old
		// one, and reports whether it did.
		assertTrue(purchases.updatePurchaseStatus(receipt, PurchaseDataSource.PurchaseStatus.PAID, PurchaseDataSource.PurchaseStatus.FULFILLED));
		// the same receipt delivered again neither resets the record nor fulfils twice
		purchases.createPurchase(receipt, "user", PurchaseDataSource.PurchaseStatus.PAID);
		// The update fails now because the record's status is FULFILLED, no longer PAID.
		assertFalse(purchases.updatePurchaseStatus(receipt, PurchaseDataSource.PurchaseStatus.PAID, PurchaseDataSource.PurchaseStatus.FULFILLED));
		assertEquals(PurchaseDataSource.PurchaseStatus.FULFILLED, purchases.getPurchaseRecord(receipt, "user").getStatus());
	}

	@Test
	public void entitlementsAreFoundByReceiptAndLatestBySku() {
		entitlements.insertOrUpdateEntitlementRecord("e1", "user", "sku'x", 1000L, -1L);
		entitlements.insertOrUpdateEntitlementRecord("e2", "user", "sku'x", 2000L, -1L);
		entitlements.insertOrUpdateEntitlementRecord("e3", "other", "sku'x", 3000L, -1L);

		// For this user e2 wins over e1, since 2000 is above 1000; e3 has the larger 3000 but
		// belongs to another user.
		assertEquals("e2", entitlements.getLatestEntitlementRecordBySku("user", "sku'x").getReceiptId());
		// The SKU must match in full, quote included, so "sku" finds nothing.
		assertNull(entitlements.getLatestEntitlementRecordBySku("user", "sku"));

		// Cancelling sets the cancel date of that receipt alone; e2 keeps -1, which marks an
		// entitlement not cancelled.
		entitlements.cancelEntitlement("e1", 1500L);
		assertEquals(1500L, entitlements.getEntitlementRecordByReceiptId("e1").getCancelDate());
		assertEquals(-1L, entitlements.getEntitlementRecordByReceiptId("e2").getCancelDate());
		// a receipt delivered again replaces its record
		entitlements.insertOrUpdateEntitlementRecord("e1", "user", "sku'x", 1000L, 1700L);
		// The replacing insert carries its own cancel date, 1700, which overrides the 1500 that
		// cancelEntitlement set.
		assertEquals(1700L, entitlements.getEntitlementRecordByReceiptId("e1").getCancelDate());
		assertNull(entitlements.getEntitlementRecordByReceiptId("missing"));
	}
}
