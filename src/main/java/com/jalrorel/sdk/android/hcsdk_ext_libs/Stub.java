/*
 * Empty class that cannot be instantiated: a private constructor and no members.
 */
package com.jalrorel.sdk.android.hcsdk_ext_libs;

public final class Stub {
    private Stub() {
    }
}
