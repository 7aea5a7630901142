// Stand-in for Google's License Verification Library (com.android.vending.licensing), which no registry serves.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** The stand-in checker reports no application errors (it only refuses), so no code is named. */
    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
