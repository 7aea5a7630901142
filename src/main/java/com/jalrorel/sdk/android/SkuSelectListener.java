/*
 * Records the tapped row as the selected SKU that the billing and consume listeners read. The cast
 * to SkuDetail matches the items that updateSkuList puts in the adapter.
 */
package com.jalrorel.sdk.android;

import android.view.View;
import android.widget.AdapterView;

import com.buongiorno.wrapper.billing.SkuDetail;

class SkuSelectListener implements AdapterView.OnItemClickListener{

	final Application application;

	SkuSelectListener(Application application)
	{
		this.application = application;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		view.setSelected(true);
		Application.setSelectedSku(application, (SkuDetail)parent.getItemAtPosition(position));

	}
}
