/*
 * Abstract named resource whose base path defaults to a fixed root string.
 */
package com.jalrorel.sdk.external.gui;

abstract class ResourceBase {
    public abstract String getResourceName();

    ResourceBase() {
    }

    public String getBasePath() {
        return "/yourcraft";
    }
}
