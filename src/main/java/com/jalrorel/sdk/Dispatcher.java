package com.jalrorel.sdk;

import java.util.Vector;

/**
 * Runs the SDK's internal jobs by code: at once ({@link #call}), on the background thread of
 * {@link Utils} in posting order ({@link #post}) or on a thread of their own ({@link #dispatch}).
 * <p>
 * Codes: 1 debug mode, 2 protection value of a key, 4 a profile's request
 * <code>{profile, Integer request, argument, result listener}</code>, 6 pending slots, 8 sync from
 * the pending profile, 9 sync of the active profile, 10 server properties, 11 Android post-init.
 */
final class Dispatcher {
	/**
	 * Jobs queued by post wait here, oldest first. runPosted takes them out under this Vector's
	 * lock.
	 */
	private static final Vector posted = new Vector();

	private Dispatcher() {
	}

	/**
	 * Runs the job now.
	 * 
	 * @return the job's result (for code 2: the key its value is stored under)
	 */
	static Object call(byte code, Object arg) {
		switch (code) {
		case 1:
			HCLib.setDebugDefenceEnabled(true);
			break;
		case 2:
			// arg is the key of {name, kind}; the value replaces them under the same key
			final String[] request = (String[]) Strings.getRawProperty(arg);
			Strings.setRawProperty(arg, LibBridge.verifyCode(request[0], Utils.string2UtfBytes(request[0], true)));
			return arg;
		case 4:
			final Object[] desc = (Object[]) arg;
			return ((YourCraftProfile) desc[0]).processRequest(((Integer) desc[1]).intValue(), desc[2], desc[3]);
		case 6:
			ServerAd.updateAllSlots();
			break;
		case 8:
			YourCraftProfile.syncFromPendingProfile();
			break;
		case 9:
			YourCraftProfile.syncActiveProfile();
			break;
		case 10:
			HCLib.loadServerProps();
			break;
		case 11:
			MonetizationManager.flushPending();
			break;
		default:
			// Any code not listed above ends here, including 3, 5 and 7.
			throw new IllegalArgumentException("code " + code);
		}
		return null;
	}

	/** Queues the job for the background thread. */
	static void post(byte code, Object arg) {
		posted.addElement(new Object[] { new Byte(code), arg });
	}

	/** Runs the job on a new thread. */
	static void dispatch(final byte code, final Object arg) {
		// A failing job only prints its trace, so the code that dispatched it never learns of the
		// failure.
		new Thread() {
			public void run() {
				try {
					call(code, arg);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Runs the oldest posted job, if any (on the background thread).
	 * 
	 * @return false when there was none
	 */
	static boolean runPosted() {
		final Object[] job;
		// Reading and removing the head under one lock keeps two runners from taking the same job.
		synchronized (posted) {
			if (posted.isEmpty()) {
				return false;
			}
			job = (Object[]) posted.elementAt(0);
			posted.removeElementAt(0);
		}
		// The job runs outside the lock, so post is not held up while it works.
		try {
			call(((Byte) job[0]).byteValue(), job[1]);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}
}
