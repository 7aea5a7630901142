/*
 * Routes broadcasts by action. An install-referrer broadcast stores its referrer string in shared
 * preferences. The three billing actions go to a new BillingReceiver, and the payment-status
 * action goes to a new FortumoR. Any other action, or a null intent, is ignored.
 */
package com.jalrorel.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrorel.sdk.fortumo.FortumoR;

import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.marketbilling.BillingReceiver;

public class CommonReceiver extends BroadcastReceiver
{	
    /**
     * Each comparison starts from the constant, so a null action simply matches nothing.
     */
    private static String referrerAction = "com.android.vending.INSTALL_REFERRER";
    private static String billingNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";
    private static String billingResponseAction = "com.android.vending.billing.RESPONSE_CODE";
    private static String purchaseStateAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static String paymentStatusAction = "mp.info.PAYMENT_STATUS_CHANGED"; 
    
	private final void saveReferrer(Context context, Intent intent)
	{
        try
        {
        	String referrer = intent.getStringExtra("referrer");
            
            Log.i("HCSDK", "CommonReceiver saveReferrer='"+referrer+"'");
            
            // A broadcast without a referrer extra leaves any stored value as it is.
            if( null != referrer)
            {
            	// The preference file and the key both use REFERRER_PARAM; commit writes
            	// synchronously before onReceive returns.
            	SharedPreferences.Editor editor = context.getSharedPreferences(
            			AndroidUtils.REFERRER_PARAM, Context.MODE_PRIVATE).edit();
            	editor.putString(AndroidUtils.REFERRER_PARAM, referrer);
            	editor.commit();
            }
        }
        catch (Exception e)
        {
            Log.e("HCSDK", "CommonReceiver saveReferrer error: " + e);
            e.printStackTrace();
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        if( null != intent )
        {
            String action = intent.getAction();
           
            if (referrerAction.equals(action))
            {
            	saveReferrer(context, intent);
            }
            else if( billingNotifyAction.equals( action ) || 
            		billingResponseAction.equals( action ) || 
            		purchaseStateAction.equals( action ) ){
            	// A fresh receiver handles each broadcast. Throwable is caught, so errors as well
            	// as exceptions are printed and do not escape onReceive.
            	try{
	            	BillingReceiver r = new BillingReceiver();
	            	r.onReceive(context, intent);        	
            	}
            	catch (Throwable t){
            		t.printStackTrace();
            	}
            }else if( paymentStatusAction.equals(action) ){
            	try{               		
	            	FortumoR r = new FortumoR();
	            	r.onReceive(context, intent);        	
            	}
            	catch (Throwable t){
            		t.printStackTrace();
            	}
            }
        }
	}
}
