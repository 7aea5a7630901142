/*
 * Started on its own thread by Application.postDialog. It only posts a PermissionDialogTask, which
 * holds this object, to the handler, so the dialog is built on the handler's thread.
 */
package com.jalrorel.sdk.android;

import android.app.AlertDialog;
import android.os.Handler;

class PermissionPrompt implements Runnable {
	final Application activity;
	final Handler handler;
	final AlertDialog.Builder dialogBuilder;

	PermissionPrompt(Application application, Handler handler, AlertDialog.Builder builder)
	{
		this.activity = application;
		this.handler = handler;
		this.dialogBuilder = builder;
	}

	@Override
	public void run()
	{
		handler.post(new PermissionDialogTask(this));
	}
}
