/*
 * Registers a SpriteSheet in the Registry under its name, adding a leading '/' when missing.
 */
package com.jalrorel.sdk.external.gui;

class SpriteLookup extends Registry {
    @Override
    public int add(final Object o) {
        final SpriteSheet obj = (SpriteSheet) o;
        String string = obj.getName();
        if (string.charAt(0) != '/') {
            string = "/" + string;
        }
        return this.add(string, obj);
    }
}
