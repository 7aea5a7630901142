/*
 * Starts the billing activity for the SKU picked in the list, after passing its product id and
 * type to BillingHelper.setInfo. The selection is set by SkuSelectListener and read through
 * Application.getSelectedSku, and a click with nothing selected does nothing.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.view.View;

import com.buongiorno.wrapper.MainApplication;
import com.buongiorno.wrapper.StartActivity;
import com.buongiorno.wrapper.billing.BillingActivity_;
import com.buongiorno.wrapper.billing.BillingHelper;

class BillingClickListener implements View.OnClickListener {
	final Application application;

	BillingClickListener(Application application)
	{
		this.application = application;
	}

	@Override
	public void onClick(View v)
	{

		if (Application.getSelectedSku(application) != null) {
			Intent mainIntent = new Intent(MainApplication.context, BillingActivity_.class);
			BillingHelper.setInfo(3,"com.example.android.billingtest.trivialdrivesample.huawei",Application.getSelectedSku(application).productId,Application.getSelectedSku(application).type,"YOUR_DEVELOPER_KEY");

			 StartActivity.startActivityForResult(application,mainIntent, 0);
		}
	}
}
