/*
 * On the keyboard's Done action, stores the field text as the prompt result, hides the keyboard,
 * cancels the active dialog and clears the owner's waiting flag so the blocked prompt call
 * returns. Other actions are ignored.
 */
package com.jalrorel.sdk.external.gui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorel.sdk.android.AppCtrl;

class EditorActionHandler implements android.widget.TextView.OnEditorActionListener 
{
	final DialogRunnable task;
	final EditText editText;
	
	EditorActionHandler( DialogRunnable task, EditText editText)
	{
		this.task = task;
		this.editText = editText;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			TextPromptHelper.inputResult = editText.getText().toString();

			InputMethodManager imm = (InputMethodManager) AppCtrl.context.getSystemService( Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			TextPromptHelper.activeDialog.cancel();

			task.owner.waiting = false;
		}

		// Returning false leaves the action unconsumed, so default handling still runs.
		return false;
	}
};
