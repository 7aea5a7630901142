/*
 * Negative button: sets the result to null so promptText falls back to its default text, cancels
 * the dialog and releases the waiting caller.
 */
package com.jalrorel.sdk.external.gui;

import android.content.DialogInterface;

class NegativeClickHandler implements DialogInterface.OnClickListener
{
	final DialogRunnable task;
	
	NegativeClickHandler(DialogRunnable task)
	{
		this.task = task;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which)
	{
		TextPromptHelper.inputResult = null;
		dialog.cancel();
		task.owner.waiting = false;
	};
};
