/*
 * Posted by Application.consumePurchase through runOnUiThread after a consume; it shows the
 * remaining purchases by setting the fetched list as the adapter.
 */
package com.jalrorel.sdk.android;

import android.widget.ListView;

import java.util.ArrayList;

class SkuListReloadTask implements Runnable {
	final Application application;
	final ListView listView;
	final ArrayList skus;

	SkuListReloadTask(Application application, ListView listView, ArrayList skus)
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
