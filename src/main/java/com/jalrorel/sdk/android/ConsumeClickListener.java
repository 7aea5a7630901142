/*
 * With a SKU selected, consumes its purchase on the AsyncTask pool through
 * Application.consumePurchase, which then redraws the list with the remaining purchases; with no
 * selection a click does nothing.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

class ConsumeClickListener   implements View.OnClickListener {
	final Application application;
	final ListView listView;

	@Override
	public void onClick(View v)
	{
		if (Application.getSelectedSku(application) != null) {
			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					application.consumePurchase("com.example.android.billingtest.trivialdrivesample.huawei", Application.getSelectedSku(application).title,  Application.getSelectedSku(application).productId, listView);
				}
			});
		}
	}

	ConsumeClickListener(Application application, ListView listView)
	{
		this.application = application;
		this.listView = listView;
	}
}
