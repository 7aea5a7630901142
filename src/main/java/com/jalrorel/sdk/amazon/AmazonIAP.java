/*
 * Wraps the PurchasingService in-app purchase library behind a singleton. init stores the SKUs,
 * listener and settings, opens the purchase and entitlement stores, registers PurchasingCallbacks
 * and requests product data, user data and purchase updates. Each library callback is handed to a
 * new thread that takes the shared callbacks lock, so the handle methods run one at a time.
 * Purchases and updates go through handleReceipt2, which splits consumables from entitlements,
 * checks each uncancelled receipt online in verifyReceipt, records it and notifies fulfillment
 * before calling onPurchase. purchase allows one request in flight, tracked in pendingSku until
 * the purchase response arrives, and init must run before purchase, onResume or onPause do any
 * work.
 */
package com.jalrorel.sdk.amazon;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an instance.
 */
public final class AmazonIAP {

	/**
	 * Receives every result. Calls come from worker threads, not from the thread that called init
	 * or purchase; the exception is onInited, which runs inside init.
	 */
	public static interface StateListener {
		public void onInited(boolean ok);

		public void onGotSkuDetails(ProductInfo[] details);

		public void onPurchase(String sku);

		public void onRefund(String sku);

		/**
		 * sku may be the SKU passed to purchase when the receipt carries none, and it may be null.
		 */
		public void onError(String sku, Error err);
	}

	/**
	 * Result of purchase(). Only OK means a request was actually sent to the library; the real
	 * outcome arrives later through StateListener.
	 */
	public static enum PurchaseResponseCode {
		OK,
		PRODUCT_NOT_SUPPORTED,
		NOT_INITED,
		GENERAL_ERROR,
		IN_PROGRESS;

		public final boolean isSuccess() {
			return this == OK;
		}
	}

	/**
	 * Carries a numeric code and a text to onError. The code is either a RequestStatus ordinal or
	 * one of the fixed values 101 and 111 set in handlePurchaseResponse.
	 */
	public static final class Error {
		private int code;
		private String message;

		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Uses the status ordinal as the code and its name as the message, so FAILED gives its
		 * ordinal and the text "FAILED". A null status falls back to 111 and "111".
		 */
		private Error(PurchaseResponse.RequestStatus status) {
			this.code = status == null ? 111 : status.ordinal();
			this.message = status == null ? "111" : status.toString();
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Returns false whatever the code.
		 */
		public boolean isUserCanceled() {
			return false;
		}

		/**
		 * True only for the error built when handleReceipt2 throws VerifyException while a
		 * purchase response is handled.
		 */
		public boolean isOnlineVerifyFailed() {
			return code == 101;
		}

		public String toString() {
			return "Error {code=" + code + ", message='" + message + "'}";
		}
	}

	/**
	 * Plain holder filled by processSkuDetails. sku comes from the configured list; price, title
	 * and description come straight from the library Product.
	 */
	public static class ProductInfo {
		public String sku = null;
		public String price = null;

		public String name = null;
		public String description = null;

		public ProductInfo() {
		}

		public ProductInfo(String sku, String price, String name, String descr) {
			this.sku = sku;
			this.price = price;
			this.name = name;
			this.description = descr;
		}

		public String toString() {
			return ("{" + "AmIap_ PI: " + "'" + sku + "', " + "'" + price
					+ "','" + name + "','" + description + "'" + "}");
		}
	}

	private static final String TAG = "AmIap_";

	/**
	 * These byte tables become strings through the platform default charset when verifyReceipt
	 * uses them. responseSuffix ends the expected-response source, defaultVerifyUrl is used when
	 * no verify URL was given, and queryTemplate supplies the query whose bracketed tokens
	 * verifyReceipt replaces.
	 */
	private static final byte[] responseSuffix = new byte[] { 116, 114, 117, 101 };
	private static final byte[] defaultVerifyUrl = new byte[] { 104, 116, 116,
			112, 58, 47, 47, 99, 104, 107, 46, 104, 101, 114, 111, 99,
			114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 116, 111, 114,
			101, 95, 118, 101, 114, 105, 102, 121, 47 };
	private static final byte[] queryTemplate = new byte[] { 118, 61, 50, 38,
			97, 99, 116, 105, 111, 110, 61, 115, 116, 111, 114, 101, 95,
			118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91,
			100, 93, 38, 115, 105, 103, 110, 61, 91, 115, 93, 38, 116,
			105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95,
			105, 100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114,
			101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38, 116, 97,
			103, 61, 91, 116, 97, 103, 93 };

	/**
	 * URL-encodes as UTF-8 and turns the form-style "+" into "%20", so "a b" becomes "a%20b". A
	 * null input is returned as null, and if encoding throws, the input comes back unchanged.
	 */
	private static final String encodeParam(String s) {
		if (s != null) {
			try {
				s = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * Thrown when verifyReceipt rejects a receipt. Callers report it as a verification failure,
	 * not as a refund.
	 */
	private static final class VerifyException extends Exception {
		public VerifyException() {
		}

		public VerifyException(String msg) {
			super(msg);
		}
	}

	/**
	 * Thrown after a cancelled receipt has been processed, so callers report it through onRefund
	 * instead of onPurchase.
	 */
	private static final class RefundException extends Exception {
		public RefundException() {
		}

		public RefundException(String msg) {
			super(msg);
		}
	}

	/**
	 * Registered with PurchasingService. Each callback only starts a worker thread and returns.
	 * All workers synchronize on lock, so the handle methods never overlap, but they may run in
	 * whatever order the threads acquire the lock.
	 */
	final class PurchasingCallbacks implements PurchasingListener {
		/**
		 * The single monitor shared by the four task classes below.
		 */
		final Object lock = new Object();

		private PurchasingCallbacks() {
		}

		@Override
		public void onUserDataResponse(final UserDataResponse response) {
			(new UserDataTask(this, response)).start();
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {
			(new PurchaseTask(this, response)).start();
		}

		@Override
		public void onProductDataResponse(final ProductDataResponse response) {
			(new ProductDataListenerTask(this, response)).start();
		}

		@Override
		public void onPurchaseUpdatesResponse(
				final PurchaseUpdatesResponse response) {
			(new PurchaseUpdatesTask(this, response)).start();
		}
	}

	/** Handles a user data response off the caller's thread, one response at a time. */
	private final class UserDataTask extends Thread {
		private final PurchasingCallbacks callbacks;
		private final UserDataResponse response;

		UserDataTask(final PurchasingCallbacks callbacks, final UserDataResponse response) {
			this.callbacks = callbacks;
			this.response = response;
		}

		@Override
		public void run() {
			synchronized (callbacks.lock) {
				handleUserDataResponse(response);
			}
		}
	}

	/** Handles a purchase response off the caller's thread, one response at a time. */
	private final class PurchaseTask extends Thread {
		private final PurchasingCallbacks callbacks;
		private final PurchaseResponse response;

		PurchaseTask(final PurchasingCallbacks callbacks, final PurchaseResponse response) {
			this.callbacks = callbacks;
			this.response = response;
		}

		@Override
		public void run() {
			synchronized (callbacks.lock) {
				handlePurchaseResponse(response);
			}
		}
	}

	/** Handles a product data response off the caller's thread, one response at a time. */
	private final class ProductDataListenerTask extends Thread {
		private final PurchasingCallbacks callbacks;
		private final ProductDataResponse response;

		ProductDataListenerTask(final PurchasingCallbacks callbacks, final ProductDataResponse response) {
			this.callbacks = callbacks;
			this.response = response;
		}

		@Override
		public void run() {
			synchronized (callbacks.lock) {
				handleProductDataResponse(response);
			}
		}
	}

	/** Handles a purchase updates response off the caller's thread, one response at a time. */
	private final class PurchaseUpdatesTask extends Thread {
		private final PurchasingCallbacks callbacks;
		private final PurchaseUpdatesResponse response;

		PurchaseUpdatesTask(final PurchasingCallbacks callbacks, final PurchaseUpdatesResponse response) {
			this.callbacks = callbacks;
			this.response = response;
		}

		@Override
		public void run() {
			synchronized (callbacks.lock) {
				handlePurchaseUpdatesResponse(response);
			}
		}
	}

	/** Passes the products of a successful product data response on to the state listener. */
	private static final class ProductDataTask extends Thread {
		private final AmazonIAP iap;
		private final ProductDataResponse response;

		ProductDataTask(final AmazonIAP iap, final ProductDataResponse response) {
			this.iap = iap;
			this.response = response;
		}

		@Override
		public void run() {
			// Runs on its own thread, which does not hold callbacks.lock, so processSkuDetails can
			// overlap with the other handlers.
			iap.processSkuDetails(response.getProductData());
		}
	}

	/**
	 * Created lazily by getInstance.
	 */
	private static volatile AmazonIAP instance = null;

	/**
	 * One listener object for the whole lifetime of the instance; its lock serializes all callback
	 * handling.
	 */
	private final PurchasingCallbacks purchasingListener = new PurchasingCallbacks();

	/**
	 * Configured SKUs from init, held by reference. Both the product data request and
	 * processSkuDetails read it.
	 */
	private Vector<String> skus = null;

	private Activity activity = null;

	/**
	 * Opened in onResume and closed in onPause. Consumable purchase records are looked up by
	 * receipt id and user id.
	 */
	private PurchaseDataSource purchaseData = null;

	/**
	 * Opened and closed together with purchaseData. It holds entitlement records with their
	 * purchase and cancel times.
	 */
	private EntitlementsDataSource entitlementsData = null;

	private StateListener stateListener = null;

	/**
	 * When false, most log calls shrink to short markers and the sandbox id substitution in
	 * verifyReceipt is skipped.
	 */
	private boolean debugLogging = false;

	private String gameId = null;

	/**
	 * May be null or empty; verifyReceipt then falls back to defaultVerifyUrl.
	 */
	private String verifyUrl = null;

	/**
	 * Set once by init and never cleared, so a second init throws even after deinit.
	 */
	private boolean initialized = false;

	/**
	 * Last user id from a user data response. verifyReceipt uses it when a receipt's user data has
	 * a blank id.
	 */
	private String currentUserId = null;

	/**
	 * SKU of the purchase request in flight. purchase sets it, handlePurchaseResponse clears it
	 * first thing, and it serves as the error SKU when the receipt carries none.
	 */
	private String pendingSku = null;

	/**
	 * Lazily creates the one instance. Being synchronized, concurrent first calls still share a
	 * single object.
	 */
	public static synchronized AmazonIAP getInstance() {
		if (instance == null) {
			instance = new AmazonIAP();
		}
		return instance;
	}

	private AmazonIAP() {
	}

	/**
	 * Needs activity to be set, so it is only called from init after the fields are stored.
	 */
	private void setupIap() {
		if (debugLogging)
			Log.d(TAG, "AmIap_setupIAP: registering PurchasingListener");
		PurchasingService.registerListener(activity.getApplicationContext(),
				purchasingListener);

		if (debugLogging)
			Log.d(TAG, "AmIap_IS_SANDBOX_MODE:"
					+ PurchasingService.IS_SANDBOX_MODE);
		// Blank entries are dropped by their trimmed length but added untrimmed, and the set
		// removes duplicates. For example, ["a", " ", "a"] sends {"a"}.
		if (skus != null) {
			final Set<String> productSkus = new HashSet<String>();
			for (String sku : skus) {
				if (sku.trim().length() > 0) {
					productSkus.add(sku);
				}
			}

			if (debugLogging) {
				Log.d(TAG,
						"AmIap_setupIAP: call getProductData for skuSet: "
								+ productSkus);
			}

			// The answer comes back through onProductDataResponse on a worker thread.
			PurchasingService.getProductData(productSkus);
		}
	}

	/**
	 * Only a successful status leads to onGotSkuDetails. On FAILED or NOT_SUPPORTED the listener
	 * hears nothing and no new request is made here.
	 */
	private final void handleProductDataResponse(
			final ProductDataResponse productDataResponse) {
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK+ onProductDataResponse: " +
					"RequestStatus (" + status + "), " + "ProductDataResponse("
					+ productDataResponse + ")" + "\n");
		} else {
			Log.d(TAG, "AmIap_.oPDR_p");
		}
		switch (status) {
		case SUCCESSFUL:
			// Product details are handed to ProductDataTask, so the listener call happens on yet
			// another thread.
			if (debugLogging) {
				Log.d(TAG,
						"AmIap_onProductDataResponse: successful.  The item data map in this response includes the valid SKUs: "
								+ productDataResponse.getProductData());
			}

			(new ProductDataTask(this, productDataResponse)).start();

			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "AmIap_onProductDataResponse: failed, should retry request");
			break;
		}

		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK- onProductDataResponse" + "\n");
		}
	}

	/**
	 * Clears pendingSku before anything else, keeping the old value for error reporting. purchase
	 * therefore accepts a new request even if the handling below throws.
	 */
	private final void handlePurchaseResponse(PurchaseResponse purchaseResponse) {
		final String prevPendingSku = pendingSku;
		pendingSku = null;

		final String requestId = purchaseResponse.getRequestId().toString();
		final String userId = purchaseResponse.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK+ onPurchaseResponse: requestId ("
					+ requestId + ") userId (" + userId
					+ ") purchaseRequestStatus (" + status + ")" + "\n");
		} else {
			Log.d(TAG, "AmIap_.oPR_p");
		}

		// At most one of error and wasRefund ends up set. If neither is set, nothing more is
		// reported here; any onPurchase call has already happened inside handleReceipt2.
		Error error = null;
		boolean wasRefund = false;

		switch (status) {
		// Falls through into SUCCESSFUL with no break. Before that, it asks for purchase updates
		// with reset true, so the earlier purchase also comes back through
		// handlePurchaseUpdatesResponse.
		case ALREADY_PURCHASED:
			// Request purchase updates, then handle the receipt like a
			// successful purchase.
			PurchasingService.getPurchaseUpdates(true);

		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();

			if (debugLogging) {
				Log.d(TAG, "AmIap_ onPurchaseResponse: receipt:" + receipt);
			}

			if (receipt != null) {
				if (debugLogging)
					Log.d(TAG,
							"AmIap_ onPurchaseResponse: receipt json:"
									+ receipt.toJSON());

				try {
					// A verification failure maps to Error code 101, a cancelled receipt to a
					// refund, and any other throwable to code 111.
					handleReceipt2(receipt, purchaseResponse.getUserData());
					wasRefund = false;
				} catch (VerifyException ve) {
					if (debugLogging)
						Log.d(TAG,
								"AmIap_ onPurchaseResponse: MyOnlineVerifyException set error!");
					error = new Error(101,
							"Purchase cannot be verified, please retry later.");
					ve.printStackTrace();
				} catch (RefundException re) {
					if (debugLogging)
						Log.d(TAG,
								"AmIap_ onPurchaseResponse: MyOnlineVerifyException set refund!");
					wasRefund = true;
					re.printStackTrace();
				} catch (Throwable th) {
					Log.e(TAG, "AmIap_ onPurchaseResponse: Throwable set error!");
					error = new Error(111,
							"Purchase cannot be processed, please retry later.");
					th.printStackTrace();
				}
			} else {
				Log.e(TAG, "AmIap_ onPurchaseResponse: receipt is null");
				error = new Error(111, "unknown1");
			}

			break;

		// Falls through so the error is built from the INVALID_SKU status.
		case INVALID_SKU:
			Log.d(TAG,
					"AmIap_onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");

			// Not break to set error.

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG,
					"AmIap_onPurchaseResponse: failed so remove purchase request from local storage");
			error = new Error(status);
			break;
		}

		// Listener calls are wrapped so an exception from client code does not escape the worker
		// thread.
		try {
			if (error != null) {
				if (debugLogging)
					Log.d(TAG, "AmIap_onPurchaseResponse: error != null: "
							+ error);
				String sku;
				if (purchaseResponse.getReceipt() != null) {
					sku = purchaseResponse.getReceipt().getSku();
				} else {
					sku = null;
				}

				// For example, after purchase("gold"), a failed response without a receipt reports
				// onError("gold", error).
				if (sku == null || sku.trim().length() == 0)
					sku = prevPendingSku;

				stateListener.onError(sku, error);
			} else if (wasRefund) {
				if (debugLogging)
					Log.d(TAG, "AmIap_onPurchaseResponse: refund!");

				// wasRefund is only set inside the receipt != null branch above.
				final String sku = purchaseResponse.getReceipt().getSku();
				stateListener.onRefund(sku);
			}
		} catch (Throwable th) {
			Log.e(TAG, "AmIap_ onPR stateListener err th=" + th);
			th.printStackTrace();
		}

		if (debugLogging)
			Log.d(TAG, "AmIap_ CLBCK- onPurchaseResponse"+"\n");
	}

	/**
	 * Handles each receipt on its own, so one failure does not stop the rest. Verification
	 * failures and other throwables are only logged and produce no listener call, while
	 * cancellations produce onRefund.
	 */
	private final void handlePurchaseUpdatesResponse(
			final PurchaseUpdatesResponse response) {
		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK+ onPurchaseUpdatesResponse: requestId ("
					+ response.getRequestId()
					+ ") purchaseUpdatesResponseStatus ("
					+ response.getRequestStatus() + ") userId ("
					+ response.getUserData().getUserId() + ")" + "\n");
		} else {
			Log.d(TAG, "AmIap_.oPUR_p");
		}

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			for (final Receipt receipt : response.getReceipts()) {
				try {
					handleReceipt2(receipt, response.getUserData());
				} catch (VerifyException ve) {
					ve.printStackTrace();
				} catch (RefundException re) {
					re.printStackTrace();
					Log.d(TAG,
							"AmIap_onPurchaseUpdatesResponse: refund!");

					if (stateListener != null)
						stateListener.onRefund(receipt.getSku());
				} catch (Throwable th) {
					Log.e(TAG, "AmIap_ onPurchaseUpdatesResponse: Throwable set error!");

					th.printStackTrace();
				}
			}

			// Pages through the history: reset false continues where the last response stopped,
			// and the next page arrives as another callback handled by this same method.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			}

			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG,
					"AmIap_onPurchaseUpdatesResponse: failed, should retry request"
							+ ", status=" + status);
			break;
		}

		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK- onPurchaseUpdatesResponse" + "\n");
		}
	}

	/**
	 * Dispatches by product type. Subscriptions return without an exception, so callers treat them
	 * as handled, with no listener call.
	 */
	private void handleReceipt2(final Receipt receipt, final UserData userData)
			throws VerifyException, RefundException {
		if (debugLogging)
			Log.d(TAG, "AmIap_  handleReceipt(" + receipt + ", " + userData
					+ ") " + "\n");

		switch (receipt.getProductType()) {
		case CONSUMABLE:
			handleConsumablePurchase(receipt, userData);
			break;

		case ENTITLED:
			handleEntitlementPurchase(receipt, userData);
			break;

		case SUBSCRIPTION:
			System.out.println("AmIap_ handleReceipt skip SUBSCRIPTION");
			break;
		}
	}

	/**
	 * A cancelled receipt becomes a RefundException. A verified receipt that already has a stored
	 * record not yet FULFILLED or UNAVAILABLE only gets fulfillment re-sent, without onPurchase;
	 * new ones go through fulfillConsumable.
	 */
	public void handleConsumablePurchase(final Receipt receipt,
			final UserData userData) throws VerifyException, RefundException {
		if (receipt.isCanceled()) {
			cancelConsumable(receipt, userData);
			throw new RefundException("handleConsumablePurchase Canceled");
		} else {
			if (verifyReceipt(receipt, userData)) {
				if (isPendingPurchase(receipt.getReceiptId(), userData)) {
					// already recorded and not yet fulfilled: just notify
					// fulfillment
					PurchasingService.notifyFulfillment(
							receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				} else {
					fulfillConsumable(receipt, userData);
				}
			} else { // can't verify
				throw new VerifyException("handleConsumablePurchase can't verify");
			}
		}
	}

	/**
	 * Stores -1 for a missing purchase date and for a receipt that is not cancelled.
	 * revokeEntitlement reads that same -1 as "not revoked".
	 */
	private void recordEntitlement(final Receipt receipt, final String userId) {
		final long purchaseDate = receipt.getPurchaseDate() != null ? receipt
				.getPurchaseDate().getTime()
				: -1L;
		final long cancelDate = receipt.isCanceled() ? receipt.getCancelDate()
				.getTime() : -1L;
		entitlementsData.insertOrUpdateEntitlementRecord(
				receipt.getReceiptId(), userId, receipt.getSku(), purchaseDate,
				cancelDate);
	}

	/**
	 * A failed or unsupported status clears currentUserId, so verifyReceipt stops substituting an
	 * id from an earlier response.
	 */
	private final void handleUserDataResponse(
			UserDataResponse userDataResponse) {
		if (debugLogging) {
			Log.d(TAG,
					"AmIap_ CLBCK+ onUserDataResponse: requestId ("
							+ userDataResponse.getRequestId()
							+ ") userIdRequestStatus: "
							+ userDataResponse.getRequestStatus() + ")" + "\n");
		} else {
			Log.d(TAG, "AmIap_.oUDR_p");
		}

		UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
		final String userId;
		final String marketplace;

		switch (status) {
		case SUCCESSFUL:
			userId = userDataResponse.getUserData().getUserId();
			marketplace = userDataResponse.getUserData().getMarketplace();
			Log.d(TAG, "AmIap_onUserDataResponse: get user id (" + userId
					+ ", marketplace (" + marketplace + ") ");

			updateUserId(userId, marketplace);
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "AmIap_onUserDataResponse failed, status code is "
					+ status);
			updateUserId((String) null, (String) null);
			break;
		}

		if (debugLogging) {
			Log.d(TAG, "AmIap_ CLBCK- onUserDataResponse)" + "\n");
		}
	}

	/**
	 * A null id clears the stored one. Any other id is stored, so afterwards currentUserId equals
	 * userId in every case.
	 */
	private void updateUserId(final String userId, final String marketplace) {
		if (userId == null) {
			currentUserId = null;
		} else {
			if (currentUserId == null || !userId.equals(currentUserId))
				currentUserId = userId;
		}
	}

	/**
	 * 
	 * @param pds
	 *            product data map that may contain both valid and invalid SKU;
	 *            only products for the configured SKUs are passed on as the
	 *            details array
	 */
	private final void processSkuDetails(Map<String, Product> pds) {
		// Walks the configured SKUs, not the map, so the array follows init's order. SKUs missing
		// from the map and map entries that were not configured are left out. For example, skus
		// ["a", "", "b"] with a map holding a and c gives one ProductInfo, for a.
		if (debugLogging)
			Log.d(TAG, "AmIap_pSD:" + pds);

		ProductInfo[] arr = null;

		try {
			final Vector<ProductInfo> vec = new Vector<ProductInfo>();

			final Vector<String> skus = this.skus;
			if (skus != null && skus.size() > 0) {
				Iterator<String> skuIt = skus.iterator();
				while (skuIt.hasNext()) {
					final String sku = skuIt.next();
					if (sku != null && sku.length() > 0) {
						try {
							final Product skuProduct = pds.get(sku);
							if (skuProduct != null) {
								final ProductInfo pi = new ProductInfo();
 							    pi.sku = sku;
							    pi.price = skuProduct.getPrice();
							    pi.name = skuProduct.getTitle();
							    pi.description = skuProduct.getDescription();

							    vec.add (pi);
							    
							    if (debugLogging)
							    	Log.d(TAG, "AmIap_pSD *** dtls:'" + pi + "'");
							}
						} catch (Throwable th) {
							Log.e(TAG, "AmIap_pSD error 1 " + th);
							th.printStackTrace();
						}
					}
				}
			}
			
			// If anything before this throws, arr stays null and the listener receives null
			// instead of an array.
			arr = new ProductInfo[vec.size()];
			for (int i=0; i < arr.length; i++) {
				arr[i] = vec.elementAt (i);
			}
		} catch (Throwable th) {
			Log.e(TAG, "AmIap_pSD error 2 " + th);
			th.printStackTrace();
		}

		stateListener.onGotSkuDetails((ProductInfo[]) arr);
	}

	/**
	 * True when a record exists for this receipt and user and its status is neither FULFILLED nor
	 * UNAVAILABLE.
	 */
	private boolean isPendingPurchase(final String receiptId,
			final UserData userData) {
		final PurchaseDataSource.PurchaseRecord rec = purchaseData
				.getPurchaseRecord(receiptId, userData.getUserId());
		return rec != null
				&& PurchaseDataSource.PurchaseStatus.FULFILLED != rec.getStatus()
				&& PurchaseDataSource.PurchaseStatus.UNAVAILABLE != rec
						.getStatus();
	}

	/**
	 * Returns the data source's result; fulfillConsumable relies on it to decide whether to notify
	 * and call onPurchase.
	 */
	private boolean updatePurchaseStatus(final String receiptId,
			final PurchaseDataSource.PurchaseStatus oldStatus,
			final PurchaseDataSource.PurchaseStatus newStatus) {
		return purchaseData.updatePurchaseStatus(receiptId, oldStatus, newStatus);
	}

	/**
	 * Unlike consumables there is no pending check: every verified entitlement is written again by
	 * insert-or-update and reported through onPurchase, including on each purchase update pass.
	 */
	private void handleEntitlementPurchase(final Receipt receipt,
			final UserData userData) throws VerifyException, RefundException {
		if (receipt.isCanceled()) {
			revokeEntitlement(receipt, userData.getUserId());
			throw new RefundException("handleEntitlementPurchase Canceled");
		} else {
			if (verifyReceipt(receipt, userData)) {
				fulfillEntitlement(receipt, userData);
			} else { // can't verify
				throw new VerifyException("handleEntitlementPurchase can't verify");
			}
		}
	}

	/**
	 * With no receipt id, the latest record for the user and SKU stands in, and its receipt id is
	 * used for the cancellation.
	 */
	private void revokeEntitlement(final Receipt receipt, final String userId) {
		String receiptId = receipt.getReceiptId();
		EntitlementsDataSource.EntitlementRecord rec = null;

		if (receiptId == null) {
			rec = entitlementsData.getLatestEntitlementRecordBySku(
					userId, receipt.getSku());
			receiptId = rec.getReceiptId();
		} else {
			rec = entitlementsData.getEntitlementRecordByReceiptId(receiptId);
		}

		// If the EntitlementRecord is not in the database or it is in the db
		// and the entitlement is already revoked, we return.
		if (rec == null
				|| (rec.getCancelDate() != -1 && rec.getCancelDate() <= System
						.currentTimeMillis())) {
			return;
		}

		/*
		 * If the cancellation date is set on the receipt, we use that date for
		 * the entitlement revocation. Otherwise, we use now as the cancellation
		 * fulfillment date.
		 */
		final long cancelTimeMillis = receipt.getCancelDate() != null ? receipt
				.getCancelDate().getTime() : System.currentTimeMillis();
		// A stored cancel date later than now does not stop this step, so it is replaced by the
		// receipt's cancel date or by the current time.
		entitlementsData.cancelEntitlement(receiptId, cancelTimeMillis);
	}

	/**
	 * Every new consumable record starts as PAID; fulfillConsumable then moves it to FULFILLED.
	 */
	private void recordPurchase(final String receiptId, final String userId) {
		purchaseData.createPurchase(
				receiptId, userId, PurchaseDataSource.PurchaseStatus.PAID);
	}

	/**
	 * Inserts the PAID record, then moves it to FULFILLED. notifyFulfillment and onPurchase happen
	 * only when that status change reports success; otherwise the receipt is logged and skipped.
	 */
	private void fulfillConsumable(final Receipt receipt,
			final UserData userData) {
		recordPurchase(receipt.getReceiptId(), userData.getUserId());

		if (updatePurchaseStatus(receipt.getReceiptId(),
				PurchaseDataSource.PurchaseStatus.PAID,
				PurchaseDataSource.PurchaseStatus.FULFILLED)) {
			if (debugLogging) {
				Log.i(TAG,
					"AmIap_Successfuly update purchase from PAID->FULFILLED for receipt id "
							+ receipt.getReceiptId());
			}

			PurchasingService.notifyFulfillment(receipt.getReceiptId(),
					FulfillmentResult.FULFILLED);

			try {
				stateListener.onPurchase(receipt.getSku());
			} catch (Throwable th) {
				Log.e(TAG, "AmIap_ gCP onPurchase th=" + th);
			}
			
		} else { // update purchase status failed
			Log.w(TAG, "AmIap_"
							+ "Failed to update purchase from PAID->FULFILLED for receipt id "
							+ receipt.getReceiptId()
							+ ", Status already changed.");
		}
	}

	private void cancelConsumable(final Receipt receipt,
			final UserData userData) {
		// Nothing is done for a cancelled consumable.
	}

	/**
	 * Records first, then notifies the library, then calls onPurchase. A listener exception is
	 * logged and does not undo the record or the notification.
	 */
	private void fulfillEntitlement(final Receipt receipt,
			final UserData userData) {
		recordEntitlement(receipt, userData.getUserId());
		PurchasingService.notifyFulfillment(receipt.getReceiptId(),
				FulfillmentResult.FULFILLED);
		try {
			stateListener.onPurchase(receipt.getSku());
		} catch (Throwable th) {
			Log.e(TAG, "AmIap_ gEP onPurchase th=" + th);
		}
	}

	/**
	 * Returns true only when the server body equals a signature computed here. A null receipt or
	 * user data, a null or empty body, a mismatch or any exception returns false.
	 */
	private boolean verifyReceipt(final Receipt receipt,
			final UserData userData) {
		try {
			if (debugLogging)
				Log.d(TAG, "AmIap_.vRFYS");

			if (receipt == null || userData == null) {
				return false;
			}

			// Pauses 50 ms. The caller runs on a worker holding callbacks.lock, so other callbacks
			// wait as well.
			SystemClock.sleep(50);

			String receiptId = receipt.getReceiptId();
			String userId = userData.getUserId();

			// A blank user id on the receipt's user data falls back to the id from the last user
			// data response, when there is one.
			if ((userId == null || userId.trim().length() == 0)
					&& currentUserId != null) {
				userId = currentUserId;
			}
			
			String tag = null;
			String timestamp = "" + System.currentTimeMillis();

			// In sandbox mode with debug logging on, fixed ids replace the real ones, so every
			// request carries the same data.
			if (PurchasingService.IS_SANDBOX_MODE && debugLogging) {
				Log.d(TAG, "AmIap_.vRFYS - SANDBOX_MODE");
				userId = "LRyD0FfW_3zeOlfJyxpVll-Z1rKn6dSf9xD3mUMSFg0=";
				receiptId = "wE1EG1gsEZI9q9UnI5YoZ2OxeoVKPdR5bvPMqyKQq5Y=:1:11";
			}

			// d is the encoded "userId,receiptId". The s source is the signed d plus the
			// timestamp, the game id and the store id "6". The expected reply signs d plus the
			// same timestamp, game id, "6" and responseSuffix.
			final String dParamSrc = userId + "," + receiptId;

			if (debugLogging)
				Log.d(TAG, "AmIap_.vRFYS dParamSrc='" + dParamSrc + "'");

			final String dParam = DataEncoder.encode(dParamSrc.getBytes());
			final String hParamSrc = VerifyHelper.sign(dParam) + timestamp + gameId + "6";

			if (debugLogging)
				Log.d(TAG, "AmIap_.vRFYS sParamSrc='" + hParamSrc + "'");

			final String sParam = VerifyHelper.sign(hParamSrc);
			// The same timestamp string also goes into the URL's t parameter.
			final String pRespSrc = dParam + timestamp + gameId + "6" + new String(responseSuffix);

			if (debugLogging)
				Log.d(TAG, "AmIap_.vRFYS pRespSrc='" + pRespSrc + "'");

			final String pResp = VerifyHelper.sign(pRespSrc);

			String preURL = verifyUrl;

			if (preURL == null || preURL.length() < 1) {
				preURL = new String(defaultVerifyUrl);
			}

			// A URL without "?" gets "?" appended. One that contains "?" but ends in neither "?"
			// nor "&" gets "&". One already ending in either is left as is.
			if (!(preURL.endsWith("?") || preURL.endsWith("&"))) {
				if (preURL.contains("?"))
					preURL += "&";
				else
					preURL += "?";
			}

			// Each replace fills every occurrence of its token in the template text. tag is always
			// null here and becomes an empty value, and [sid] gets the literal 6 without encoding.
			preURL += new String(queryTemplate);
			preURL = preURL.replace("[d]", encodeParam(dParam));
			preURL = preURL.replace("[s]", encodeParam(sParam));
			preURL = preURL.replace("[t]", encodeParam(timestamp));
			preURL = preURL.replace("[gid]", encodeParam(gameId));
			preURL = preURL.replace("[sid]", "6");
			preURL = preURL.replace("[tag]", encodeParam(tag == null ? "" : tag));

			if (debugLogging)
				Log.d(TAG, "AmIap_.vRFYS vPO URL='" + preURL + "'");

			byte[] respData = VerifyHelper.fetch(preURL);

			if (debugLogging){
				Log.d(TAG, "AmIap_.vRFYS vPO respData='"
								 + respData
								 + "' length="
								 + (respData == null ? -1
										: respData.length));
			}


			// The body is decoded with the platform default charset and compared exactly, so any
			// extra character, including trailing whitespace, makes the check fail.
			if (respData != null && respData.length > 0) {
				final String resp = new String(respData);

				if (debugLogging)
					Log.d(TAG, "AmIap_.vRFYS vPO resp='" + pResp + " <|> "
							+ resp + "'");

				final boolean r = pResp.equals(resp);

				System.out.println("AmIap_.vRFYS vPO r-" + (r ? 1 : 0));

				return r;
			}
		} catch (Exception ex) {
			Log.e(TAG, "AmIap_.vRFYS err=" + ex);
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Only logs. State set by init stays in place, so init still cannot be called again.
	 */
	public synchronized void deinit() {
		Log.d(TAG, "AmIap_.d");
	}

	/**
	 * Throws IllegalStateException on a second call, and NullPointerException for a null skus,
	 * activity, listener or gameId; verifyUrl may be null.
	 */
	public synchronized void init(final Vector<String> skus,
			final Activity activity, final StateListener listener,
			final boolean debugLogging, final String gameId,
			final String verifyUrl) {
		if (debugLogging) {
			Log.d(TAG, "AmIap_.init(" + skus + ", " + activity + ", "
					+ listener + ", " + debugLogging + ", " + gameId + ", "
					+ verifyUrl + ")");
		} else {
			Log.d(TAG, "AmIap_.i >>>");
		}

		if (initialized) {
			throw new IllegalStateException("AmIap_ inited");
		}

		if (skus == null) {
			throw new NullPointerException("AmIap_ null skus");
		}

		if (activity == null) {
			throw new NullPointerException("AmIap_ null activity");
		}

		if (listener == null) {
			throw new NullPointerException("AmIap_ null stateListener");
		}

		if (gameId == null) {
			throw new NullPointerException("AmIap_ null gid");
		}

		this.skus = skus;
		this.activity = activity;
		this.stateListener = listener;

		this.debugLogging = debugLogging;
		this.gameId = gameId;
		this.verifyUrl = verifyUrl;

		currentUserId = null;
		pendingSku = null;

		purchaseData = new PurchaseDataSource(activity.getApplicationContext());

		entitlementsData = new EntitlementsDataSource(activity.getApplicationContext());

		// Set before onResume, because onResume does nothing unless initialized is true.
		initialized = true;

		setupIap();
		onResume();

		// Reports true once the setup requests are sent; their results arrive later on worker
		// threads.
		listener.onInited(true);

		Log.d(TAG, "AmIap_.i <<<");
	}

	/**
	 * Closes both stores; onResume reopens them. Before init it only logs.
	 */
	public void onPause() {
		Log.d(TAG, "AmIap_.oP");
		if (initialized) {
			purchaseData.close();
			entitlementsData.close();
		}
	}

	/**
	 * Reopens the stores, then requests user data and purchase updates with reset false, so
	 * receipts that changed meanwhile pass through handlePurchaseUpdatesResponse.
	 */
	public void onResume() {
		Log.d(TAG, "AmIap_.oR");
		if (initialized) {
			purchaseData.open();
			entitlementsData.open();

    		if (debugLogging) Log.d(TAG, "AmIap_onResume: call getUserData");
    		PurchasingService.getUserData();

    		if (debugLogging) Log.d(TAG, "AmIap_onResume: getPurchaseUpdates");
    		PurchasingService.getPurchaseUpdates(false);
		}
	}

	/**
	 * @param sku
	 *            SKU
	 * @return PurchaseResponseCode.OK if sku is valid and purchase request was
	 *         sent; PurchaseResponseCode.PRODUCT_NOT_SUPPORTED if sku is
	 *         empty; PurchaseResponseCode.NOT_INITED in case of not inited;
	 *         PurchaseResponseCode.IN_PROGRESS if another purchase is pending.
	 */
	public synchronized PurchaseResponseCode purchase(final String sku) {
		// GENERAL_ERROR is only the starting value, since each branch replaces it. Before init the
		// result is NOT_INITED, and a null or empty sku gives PRODUCT_NOT_SUPPORTED. A second
		// purchase("gold") before the first response arrives gives IN_PROGRESS.
		Log.d(TAG, "AmIap_.p> aS=" + pendingSku);

		PurchaseResponseCode r = PurchaseResponseCode.GENERAL_ERROR;

		if (!initialized) {
			r = PurchaseResponseCode.NOT_INITED;

		} else if (sku != null && sku.length() != 0) {
			if (pendingSku != null)
				r = PurchaseResponseCode.IN_PROGRESS;
			else {
				pendingSku = sku;
				PurchasingService.purchase(sku);
				r = PurchaseResponseCode.OK;
			}
		} else {
			r = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		}

		Log.d(TAG, "AmIap_.p< r=" + r);

		return r;
	}

}
