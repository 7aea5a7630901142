/*
 * Runs BillingHelper.doAuthActions for the activity on the AsyncTask pool when clicked, so the UI
 * thread is not blocked; any exception is dropped.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;
import android.view.View;

import com.buongiorno.wrapper.billing.BillingHelper;

class AuthClickListener implements View.OnClickListener {
	final Application application;

	@Override
	public void onClick(View v)
	{
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					BillingHelper.doAuthActions(application);
				}
				catch (Exception e)
				{
				}
			}
		});

	}

	AuthClickListener(Application application)
	{
		this.application = application;
	}
}
