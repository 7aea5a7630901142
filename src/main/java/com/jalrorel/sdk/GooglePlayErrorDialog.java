/*
 * A Runnable that shows a non-cancelable "Google Play" alert with a localized message and a single
 * OK button, built on AppCtrl.context. The key listener and the click listener both receive this
 * instance. Because it creates and shows a dialog, it has to run on a thread that Android allows
 * to show UI.
 */
package com.jalrorel.sdk;

import android.app.AlertDialog;

import com.jalrorel.sdk.android.AppCtrl;

class GooglePlayErrorDialog implements Runnable {

	final GooglePlayPurchaser purchaser;

	final int firstValue;
	final int secondValue;
	final int thirdValue;

	/**
	 * The parameters shift by one slot: code is stored in firstValue, first in secondValue and
	 * second in thirdValue.
	 */
	GooglePlayErrorDialog(GooglePlayPurchaser googlePlayPurchaser, int code,
			int first, int second) {
		purchaser = googlePlayPurchaser;
		firstValue = code;
		secondValue = first;
		thirdValue = second;
	}

	@Override
	public void run() {
		final KeyBlockListener kbl = new KeyBlockListener(this);
		final DialogClickListener listener = new DialogClickListener(this);
		AlertDialog.Builder adb = new AlertDialog.Builder(AppCtrl.context);
		adb.setTitle("Google Play");
		adb.setMessage(Strings.getProperty(Strings.TXT_KEY_44));
		adb.setCancelable(false);
		adb.setOnKeyListener(kbl);
		adb.setPositiveButton(Strings.getProperty(Strings.TXT_OK), listener);
		adb.create().show();
	}
}
