/*
 * Handles both buttons of the terms dialog. The positive button opens the terms_url parameter with
 * a VIEW intent. The negative one records in the s4ePrivacyGDPR preferences that the terms were
 * read, and clears Application.termsFlag.
 */
package com.jalrorel.sdk.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class TermsClickListener implements DialogInterface.OnClickListener {

    final TermsDialogTask dialogTask;

    TermsClickListener(TermsDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(Application.getStringByParam("terms_url")));
                    Application.instance.startActivity(intent);
                } catch (ActivityNotFoundException exc) {
                    exc.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                SharedPreferences sharedPref = Application.instance.getSharedPreferences("s4ePrivacyGDPR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("terms_of_use_read", true);
                // apply() writes asynchronously, so the click returns without waiting for the
                // disk.
                editor.apply();

                Application.termsFlag = false;
                break;
        }
    }
}
