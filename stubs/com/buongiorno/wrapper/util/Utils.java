// Stand-in for the publisher wrapper's utilities (com.buongiorno.wrapper.util), which no registry
// serves. exit() records the request and finishes nothing, so that a test run goes on.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {
    /** The code of the last exit request, or null when none was made. */
    public static Integer exitCode;

    public static void exit(int code) {
        exitCode = code;
    }

    /** The wrapper's hook on the package info shown in dialogs: the plain stand-in leaves it as is. */
    public static PackageInfo filterPackageInfo(PackageInfo info) {
        return info;
    }
}
