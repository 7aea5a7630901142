/*
 * Checks saved data through Utils.saveData, loadData and deleteData and through HCLib's global
 * properties, with AppCtrl.context set to a Robolectric activity first. The global-properties
 * record is a count followed by that many key and value pairs of readXUTF strings. Each save
 * overwrites the whole record, so only the last saved state is read back.
 */
package com.jalrorel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.IOException;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Saved data as the SDK keeps it (HCLib.saveGlobalProperties/loadGlobalProperties): one record
 * per name, replaced on each save.
 */
@RunWith(MidpTestRunner.class)
public class UtilsDataTest {

	@Before
	public void setUp() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void globalPropertiesSurviveASaveAndLoad() throws IOException {
		HCLib.setGlobalProperty("volume", 7);
		HCLib.saveGlobalProperties();
		HCLib.setGlobalProperty("volume", 3);
		HCLib.saveGlobalProperties();
		// This change is never saved, so the load below must still show 3.
		HCLib.setGlobalProperty("volume", 0);
		final DataInputStreamEx in = Utils.loadData(HCLib.getSaveFileName());
		final java.util.Map<String, String> saved = new java.util.HashMap<String, String>();
		// readXInt returns a wrapper whose get gives the pair count; each pair is two readXUTF
		// strings, key first.
		for (int i = in.readXInt().get(); i > 0; i--) {
			saved.put(in.readXUTF(), in.readXUTF());
		}
		assertEquals("3", saved.get("volume"));
		// -1 shows the record ends right after its pairs, with nothing left over from an earlier
		// save.
		assertEquals(-1, in.read());
	}

	@Test
	public void saveReplacesAndDeleteRemoves() throws IOException {
		Utils.saveData("slot", new byte[] { 1, 2, 3 });
		Utils.saveData("slot", new byte[] { 4 });
		// A name with a space and a slash works as a record name, and an empty record loads as a
		// stream already at its end.
		Utils.saveData("other slot/1", new byte[0]);
		assertArrayEquals(new byte[] { 4 }, Utils.loadData("slot").readStreamToEnd());
		assertEquals(-1, Utils.loadData("other slot/1").read());
		Utils.deleteData("slot");
		// After a delete, loadData returns null rather than an empty stream, and deleting a record
		// that is gone must not throw.
		assertNull(Utils.loadData("slot"));
		Utils.deleteData("slot");
	}
}
