package com.jalrorel.sdk;

import android.app.Activity;

import com.jalrorel.sdk.android.AppCtrl;

/**
 * What the SDK's start readies for the profiles, for tests that run behind it: the host activity
 * (storage), then as HCLib.init does, the achievement count and data version and the profile
 * class.
 */
public final class GameProfileStart {

	private GameProfileStart() {
	}

	/**
	 * This follows the class comment's order: the context first for storage, then the counts, then
	 * the profile class.
	 */
	public static void start(Activity host, int achievementCount, int dataVersion, Class profileClass) {
		AppCtrl.context = host;
		ProfileBase.init(achievementCount, dataVersion);
		ProfileManager.initialize(profileClass);
	}
}
