/*
 * Connects the SDK's purchaser base to the Google Play billing wrapper. init reads product ids
 * from string properties, hands them with their consumable flags to GooglePlayIAP and registers
 * for activity results; destroy undoes both. start launches a purchase by product index.
 * GooglePlayIAP reports back through the StateListener methods, which turn Play product ids into
 * library indices with getProductLIBID and either pass outcomes to
 * MonetizationManager.reportEarnResult or store product details. A failed init, whether it throws
 * or arrives through onInited, clears the product lists so the provider reports itself
 * unsupported.
 */
package com.jalrorel.sdk;

import android.content.Intent;
import android.os.SystemClock;

import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.google.GooglePlayIAP;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AndroidUtils;

public class GooglePlayPurchaser extends MonetizationProvider.BasePurchaser implements GooglePlayIAP.StateListener,
		AndroidUtils.ActivityResultListener {

	@Override
	public void destroy() {
		GooglePlayIAP.getInstance().deinit();
		AndroidUtils.removeActivityResultListener(this);
	}
	
	@Override
	public String getName() {
		return Strings.getProperty(Strings.TXT_KEY_23);
	}
	
	@Override
	public void init() {

		boolean hasAnyProduct = parseProducts("AMPRDCTS");
		boolean hasDemoProduct = parseDemoProduct("AMPRDCTS_DMO");
		// Returns before touching GooglePlayIAP when neither a regular list nor a demo id is
		// configured, which leaves the provider unsupported.
		if (!hasAnyProduct && !hasDemoProduct) {
			// Nothing to init
			return;
		}

		try {
			Hashtable<String, Boolean> allProducts = new Hashtable<String, Boolean>();

			//
			// Configure products consumability
			//
			String[] consumablePattern = parseProductsString("AMPRDCTS_CNSMBL");
			// Consumable flags are read only when both a pattern and a regular product list exist;
			// otherwise an empty map goes to init. The pattern is positional: products a,b,c with
			// pattern 1,0 make a consumable and b not, and c is false because index 2 is out of
			// range and the exception is caught.
			if (consumablePattern != null && consumablePattern.length > 0 && hasAnyProduct) {
				String[] products = getProducts();
				for (int i = 0; i < products.length; i++) {
					String itemId = products[i];
					// Null entries, which parseProductsString leaves for empty list items, are
					// skipped, since a Hashtable rejects null keys.
					if (itemId != null && itemId.length() > 0) {
						boolean consumable = false;
						try {
							consumable = "1".equals(consumablePattern[i]);
						} catch (Exception e) {
							consumable = false;
						}

						allProducts.put(itemId, consumable);
					}
				}
			}

			String verifyUrl = Strings.getProperty("AMVRFYURL");

			GooglePlayIAP.getInstance().init(
					allProducts,
					AppCtrl.context,
					AndroidUtils.getAM_BASE64_PUBLIC_KEY(),
					this,
					false,
					"" + HCLib.getAppID(),
					verifyUrl);

			SystemClock.sleep(10);
			// Registration happens only after init returned without throwing, so the catch below
			// never leaves a listener behind.
			AndroidUtils.addActivityResultListener(this);
		} catch (Exception e) {
			// Any failure clears both product sources, so isSupported and isProductSupported then
			// report false.
			e.printStackTrace();
			resetProducts();
			resetDemoProduct();
		}
	}

	/**
	 * ActivityResultListener interface implementation method.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Exceptions from the wrapper are printed and swallowed so they never propagate into
			// the host's result dispatch.
			GooglePlayIAP.getInstance().onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * IAP listener interface implementation method.
	 */
	public void onError(String productId, GooglePlayIAP.Error error) {
		
		// 5 when canceled by the user, 3 for any other error
		int state = (error != null && error.isUserCanceled()) ? 5 : 3;
		// An id that matches no configured product gives -1, and that value is still reported.
		int itemIndex = getProductLIBID(productId);
		// A null error is reported as code 118, and negative codes are made positive, so -1005
		// becomes 1005.
		int errorCode = Math.abs((error == null) ? 118 : error.getCode());
		
		// Online verification failures are shown through a dialog on the UI thread instead of
		// being reported here directly.
		if (error != null && error.isOnlineVerifyFailed()) {
			AppCtrl.context.runOnUiThread(new GooglePlayErrorDialog(this, state, itemIndex, errorCode));
		} else {
			MonetizationManager.reportEarnResult(state, itemIndex, -1, -1, 2, errorCode);
		}
	}

	/**
	 * IAP listener interface implementation method.
	 * @param products Array of detailed products description
	 */
	public void onGotSkuDetails(GooglePlayIAP.ProductInfo[] products) {
		ProductDetails[] result = null;

		if (products != null) {
			// Details are collected by library index because Play may return them in any order and
			// for only some products.
			Hashtable<Integer, ProductDetails> al = new Hashtable<Integer, ProductDetails>();
			int max = -1;
			for (int i = 0; i < products.length; i++) {
				int index = -1;
				if (products[i] != null) {
					index = getProductLIBID(products[i].sku);
				}
				// SKUs that match no configured product are dropped.
				if (index >= 0) {
					ProductDetails value = new ProductDetails(
							products[i].sku,
							products[i].price,
							products[i].name,
							products[i].description,
							products[i].priceAmount,
							products[i].priceCurrencyCode
							);
					al.put(new Integer(index),value);
					max = Math.max(max, index);
				}
			}
			
			// The array is sized by the largest index and gaps stay null: indices 0 and 3 give
			// length 4 with slots 1 and 2 null. The demo SKU maps to 9999, which gives 10000
			// slots.
			if (max >= 0) {
				result = new ProductDetails[max + 1];
	
				Enumeration<Integer> keys = al.keys();
				while (keys.hasMoreElements()) {
					try {
						Integer key = keys.nextElement();
						ProductDetails value = al.get(key);
						int index = key.intValue();
						result[index] = value;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// With no products or no known SKU, result stays null and the stored details are cleared.
		setProductsDetails(result, 2);
	}

	/**
	 * IAP listener interface implementation method.
	 * @param success True if initialization succeed.
	 */
	public void onInited(boolean success) {
		// An asynchronous init failure clears the products just as an exception during init does.
		if (!success) {
			resetProducts();
			resetDemoProduct();
		}
	}

	/**
	 * IAP listener interface implementation method.
	 * @param productId Product id that was purchased.
	 * @param info Purchase information
	 */
	public void onPurchase(String productId, String info) {
		int itemIndex = getProductLIBID(productId);
		// Purchases of ids not in either list are ignored; a known one is reported with state 0.
		if (itemIndex >= 0) {
			MonetizationManager.reportEarnResult(0, itemIndex, -1, -1, 2, -1);
		}
	}

	/**
	 * IAP listener interface implementation method.
	 * @param productId Product id to refund.
	 */
	public void onRefund(String productId) {
		int itemIndex = getProductLIBID(productId);
		// Refunds are reported with state 2, again only for known ids.
		if( itemIndex >= 0 ) {
			MonetizationManager.reportEarnResult(2, itemIndex, -1, -1, 2, -1);
		}
	}

	/**
	 * Startup purchase process.
	 * @param product Product index to purchase.
	 * @param profile YourCraft user profile
	 * 
	 * @return true if purchase process was started.
	 */
	public boolean start(int product, YourCraftProfile profile /* ignored */,
			String data /* ignored */) {
		boolean result = false;
		// Unsupported indices, including 9999 when no demo id is set, return false without
		// changing the message.
		if (isProductSupported(product)) {
			try {
				// getProduct maps the index to its Play product id, or to the demo id for 9999.
				GooglePlayIAP.PurchaseResponseCode code = GooglePlayIAP.getInstance().purchase(getProduct(product), null);
				// On success any earlier error message is cleared; on failure the message carries
				// the error text and the response code.
				if (code.isSuccess()) {
					result = true;
					setMessage(null);
				} else {
					setMessage(Strings.getProperty(Strings.TXT_ERROR) + ": " + code);
				}
			} catch (Exception e) {
				// An exception leaves result false and keeps the previous message.
				e.printStackTrace();
			}
		}

		return result;
	}
}
