/*
 * Click handler for the permission dialog's OK button. Whatever button is reported, it finishes
 * the prompt's activity and calls Utils.exit(0).
 */
package com.jalrorel.sdk.android;

import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;

import com.buongiorno.wrapper.util.Utils;

class ExitOnClickListener implements DialogInterface.OnClickListener {

    final PermissionDialogTask setupTask;

    ExitOnClickListener(PermissionDialogTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SystemClock.sleep(10);

        // finishAndRemoveTask exists from API 21, so only newer devices also drop the task from
        // recents before exiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupTask.prompt.activity.finishAndRemoveTask();
            Utils.exit(0);
            setupTask.prompt.activity.finish();
        } else {
            Utils.exit(0);
            setupTask.prompt.activity.finish();
        }
    }
}
