package com.jalrorel.sdk.external.gui;

import android.app.AlertDialog;

import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.android.AppCtrl;

/**
 * Creates text input Alert dialogs on Android platform and receives their results.
 */
class TextPromptHelper
{
	static String inputResult = null;
	static AlertDialog activeDialog = null;
	boolean waiting = false;

	/**
	 * Shows the modal input dialog.
	 *
	 * @param titleText Dialog title
	 * @param btnTexts Button labels
	 * @param defaultInputText Default text for input box
	 * @param maxInputLength Max input length of input box
	 * @param isPassword Indicates secret mode for input box
	 */
	private void showInputDialog( final String titleText, final String[] btnTexts,
			final String defaultInputText, final int maxInputLength, final boolean isPassword)
	{
		// Only one prompt at a time: any earlier dialog is cancelled before a new one is built.
		if (activeDialog != null)
		{
			activeDialog.cancel();
			activeDialog = null;
		}

		waiting = true;

		// The dialog is built on the UI thread, and this thread polls every 50 ms until a handler
		// clears waiting. Calling this from the UI thread would block the dialog from ever
		// showing.
		AppCtrl.context.runOnUiThread(new DialogRunnable(this, titleText, maxInputLength,
				defaultInputText, isPassword, btnTexts));

		while (waiting)
		{
			try
			{
				Thread.sleep( 50);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Shows a dialog with an input box.
	 *
	 * @param defaultInputText Default text for input box
	 * @param titleText Dialog title
	 * @param maxInputLength Max input length of input box
	 * @param isPassword Indicates secret mode for input box
	 * @return Text user input or defaultInputText if user cancelled dialog
     */
	public String promptText(String defaultInputText, String titleText, int maxInputLength, boolean isPassword)
	{
		String[] btnTexts = new String[] { Strings.getProperty(Strings.TXT_OK), Strings.getProperty( Strings.TXT_CANCEL) };

		showInputDialog(titleText, btnTexts, defaultInputText, maxInputLength, isPassword);

		// A null result, from the negative button or a prompt that never stored text, falls back
		// to the default text.
		return inputResult != null ? inputResult : defaultInputText;
	}
};
