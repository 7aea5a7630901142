/*
 * Keeps a local SQLite table of entitlements, one row per receipt id, in its own database file
 * made by the inner helper. open must come before any read or write, since every query goes
 * through the database field, which close sets back to null. Writes either replace a whole row or
 * change only its cancel date. Reads go through readFirst, which turns the first matching row into
 * a receipt id and cancel date.
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of entitlements (non-consumables): receipt, user, SKU, purchase and cancel dates,
 * -1 standing for no date.
 */
final class EntitlementsDataSource {

	/**
	 * Holds only the two columns named in COLUMNS, read by position in readFirst.
	 */
	static final class EntitlementRecord {
		private final String receiptId;
		private final long cancelDate;

		EntitlementRecord(final String receiptId, final long cancelDate) {
			this.receiptId = receiptId;
			this.cancelDate = cancelDate;
		}

		String getReceiptId() {
			return receiptId;
		}

		long getCancelDate() {
			return cancelDate;
		}
	}

	private static final String TABLE = "entitlements";

	/**
	 * The order is binding: readFirst reads index 0 as the receipt id and index 1 as the cancel
	 * date.
	 */
	private static final String[] COLUMNS = { "receipt_id", "cancel_date" };

	private static final class Helper extends SQLiteOpenHelper {
		Helper(final Context context) {
			super(context, "amiap_entitlements.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY NOT NULL, user_id TEXT NOT NULL, sku TEXT NOT NULL, "
					+ "purchase_date INTEGER, cancel_date INTEGER)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}

	private final Helper helper;

	private SQLiteDatabase database = null;

	EntitlementsDataSource(final Context context) {
		helper = new Helper(context);
	}

	synchronized void open() {
		database = helper.getWritableDatabase();
	}

	synchronized void close() {
		helper.close();
		database = null;
	}

	/**
	 * With CONFLICT_REPLACE, a second call with the same receipt id overwrites the whole row,
	 * including user, SKU and both dates.
	 */
	synchronized void insertOrUpdateEntitlementRecord(final String receiptId, final String userId, final String sku,
			final long purchaseDate, final long cancelDate) {
		final ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("sku", sku);
		values.put("purchase_date", purchaseDate);
		values.put("cancel_date", cancelDate);
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the user's most recently purchased entitlement of the SKU, or null
	 */
	synchronized EntitlementRecord getLatestEntitlementRecordBySku(final String userId, final String sku) {
		// Sorted by purchase date, newest first, and limited to one row, so of rows dated 100 and
		// 200 the one dated 200 is returned.
		return readFirst(database.query(TABLE, COLUMNS, "user_id = ? AND sku = ?", new String[] { userId, sku }, null, null,
				"purchase_date DESC", "1"));
	}

	synchronized EntitlementRecord getEntitlementRecordByReceiptId(final String receiptId) {
		return readFirst(database.query(TABLE, COLUMNS, "receipt_id = ?", new String[] { receiptId }, null, null, null));
	}

	/**
	 * Only the cancel date changes; an unknown receipt id updates no row, and nothing reports it.
	 */
	synchronized void cancelEntitlement(final String receiptId, final long cancelDate) {
		final ContentValues values = new ContentValues();
		values.put("cancel_date", cancelDate);
		database.update(TABLE, values, "receipt_id = ?", new String[] { receiptId });
	}

	/**
	 * The finally block closes the cursor on every path; an empty cursor gives null.
	 */
	private static EntitlementRecord readFirst(final Cursor cursor) {
		try {
			if (cursor.moveToFirst()) {
				return new EntitlementRecord(cursor.getString(0), cursor.getLong(1));
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}
