// Stand-in for the licensing policy of Google's License Verification Library (com.android.vending.licensing),
// in the 6-argument form this code uses; it records no licence.
package com.android.vending.licensing;

import android.content.Context;

import java.util.Hashtable;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator, Hashtable store, byte[] valueKey, byte[] value, byte[] statusKey) {
    }
}
