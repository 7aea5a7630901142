/*
 * Empty class that cannot be instantiated: a private constructor and no members.
 */
package com.jalrorel.sdk.android.hcsdk_android;

public final class Stub {
    private Stub() {
    }
}
