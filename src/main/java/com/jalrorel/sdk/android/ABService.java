package com.jalrorel.sdk.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.security.SecureRandom;

import javax.microedition.marketbilling.AndroidMarketBillingBase;

/**
 * Android Market in-app billing service (IMarketBillingService): binds to the market's billing
 * service and sends it billing requests. The answers to purchases and restores arrive later as
 * broadcasts (see BillingReceiver).
 * <p>
 * Binding completes on the UI thread, so the requests are meant to be made from another thread.
 */
public class ABService implements ServiceConnection {
	/**
	 * Interface token written before each call; it must match the remote interface name exactly.
	 */
	private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
	/**
	 * Milliseconds getService waits for onServiceConnected before returning without a binder.
	 */
	private static final long BIND_TIMEOUT = 5000;

	/** Response code 0: the request was accepted. */
	private static final int RESULT_OK = 0;
	/** Returned when the service answered without a response code. */
	private static final int RESULT_NO_RESPONSE = 7;
	/** Returned when the request could not be sent (no billing service). */
	private static final int RESULT_NOT_SENT = 8;

	/**
	 * Source of the random nonce sent with restore and purchase-information requests.
	 */
	private static final SecureRandom random = new SecureRandom();

	private Context context = null;
	private IBinder service = null;
	private boolean bound = false;

	public void setContext(Context context) {
		this.context = context;
	}

	/** @return true when the market's billing service supports in-app billing */
	public boolean checkBillingSupported() {
		final Bundle response = sendBillingRequest(makeRequest("CHECK_BILLING_SUPPORTED"));
		// No service and a missing response code both count as unsupported.
		return response != null && response.getInt("RESPONSE_CODE", RESULT_NO_RESPONSE) == RESULT_OK;
	}

	/**
	 * Starts the market's purchase screen for the product.
	 * 
	 * @return the market's response code (0 when the purchase screen was started), 7 without one,
	 *         8 when the request could not be sent
	 */
	public int requestPurchase(String productId, String developerPayload) {
		final Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		if (developerPayload != null) {
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
		final Bundle response = sendBillingRequest(request);
		if (response == null) {
			return RESULT_NOT_SENT;
		}
		final int code = response.getInt("RESPONSE_CODE", RESULT_NO_RESPONSE);
		final PendingIntent purchaseIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		// The purchase screen starts only for code 0 with an intent; any other code is just
		// returned.
		if (code == RESULT_OK && purchaseIntent != null) {
			AndroidMarketBillingBase.sendPendingIntent(purchaseIntent, new Intent());
		}
		return code;
	}

	/** Asks the market to send again the state of every purchase of the user. */
	public boolean restoreTransactions() {
		final Bundle request = makeRequest("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", random.nextLong());
		return sendBillingRequest(request) != null;
	}

	/** Asks for the signed purchase state of notified purchases. */
	public boolean getPurchaseInformation(String[] notifyIds) {
		final Bundle request = makeRequest("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", random.nextLong());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return sendBillingRequest(request) != null;
	}

	/** Tells the market that the notified purchases were taken, so it stops sending them. */
	public boolean confirmNotifications(String[] notifyIds) {
		final Bundle request = makeRequest("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return sendBillingRequest(request) != null;
	}

	public synchronized void unbind() {
		if (bound) {
			try {
				// Unbinding may throw when the service is already gone; bound is cleared either
				// way.
				context.unbindService(this);
			} catch (Exception e) {
			}
			bound = false;
		}
		service = null;
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = binder;
		// Wakes getService, which waits on this object for the binder.
		notifyAll();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// bound stays true, so the next request waits for the system to reconnect rather than
		// binding again.
		service = null;
	}

	private Bundle makeRequest(String method) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return request;
	}

	/** Binds when needed and waits for the connection, at most BIND_TIMEOUT. */
	private synchronized IBinder getService() {
		// Without a context nothing is bound and null is returned.
		if (service == null && context != null) {
			if (!bound) {
				try {
					final Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
					intent.setPackage("com.android.vending");
					// bindService gives false when no market billing service answers the intent;
					// then nothing is waited for.
					bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
				} catch (SecurityException e) {
					bound = false;
				}
			}
			final long end = SystemClock.uptimeMillis() + BIND_TIMEOUT;
			// Loops because wait may return early; the deadline uses uptime, which clock changes
			// do not move.
			while (bound && service == null && SystemClock.uptimeMillis() < end) {
				try {
					// At least 1 ms: wait(0) would wait with no limit.
					wait(Math.max(1, end - SystemClock.uptimeMillis()));
				} catch (InterruptedException e) {
					// An interrupt ends the wait; service may then still be null.
					break;
				}
			}
		}
		return service;
	}

	/**
	 * IMarketBillingService.sendBillingRequest(Bundle) through the binder.
	 * 
	 * @return the service's answer, or null when there is no service or the call failed
	 */
	private Bundle sendBillingRequest(Bundle request) {
		// Called outside the lock and may block up to BIND_TIMEOUT, so not from the UI thread,
		// where onServiceConnected is delivered.
		final IBinder binder = getService();
		if (binder == null) {
			return null;
		}
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			// Flag 1 says a non-null Bundle follows, the binder layout for a parcelable argument.
			data.writeInt(1);
			request.writeToParcel(data, 0);
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows an exception raised by the service; it is caught below and gives null.
			reply.readException();
			// A 0 flag means the service returned no Bundle; an empty one is returned, so callers
			// still count the request as sent.
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
		} catch (Exception e) {
			return null;
		} finally {
			// Both parcels are recycled on every path, also after a failed transact.
			reply.recycle();
			data.recycle();
		}
	}
}
