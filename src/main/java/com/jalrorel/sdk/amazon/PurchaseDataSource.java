package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of consumable purchases (receipt id, user id, status), so that a receipt the store
 * delivers again is fulfilled only once.
 */
final class PurchaseDataSource {

	/**
	 * Stored by constant name; renaming a constant makes valueOf fail on rows already written.
	 */
	static enum PurchaseStatus {
		PAID,
		FULFILLED,
		UNAVAILABLE
	}

	static final class PurchaseRecord {
		private final PurchaseStatus status;

		PurchaseRecord(final PurchaseStatus status) {
			this.status = status;
		}

		PurchaseStatus getStatus() {
			return status;
		}
	}

	private static final String TABLE = "purchases";

	private static final class Helper extends SQLiteOpenHelper {
		Helper(final Context context) {
			super(context, "amiap_purchases.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY NOT NULL, user_id TEXT NOT NULL, status TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}

	private final Helper helper;

	private SQLiteDatabase database = null;

	PurchaseDataSource(final Context context) {
		helper = new Helper(context);
	}

	/**
	 * Queries and writes need open first: database stays null until then and after close.
	 */
	synchronized void open() {
		database = helper.getWritableDatabase();
	}

	synchronized void close() {
		helper.close();
		database = null;
	}

	/**
	 * Records a purchase; a receipt that is already recorded keeps its row and status.
	 */
	synchronized void createPurchase(final String receiptId, final String userId, final PurchaseStatus status) {
		final ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("status", status.toString());
		// Ignore, not replace: a redelivered receipt cannot set a FULFILLED purchase back to PAID.
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * @return the record of the receipt for that user, or null
	 */
	synchronized PurchaseRecord getPurchaseRecord(final String receiptId, final String userId) {
		final Cursor cursor = database.query(TABLE, new String[] { "status" },
				"receipt_id = ? AND user_id = ?", new String[] { receiptId, userId }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				// valueOf throws on stored text that names no constant.
				return new PurchaseRecord(PurchaseStatus.valueOf(cursor.getString(0)));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Moves a purchase from one status to the next.
	 * 
	 * @return false when the purchase is not in oldStatus (e.g. already fulfilled)
	 */
	synchronized boolean updatePurchaseStatus(final String receiptId, final PurchaseStatus oldStatus, final PurchaseStatus newStatus) {
		final ContentValues values = new ContentValues();
		values.put("status", newStatus.toString());
		// The status condition makes this a compare-and-set: of two callers moving PAID to
		// FULFILLED, only one gets true.
		return database.update(TABLE, values, "receipt_id = ? AND status = ?", new String[] { receiptId, oldStatus.toString() }) > 0;
	}
}
