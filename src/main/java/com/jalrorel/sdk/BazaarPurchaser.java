/*
 * Connects the Bazaar in-app billing library to the monetization purchaser base class. init parses
 * the product lists, builds a map of consumable flags, starts the billing singleton with this
 * object as listener and registers for activity results, which it forwards to the library. start
 * begins a purchase; the listener callbacks map a sku back to its library index and report the
 * outcome to MonetizationManager, or show an error dialog, and product details are handed back as
 * an array indexed by library id. destroy undoes the registration.
 */
package com.jalrorel.sdk;

import android.content.Intent;
import android.os.SystemClock;

import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AndroidUtils;

public class BazaarPurchaser extends MonetizationProvider.BasePurchaser implements BazaarIAP.StateListener,
		AndroidUtils.ActivityResultListener {

	// length-prefixed UTF bytes of the key prefix
	private static final byte[] keyPrefix = {0, 11, 80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82};

	public void		destroy		()	
	{
		BazaarIAP.getInstance().deinit();
		AndroidUtils.removeActivityResultListener(this);

	}

	public String	getName		()	{ return "Bazaar"; }

	public void		init		()
	{
		// Billing is started only when at least one of the two product lists parsed.
		boolean hasProducts = parseProducts("BZRPRDCTS");
		boolean hasDemoProduct = parseDemoProduct("BZRPRDCTS_DMO");
		if(hasProducts || hasDemoProduct)
		{
			try
			{
	            Hashtable consumables = new Hashtable();
	            // Flags line up with products by position and only "1" marks a consumable:
	            // products {a, b, c} with flags {"1", "0"} give a true, b false, and c false,
	            // because the out-of-range read is caught.
	            String[] prodConsum = parseProductsString("BZRPRDCTS_CNSMBL");
	            if (prodConsum!=null && prodConsum.length>0 && hasProducts) {
	                
	            	String[] prods = getProducts();
	                
	                for (int i = 0; i < prods.length; i++) {
	                    String prod = prods[i];
	                    if (prod!=null && prod.length()>0) {
                            boolean isConsumable = false;
	                        try {
	                            isConsumable = "1".equals(prodConsum[i]);
	                        } catch (Exception e) {
	                        }
                            consumables.put(prod, isConsumable);
	                    }
	                }
	            }

	        	String utfString = Utils.utfBytes2String(keyPrefix, true) + HCLib.getAppID() + "BZRPRDCTS";
	        	
	        	BazaarIAP.getInstance().init(consumables, AppCtrl.context, AndroidUtils.getBAZAAR_BASE64_PUBLIC_KEY(), this, 
	        			utfString,
	        			false, ""+HCLib.getAppID());
				SystemClock.sleep(10);
				AndroidUtils.addActivityResultListener(this);
			}
			catch (Exception e)
			{
				// Clearing the lists leaves no product supported after a failed start.
				e.printStackTrace();
				resetProducts();
				resetDemoProduct();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try
		{
			BazaarIAP.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A user cancel reports status 5, anything else 3; a null error uses code 118, and the code's
	 * sign is dropped. Online verification failures go through a dialog on the UI thread instead
	 * of being reported here.
	 */
	public void onError(String product, BazaarIAP.Error error) {
		int status = 3;

		if(error != null && error.isUserCanceled())
			status = 5;
		
		int index = getProductLIBID(product);
		
		int errorCode = Math.abs(error == null ? 118 : error.getCode());
		
		if(error != null && error.isOnlineVerifyFailed())
		{
			AppCtrl.context.runOnUiThread(
			new BazaarErrorDialog(this, status, index, errorCode));
		}
		else
			MonetizationManager.reportEarnResult(status, index, -1, -1, 12, errorCode);
	}

	/**
	 * Builds an array indexed by library id, sized to the largest id plus one, with null gaps: ids
	 * 0 and 3 give length 4 with slots 1 and 2 null. Unknown skus are skipped, and if none match,
	 * or products is null, null is passed on.
	 */
	public void onGotSkuDetails(BazaarIAP.ProductInfo[] products) {
		ProductDetails[] result = null;
        if (products != null) {
        	Hashtable hash = new Hashtable();
        	int maxIndex = -1;
        	for (int i = 0; i < products.length; i++) {
        		int index = products[i]==null?-1:getProductLIBID(products[i].sku);
				if(index >= 0)
				{
					ProductDetails pd = new ProductDetails(products[i].sku, products[i].price, products[i].name, products[i].description, null, null);
        			hash.put(new Integer(index), pd);
        			maxIndex = Math.max(maxIndex, index);
				}
			}

        	if(maxIndex >= 0)
        	{
        		result = new ProductDetails[maxIndex + 1];
        		Enumeration keys = hash.keys();
        		while ( keys.hasMoreElements() ) {
        			try
        			{
        				Integer incomingIndex = (Integer) keys.nextElement();
        				ProductDetails incomingPD = (ProductDetails) hash.get(incomingIndex);
        				result[incomingIndex.intValue()] = incomingPD;
        			}
        			catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        }
        setProductsDetails(result, 12);
	}

	public void onInited(boolean success) {
		if(!success)
		{
			resetProducts();
			resetDemoProduct();
		}
	}

	/**
	 * Only skus that map to a library index are reported.
	 */
	public void onPurchase(String product) {
		int index = getProductLIBID(product);
		if(index >= 0)
			MonetizationManager.reportEarnResult(0, index, -1, -1, 12, -1);
	}

	public void onRefund(String product) {
		int index = getProductLIBID(product);
		if(index >= 0)
			MonetizationManager.reportEarnResult(2, index, -1, -1, 12, -1);
	}

	/**
	 * Returns true only when the library accepts the purchase request, clearing the message; a
	 * rejection stores the error text with the response, and an exception returns false with the
	 * message unchanged.
	 */
	public boolean start(int index, YourCraftProfile profile, String finishUrl) {
		boolean result = false;
		if (isProductSupported(index)) {
			try
			{
				BazaarIAP.PurchaseResponseCode resp = BazaarIAP.getInstance().purchase(getProduct(index));
				
				if (resp.isSuccess())
				{
					setMessage(null);
					result = true;
				}
				else
				{
					setMessage(Strings.getProperty(Strings.TXT_ERROR) + ": " + resp);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
}
