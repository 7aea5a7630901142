/*
 * Checks RecordStore's record ids and returned copies, and the errors it raises for missing stores
 * and records. Stores are reached through AppCtrl.context, which is set before each test.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(MidpTestRunner.class)
public class RecordStoreTest {

	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void recordsAreKeptInOrder() throws IOException {
		final RecordStore rs = RecordStore.openRecordStore("purchases", true);
		// Ids start at 1, and only the 2 bytes from offset 1 are kept, giving {1, 2}.
		assertEquals(1, rs.addRecord(new byte[] { 9, 1, 2, 9 }, 1, 2));
		assertEquals(2, rs.addRecord(new byte[0], 0, 0));
		rs.closeRecordStore();

		// Reopening without create finds the saved records, and new ids continue from 3.
		final RecordStore again = RecordStore.openRecordStore("purchases", false);
		assertArrayEquals(new byte[] { 1, 2 }, again.getRecord(1));
		assertArrayEquals(new byte[0], again.getRecord(2));
		assertEquals(3, again.addRecord(new byte[] { 5 }, 0, 1));
		// getRecord hands back a copy, so changing it leaves the stored record as it was.
		again.getRecord(1)[0] = 0;
		assertArrayEquals(new byte[] { 1, 2 }, again.getRecord(1));
	}

	@Test
	public void missingStoresAndRecords() throws IOException {
		try {
			// Without create, a missing store throws FileNotFoundException, and deleting it does
			// too.
			RecordStore.openRecordStore("absent", false);
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			RecordStore.deleteRecordStore("absent");
			fail();
		} catch (FileNotFoundException e) {
		}
		final RecordStore rs = RecordStore.openRecordStore("absent", true);
		try {
			// An id that was never added throws IOException.
			rs.getRecord(1);
			fail();
		} catch (IOException e) {
		}
		RecordStore.deleteRecordStore("absent");
		try {
			RecordStore.openRecordStore("absent", false);
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
