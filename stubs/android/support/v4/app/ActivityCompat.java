// Stand-in for the Android support library's ActivityCompat (android.support.v4), which no registry
// here serves: hands the permission request on to the framework's own Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /** The framework hands the result to Activity.onRequestPermissionsResult itself. */
    public interface OnRequestPermissionsResultCallback {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always the framework call; the support library instead answers itself before API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
