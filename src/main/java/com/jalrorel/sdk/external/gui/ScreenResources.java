/*
 * Keeps one static resolution profile and builds GUI and image paths by prefixing it, so the same
 * names resolve per screen class once selectProfile has run.
 */
package com.jalrorel.sdk.external.gui;

class ScreenResources {
	// do not change directly - use selectProfile
	private static ResourceBase profile = new ResolutionPath240();
	public static void selectProfile(int screenWidth, int screenHeight) {
		int minSide = Math.min(screenWidth, screenHeight);
		int maxSide = Math.max(screenWidth, screenHeight);
		// A longer side of 1900 or more picks the 1920 profile. Otherwise, at least 640x480 in
		// either orientation picks 480, for example 1280x720, while 800x400 falls to 240.
		if (maxSide >= 1900) {
			profile = new ResolutionPath1920();
		} else if ((maxSide >= 640) && (minSide >= 480)) {
			profile = new ResolutionPath480();
		} else {
			profile = new ResolutionPath240();
		}
	}

	public static String getGuiPath(String subPath) {
		return profile.getBasePath() + subPath;
	}
	
	public static String getImagePath(String imageName) {
		return profile.getResourceName() + imageName;
	}
}
