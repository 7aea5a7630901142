/*
 * Builds and shows the terms dialog on the thread it runs on, using the builder held by
 * DialogPostTask. The title, body and button texts come from Application.getStringByParam. When
 * the app label can be loaded, it overwrites the header title. The negative button carries the
 * "ok" text and the positive the "terms" text, and both share one TermsClickListener.
 */
package com.jalrorel.sdk.android;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.buongiorno.wrapper.util.Utils;

class TermsDialogTask implements Runnable {

    final DialogPostTask postTask;

    TermsDialogTask(DialogPostTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        postTask.dialogBuilder.setTitle(Application.getStringByParam("header"));
        postTask.dialogBuilder.setMessage(Application.getStringByParam("body"));

        TermsClickListener termsClickListener = new TermsClickListener(this);

        Drawable icon = null;
        CharSequence label = null;

        // Failures here are only logged, leaving the header text as the title and no icon.
        try {
            PackageManager manager = Application.instance.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    Application.instance.getApplicationContext().getPackageName(), 0);
            Utils.filterPackageInfo(info);
            icon = info.applicationInfo.loadIcon(manager);
            label = info.applicationInfo.loadLabel(manager);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (icon != null) postTask.dialogBuilder.setIcon(icon);
        if (label != null) postTask.dialogBuilder.setTitle(label);
        postTask.dialogBuilder.setCancelable(false);
        postTask.dialogBuilder.setNegativeButton(Application.getStringByParam("ok"), termsClickListener);
        postTask.dialogBuilder.setPositiveButton(Application.getStringByParam("terms"), termsClickListener);
        postTask.dialogBuilder.setOnDismissListener(new TermsDismissListener(this));

        AlertDialog dialog = postTask.dialogBuilder.create();
        // Together with setCancelable(false), this means neither the back key nor an outside touch
        // closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // getButton works only after show(). The listener set here replaces the one from
        // setPositiveButton, so taps go to TermsButtonClickListener and do not dismiss the dialog
        // by themselves.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new TermsButtonClickListener(this));
    }
}
