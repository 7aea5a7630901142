/*
 * When the prompt dialog is cancelled, hides the soft keyboard from the prompt's text field.
 * DialogInterface.cancel() fires this too, so it also runs when the other handlers close the
 * dialog. It touches neither the result nor the waiting flag.
 */
package com.jalrorel.sdk.external.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrorel.sdk.android.AppCtrl;

class CancelHandler implements DialogInterface.OnCancelListener
{
	final DialogRunnable task;
	final EditText editText;
	
	CancelHandler(DialogRunnable task, EditText editText)
	{
		this.task = task;
		this.editText = editText;
	}
	
	@Override
	public void onCancel( DialogInterface arg0)
	{
		InputMethodManager imm = (InputMethodManager) AppCtrl.context.getSystemService( Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( editText.getWindowToken(), 0);
	}
};
