// Stand-in for Google's License Verification Library (com.android.vending.licensing), which no registry serves:
// the obfuscator the policy is built with; it keeps nothing.
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
