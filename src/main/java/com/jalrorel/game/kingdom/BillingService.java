/*
 * Handles in-app billing against the market billing service. It binds to that service and builds
 * request objects for purchases, support checks, restores, purchase info and notification
 * confirmations. It also processes the billing intents delivered to onStart. Static fields hold
 * state shared with the request classes: marketService is the current binding, pendingRequests is
 * drained when a connection arrives, and requestsById maps request ids to requests awaiting a
 * RESPONSE_CODE intent.
 */
package com.jalrorel.game.kingdom;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {
	
	static MarketBillingInterface marketService;

	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	static HashMap<Long, Object> requestsById = new HashMap<Long, Object>();

	private boolean confirmNotifications(int startId, String[] notifyIds) {

		ConfirmRequest request = new ConfirmRequest(this, startId, notifyIds);
		return request.execute(false);
	}

	/**
	 * Returns the response code's ordinal when the request runs, 7 when it ran but has no response
	 * code, and 8 when execute(true) fails.
	 */
	public final int sendPurchaseRequest(String productId, String itemType) {

		PurchaseRequest request = new PurchaseRequest(this, productId, itemType);
		if (request.execute(true)) {
			request.finish();
			return (request.responseCode == null)
				? 7
				: request.responseCode.ordinal();
		}
		return 8;
	}

	private void handlePurchaseState(
			int startId,
			String signedData,
			String signature
	) {
		// A null parse result does nothing. Otherwise the work runs under PurchaseManager.lock:
		// only valid records that carry a notification id are confirmed, and finish runs whenever
		// at least one record was parsed, even if none were confirmed.
		ArrayList<PurchaseRecord> records = PurchaseParser.parse(
				signedData, signature
		);
		if (records != null) {
			synchronized (PurchaseManager.lock) {
				boolean written = false;
				ArrayList<String> keys = new ArrayList<String>();
				for (PurchaseRecord record : records) {
					written = true;
					if (
						PurchaseManager.isValid(record)
						&& record.notificationId != null
					) keys.add(record.notificationId);
				}
				if (! keys.isEmpty()) {
					confirmNotifications(
							startId,
							keys.toArray(new String[keys.size()])
					);
				}
				if (written) {
					PurchaseManager.finish();
				}
			}
		}
	}

	/**
	 * A SecurityException during binding is reported as false, the same as a refused bind.
	 */
	final boolean bindMarketService() {

		boolean bound = false;
		try {
			String name = "com.android.vending.billing.MarketBillingService.BIND";
			bound = bindService(new Intent(name), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		return bound;
	}

	public final boolean isBillingSupported() {

		boolean result = false;
		SupportCheck request = new SupportCheck(this);
		if (request.execute(false)) {
			request.finish();
			// Yields true only when the check runs and answers RESULT_OK.
			result = request.responseCode == ResponseCode.RESULT_OK;
		}
		return result;
	}

	/**
	 * Exposes attachBaseContext so a caller can set the context that this service's bindService
	 * and unbindService calls go through.
	 */
	public final void attachContext(Context context) {

		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		MarketBillingInterface marketService;
	    // Uses the local interface directly when the binder has one; otherwise the binder is
	    // wrapped in MarketServiceProxy.
	    if (service == null) {
	    	marketService = null;
	    } else {
	        IInterface iface = service.queryLocalInterface(
	        		"com.android.vending.billing.IMarketBillingService"
	        );
	        if ((iface == null) || !(iface instanceof MarketBillingInterface)) {
	                marketService = new MarketServiceProxy(service);
	        } else {
	        	marketService = (MarketBillingInterface) iface;
	        }
	    }
		this.marketService = marketService;
		// Removes finished requests from the head of the queue, tracking the largest start id.
		// Example: done requests with ids 3 and 5 are both removed, then stopSelf(5) runs, which
		// stops only if 5 is the latest start. An unfinished request stays queued, and the loop
		// ends to bind again.
		int maxStartId = -1;
		while (true) {
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				if (maxStartId >= 0) {
					stopSelf(maxStartId);
				}
				return;
			}
			if (!request.isDone()) {
				break;
			}
			pendingRequests.remove();
			if (maxStartId < request.getStartId()) {
				maxStartId = request.getStartId();
			}
		}
		// a request could not run yet, so connect to the market service again
		bindMarketService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		this.marketService = null;
	}

	public final boolean restoreTransactions() {

		boolean result = false;
		RestoreRequest request = new RestoreRequest(this);
		// Returns true whenever the restore request executes, regardless of its response code.
		if (request.execute(false)) {
			request.finish();
			result = true;
		}
		return result;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Unknown actions are ignored, and any exception, including from a null intent, is
		// swallowed.
		try {
			String action = intent.getAction();
			if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra(
						"notification_id"
				);
				confirmNotifications(startId, notifyIds);
			} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
				// Wraps the single id in an array so it takes the same shape as confirmations.
				String[] notifyIds = { intent.getStringExtra("notification_id") };
				new PurchaseInfoRequest(this, startId, notifyIds).execute(false);
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				handlePurchaseState(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// Missing extras default to request id -1 and RESULT_ERROR. The map entry is
				// removed even when no request was found.
				long requestId = intent.getLongExtra("request_id", -1L);
				ResponseCode responseCode = ResponseCode.fromValue(
						intent.getIntExtra(
								"response_code",
								ResponseCode.RESULT_ERROR.ordinal()
						)
				);
				BillingRequest request = (BillingRequest) requestsById.get(requestId);
				if (request != null) {
					request.onResponse(responseCode);
				}
				requestsById.remove(Long.valueOf(requestId));
			}
		} catch (Exception e) {}
	}

	public final void unbindMarketService() {

		// Unbind errors, such as unbinding while not bound, are swallowed.
		try {
			unbindService(this);
		} catch (Exception e) {}
	}
}
