/*
 * Exercises AndroidUtils' static services: the activity-event listener list, resources read from
 * the app's assets with an optional name prefix, and shared properties kept per index. The
 * listener list and the prefix are static and outlive a test, so tearDown resets both after every
 * case. AppCtrl.context is set to a Robolectric activity before any asset or properties call,
 * since those go through it.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.jalrorel.sdk.android.AppCtrl;
import javax.microedition.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This runner lets the javax.microedition classes under test load inside Robolectric's sandbox
 * with the rest of the program.
 */
@RunWith(MidpTestRunner.class)
public class AndroidUtilsTest {

	private final List<Integer> events = new ArrayList<Integer>();

	private final AndroidUtils.ActivityEventListener recorder = new AndroidUtils.ActivityEventListener() {
		@Override
		public void onActivityEvent(int type) {
			events.add(type);
		}
	};

	/**
	 * Runs after every test, including those that never added the recorder, so no listener or
	 * prefix carries over into the next test.
	 */
	@After
	public void tearDown() {
		AndroidUtils.removeActivityStatusListener(recorder);
		AndroidUtils.strGetResourceAsStreamPrefix = null;
	}

	/**
	 * assertArrayEquals needs a primitive array, so the recorded codes are unboxed in order.
	 */
	private static int[] codes(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * Traced: once is added first, so event 2 gives -2 and once removes itself, yet recorder still
	 * gets 2 in that same round; event 3 reaches only recorder, giving [-2, 2, 3].
	 */
	@Test
	public void aListenerMayRemoveItselfDuringAnEvent() {
		AndroidUtils.ActivityEventListener once = new AndroidUtils.ActivityEventListener() {
			@Override
			public void onActivityEvent(int type) {
				events.add(-type);
				AndroidUtils.removeActivityStatusListener(this);
			}
		};
		AndroidUtils.addActivityStatusListener(once);
		AndroidUtils.addActivityStatusListener(recorder);

		AndroidUtils.callActivityStatusListeners(2);
		AndroidUtils.callActivityStatusListeners(3);

		assertArrayEquals(new int[] { -2, 2, 3 }, codes(events));
	}

	private static String firstLine(InputStream in) throws Exception {
		return new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
	}

	@Test
	public void resourcesAreAssetsAndAMissingOneIsNull() throws Exception {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();

		// A leading slash names an asset; a missing resource or sound file gives null instead of
		// throwing.
		assertEquals("MCN: com.jalrorel.game.kingdom.Main", firstLine(AndroidUtils.getResourceAsStream("/dnach")));
		assertNull(AndroidUtils.getResourceAsStream("/no/such/file"));
		assertNull(AndroidUtils.getResourceAsAssetFileDescriptor("snd/no_such.ogg"));

		// the screen-size prefix is tried first, then the plain name
		AndroidUtils.strGetResourceAsStreamPrefix = "menu/";
		// Both lookups must succeed with the prefix set, so a name not found under the prefix
		// still falls back to the plain name.
		assertNotNull(AndroidUtils.getResourceAsStream("/checked.png"));
		assertNotNull(AndroidUtils.getResourceAsStream("/dnach"));
	}

	@Test
	public void sharedPropertiesStoreAndDeleteByTheMarker() {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
		Hashtable values = new Hashtable();
		values.put("login", "anna");
		values.put("password", "");
		// The first write stores both keys under index 0; the second write, with the delete marker
		// as login's value, must remove login and keep the rest.
		AndroidUtils.sharedProperties(0, values);

		values.put("login", AndroidUtils.sharedPropertiesDeleteKey);
		Hashtable stored = AndroidUtils.sharedProperties(0, values);

		assertFalse(stored.containsKey("login"));
		assertEquals("an equal empty text is a value", "", stored.get("password"));
		// A null table reads back exactly what the last write returned.
		assertEquals(stored, AndroidUtils.sharedProperties(0, null));
	}
}
