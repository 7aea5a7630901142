/*
 * Builds and shows the text prompt on the UI thread: a vertical layout holding one length-limited
 * EditText, with Done-action, cancel and button handlers. Those handlers write
 * TextPromptHelper.inputResult and clear the owner's waiting flag. The dialog is kept in the
 * static TextPromptHelper.activeDialog so that the handlers and later prompts can cancel it.
 */
package com.jalrorel.sdk.external.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrorel.sdk.android.AppCtrl;

class DialogRunnable implements Runnable
{
	final TextPromptHelper owner;
	final String title;
	final int maxLength;
	final String initialText;
	final boolean isPassword;
	final String[] buttonLabels;

	DialogRunnable(TextPromptHelper owner, String title, int maxLength, String initialText, boolean isPassword, String[] buttonLabels)
	{
		this.owner = owner;
		this.title = title;
		this.maxLength = maxLength;
		this.initialText = initialText;
		this.isPassword = isPassword;
		this.buttonLabels = buttonLabels;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AppCtrl.context);
		if (title != null)
		{
			builder.setTitle(title);
		}

		LinearLayout layout = new LinearLayout( AppCtrl.context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText input = new EditText(layout.getContext());
		// The filter is set before setText, so a longer initialText is also cut to maxLength
		// characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		input.setText(initialText);
		input.setInputType(isPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
		input.setOnEditorActionListener( new EditorActionHandler( this, input));
		layout.addView(input);

		builder.setView(layout);

		builder.setOnCancelListener( new CancelHandler( this, input));

		// buttonLabels needs at least two entries: index 0 is the positive label and index 1 the
		// negative, and a null label leaves that button out.
		if (buttonLabels[0] != null)
			builder.setPositiveButton(buttonLabels[0], new PositiveClickHandler(this, input));

		if (buttonLabels[1] != null)
			builder.setNegativeButton(buttonLabels[1], new NegativeClickHandler( this));

		// show keyboard
		InputMethodManager imm = (InputMethodManager) AppCtrl.context.getSystemService( Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);

		TextPromptHelper.activeDialog = builder.create();
		// Back and outside touches do not close it, so the user ends the prompt only through a
		// button or the Done action, each of which releases the waiting caller.
		TextPromptHelper.activeDialog.setCancelable(false);
		TextPromptHelper.activeDialog.show();
	}

};
