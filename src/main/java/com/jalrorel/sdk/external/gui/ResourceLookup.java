/*
 * Registers a BitmapFont in the Registry under its font name, adding a leading '/' when missing.
 */
package com.jalrorel.sdk.external.gui;

class ResourceLookup extends Registry {
    @Override
    public int add(final Object o) {
        final BitmapFont obj = (BitmapFont) o;
        String string = obj.getFontName();
        if (string.charAt(0) != '/') {
            string = "/" + string;
        }
        return this.add(string, obj);
    }
}
