/*
 * Fetches SKU details on the AsyncTask pool and fills the given list view through
 * Application.retriveSkuDetails, which posts only the adapter update to the UI thread.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

class SkuRetrieveClickListener implements View.OnClickListener {

	final Application application;
	final ListView listView;

	SkuRetrieveClickListener(Application application, ListView listView)
	{
		this.application = application;
		this.listView = listView;
	}

	@Override
	public void onClick(View v)
	{
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				application.retriveSkuDetails("com.example.android.billingtest.trivialdrivesample.huawei", listView);
			}
		});
	}
}
