/*
 * AsyncTask whose doInBackground and onPostExecute delegate to runInBackground and handleResult.
 * As written both are empty, so running it only passes a null result from a worker thread to the
 * UI thread.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;

class LegacyInitTask extends AsyncTask<Void, Void, Void> {

	final AppCtrl appCtrl;
	
	LegacyInitTask( AppCtrl appCtrl )
	{
		super();
		this.appCtrl = appCtrl;
	}
	
	protected Void runInBackground(Void... arg0)
	{
		return null;
	}
	
	protected void handleResult(Void result)
	{
		// Called from onPostExecute on the UI thread
	}
	

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		handleResult(result);
	}
}
