package com.jalrorel.sdk.external.gui;

/**
 * A region of a sprite sheet's image, in pixels.
 */
class ImageInfo {
	/**
	 * Plain fields with no checks against the bounds of the sheet image.
	 */
	int x;
	int y;
	int width;
	int height;
}
