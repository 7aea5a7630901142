/*
 * Routes broadcasts from one receiver by intent action. Install referrers go to the analytics
 * receiver, the three market billing actions go to BillingBroadcastHandler, and the Amazon
 * purchasing notification goes to its ResponseReceiver. A fresh handler is created for each
 * broadcast, and null intents or other actions are ignored.
 */
package com.jalrorel.game.kingdom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.ResponseReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;

public class CommonReceiver extends BroadcastReceiver {
	
	private static String installReferrerAction = "com.android.vending.INSTALL_REFERRER";
	private static String inAppNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";
	private static String responseCodeAction = "com.android.vending.billing.RESPONSE_CODE";
	private static String purchaseStateAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static String amazonNotifyAction = "com.amazon.inapp.purchasing.NOTIFY";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent == null) return;
		String action = intent.getAction();
		// Each comparison puts the constant first, so a null action matches nothing instead of
		// throwing.
		if (installReferrerAction.equals(action)) {
			(new AnalyticsReceiver()).onReceive(context, intent);
		} else if (
				inAppNotifyAction.equals(action) ||
				responseCodeAction.equals(action) ||
				purchaseStateAction.equals(action)
		) {
			(new BillingBroadcastHandler()).handle(context, intent);
		} else if (amazonNotifyAction.equals(action)) {
			(new ResponseReceiver()).onReceive(context, intent);
		}
	}
}
