/*
 * Posted by Application.retrievePurchases through runOnUiThread; it sets the already-fetched
 * purchase list as the list view's adapter, so it has to run on the UI thread.
 */
package com.jalrorel.sdk.android;

import android.widget.ListView;

import java.util.ArrayList;

class SkuListRefreshTask implements Runnable {
	final Application application;
	final ListView listView;
	final ArrayList skus;

	SkuListRefreshTask(Application application, ListView listView, ArrayList skus)
	{
		this.application = application;
		this.listView = listView;
		this.skus = skus;
	}
	@Override
	public void run()
	{
		Application.updateSkuList(application, listView, skus);
	}
}
