/*
 * Opens subscription management through Application.manageSubs, on the UI thread where the click
 * arrives.
 */
package com.jalrorel.sdk.android;

import android.view.View;

class ManageSubsClickListener implements View.OnClickListener {

	final Application application;

	ManageSubsClickListener(Application application)
	{
		this.application = application;
	}

	@Override
	public void onClick(View v)
	{
		application.manageSubs();
	}
}
