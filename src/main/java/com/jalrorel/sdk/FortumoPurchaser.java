/*
 * Connects the library's purchaser framework to FortumoBase. init builds a product list from the
 * configured codes, optionally appends a demo product, and passes the list to FortumoBase.init
 * with this object as the event listener; if that fails, both product configurations are reset.
 * FortumoBase later calls onGotSkuDetails with priced products, which are matched to library
 * indices and reported, and onEvent with purchase outcomes, which are reported as earn results.
 * start relies on the list order set up in init, so it only works after a successful init.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.fortumo.FortumoBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class FortumoPurchaser extends MonetizationProvider.BasePurchaser implements FortumoBase.EventListener {

	/**
	 * Position of the demo product in the list given to FortumoBase, or -1 if init appended none;
	 * start sends it in place of product ID 9999.
	 */
	private int demoProductIndex = -1;

	/**
	 * Each field is filled inside its own try, so a short or null array only leaves that one field
	 * at its default. For example, a consumables array shorter than codes leaves consumable false
	 * for the extra products.
	 */
	private final FortumoBase.Product buildProduct(int i, String[] codes, String[] keys, String[] consumables) {
		final FortumoBase.Product p = new FortumoBase.Product();
		try {
			p.id = codes[i];
		} catch (Exception e) {
		}
		try {
			p.secret = keys[i];
		} catch (Exception e) {
		}
		try {
			// Only the exact text "1" marks a product as consumable; any other value, or a missing
			// one, leaves it non-consumable.
			p.consumable = consumables[i].equals("1");
		} catch (Exception e) {
		}

		return p;
	}

	@Override
	public void destroy() {
		FortumoBase.destroy();
	}

	@Override
	public String getName() {
		return "Fortumo";
	}

	@Override
	public void init() {
		final boolean products = parseProducts("");
		final boolean demoProduct = parseDemoProduct("");
		if (products || demoProduct) {
			final Vector<FortumoBase.Product> productsList = new Vector<FortumoBase.Product>();
			if (products) {
				String[] codes = getProducts();
				String[] keys = parseProductsString("");
				String[] consumables = parseProductsString("");
				// The loop keeps the order of codes, so a product's list position equals its index
				// in codes; start passes productID straight to FortumoBase.purchase as that
				// position.
				for (int i = 0; i < codes.length; ++i) {
					productsList.addElement(buildProduct(i, codes, keys, consumables));
				}
			}
			if (demoProduct) {
				productsList.addElement(buildProduct(0, new String[] { this.demoProduct },
						new String[] { Strings.getProperty("") },
						new String[] { Strings.getProperty("") }));
				// The demo product is appended last, so its position is size minus one; with three
				// codes it is 3.
				demoProductIndex = productsList.size() - 1;
			}
			if (productsList.size() > 0) {
				// If FortumoBase.init returns false, both the products and the demo product are
				// reset.
				if (!FortumoBase.init(productsList, this, AppCtrl.context, false)) {
					resetProducts();
					resetDemoProduct();
				}
			}
		}
	}

	@Override
	public void onEvent(FortumoBase.Event event) {
		try {
			int productID = getProductLIBID(event.productId);
			// The result is 0 only when the product maps to a library index and the status is 0;
			// an unknown product or any other status gives 3.
			int result = productID > -1 && event.status == 0 ? 0 : 3;
			MonetizationManager.reportEarnResult(result, productID, -1, -1, 8, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGotSkuDetails(final Vector<FortumoBase.Product> result) {
		ProductDetails[] reportProducts = null;
		if (result != null) {
			// Details are collected by library index first, and the largest index sizes the report
			// array. For example, matches at indices 0 and 4 give an array of length 5 with slots
			// 1 to 3 left null.
			final Hashtable productDetails = new Hashtable();
			int maxProductIdx = -1;
			for (int c = 0; c < result.size(); ++c) {
				FortumoBase.Product fortumoProduct = result.elementAt(c);
				int libInd = getProductLIBID(fortumoProduct.id);
				if (libInd >= 0) {
					final ProductDetails skd = new ProductDetails(fortumoProduct.id, fortumoProduct.price,
							fortumoProduct.title, null, null, null);
					productDetails.put(new Integer(libInd), skd);
					maxProductIdx = Math.max(maxProductIdx, libInd);
				}
			}
			if (maxProductIdx >= 0) {
				reportProducts = new ProductDetails[maxProductIdx + 1];
				final Enumeration iter = productDetails.keys();
				while (iter.hasMoreElements()) {
					try {
						final Integer libInd = (Integer) iter.nextElement();
						final ProductDetails productDetail = (ProductDetails) productDetails.get(libInd);
						reportProducts[libInd.intValue()] = productDetail;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Passes null when FortumoBase sent no result or when no product matched a library index.
		setProductsDetails(reportProducts, 8);
	}

	@Override
	public synchronized boolean start(int productID, YourCraftProfile p, String message) {
		// The error text is set before anything else, so an unsupported product or a failed
		// purchase leaves an error message; only an OK response clears it.
		setMessage(Strings.getProperty(Strings.TXT_ERROR) + ": 999");
		boolean success = false;
		if (isProductSupported(productID)) {
			// The special ID 9999 is replaced by the demo product's position; every other ID is
			// used as the position in the list.
			FortumoBase.PurchaseResponseCode responseCode = FortumoBase.purchase(productID == 9999 ? demoProductIndex
					: productID, message, AppCtrl.context);
			if (responseCode == FortumoBase.PurchaseResponseCode.OK) {
				setMessage(null);
				success = true;
			} else {
				setMessage(Strings.getProperty(Strings.TXT_ERROR) + ": " + responseCode);
			}

		}
		return success;
	}

}
