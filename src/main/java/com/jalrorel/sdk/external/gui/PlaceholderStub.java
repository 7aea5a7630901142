/*
 * An empty package-private class whose only member is a no-argument constructor.
 */
package com.jalrorel.sdk.external.gui;

class PlaceholderStub {

    PlaceholderStub() {
    }
}
