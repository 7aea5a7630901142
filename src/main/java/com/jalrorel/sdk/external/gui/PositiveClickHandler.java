/*
 * Positive button: stores the field text as the prompt result, cancels the dialog and releases the
 * waiting caller. Any exception skips the remaining steps without being reported.
 */
package com.jalrorel.sdk.external.gui;

import android.content.DialogInterface;
import android.widget.EditText;

class PositiveClickHandler implements DialogInterface.OnClickListener
{
	final DialogRunnable task;
	final EditText editText;
	
	PositiveClickHandler( DialogRunnable task, EditText editText)
	{
		this.task = task;
		this.editText = editText;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which)
	{
		try
		{
			TextPromptHelper.inputResult = editText.getText().toString();
			dialog.cancel();
			task.owner.waiting = false;
		}
		catch( Exception ex)
		{
			// protect from null pointers
		}
	}
};
