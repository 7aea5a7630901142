/*
 * Static helpers for drawing and loading. The two offset methods turn MIDP Graphics anchor bits
 * into the shift to add to a draw position. loadImage tries a fixed list of file suffixes in turn.
 * parseBoolean reads "1" or any-case "true" as true.
 */
package com.jalrorel.sdk.external.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GuiUtils
{
    /**
     * Worked example: size 20 gives -10 for VCENTER or BASELINE, -20 for BOTTOM, and 0 for TOP.
     * Odd sizes round toward zero, so 21 with VCENTER gives -10.
     */
    public static final int getVerticalOffset(int constraints, int size)
    {
        return (constraints & (Graphics.VCENTER | Graphics.BASELINE)) != 0
                ? -(size >> 1)
                : (constraints & Graphics.BOTTOM) != 0
                  ? -size
                  : 0;
    }

    public static final int getHorizontalOffset(int constraints, int size)
    {
        return (constraints & Graphics.HCENTER) != 0
                ? -(size >> 1)
                : (constraints & Graphics.RIGHT) != 0
                  ? -size
                  : 0;
    }

    public static final Image loadImage(String filename)
    {
        // The empty suffix comes last, so the bare name is tried only after png, gif and jpg have
        // failed.
        String extensions[] = new String[] { ".png", ".gif", ".jpg", "" };
        Image  image        = null;
        Throwable lastError = null;
        for (int i = 0; i < extensions.length; ++i)
        {
            try
            {
                image = Image.createImage(filename + extensions[i]);
            }
            catch (Throwable e) {
                lastError = e;
            }
            if (image != null) break;
        }
        // Only the error from the last attempt is printed, and only when every suffix failed; a
        // later success discards earlier errors.
        if (image == null && lastError != null)
            lastError.printStackTrace();
        return image;
    }

    public static final boolean parseBoolean (String value)
    {
        return value != null &&
               (   "1".equals(value)
                || "true".equalsIgnoreCase(value));
    }

}
