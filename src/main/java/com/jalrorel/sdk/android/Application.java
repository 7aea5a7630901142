/*
 * Runs the app's main activity: it forwards lifecycle and input callbacks to an AppCtrl created in
 * onCreate, then holds startup behind two gates, runtime permissions and a terms-of-use dialog.
 * getNeedWhile reports whether either gate is still open, from the volatile NeedA and termsFlag.
 * onCreate first creates AppCtrl and sets instance, then calls checkPermissions; that leads to
 * onRequestPermissionsResult and then messageBox_tersm, which loads the static strings table that
 * getStringByParam reads. The billing methods call BillingHelper on the caller's thread and hand
 * only the list update to the UI thread through small Runnable tasks.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.buongiorno.newton.R;
import com.buongiorno.wrapper.SuperStartActivity;
import com.buongiorno.wrapper.billing.BillingHelper;
import com.buongiorno.wrapper.billing.SkuDetail;
import com.buongiorno.wrapper.util.Utils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Application extends SuperStartActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
	/**
	 * Set in onCreate before checkPermissions, because messageBox_tersm and the dialog builders
	 * read it.
	 */
	public static Application instance;
	/**
	 * Filled from the terms_cfg.dat asset by messageBox_tersm; keys may end in "_" plus a language
	 * code, as getStringByParam looks them up.
	 */
	static private Map<String, String> strings = new HashMap<String, String>();
	
	/**
	 * Reset to true for each permission result and cleared at the first result that is not
	 * granted.
	 */
	private static boolean flag = true;
	/**
	 * Parallel to permissions: flags[j] becomes true once permissions[j] is reported granted. It
	 * is allocated only when a request is actually made, which is on M and above with a non-empty
	 * list.
	 */
	private static boolean[] flags = null;
	private static String[] permissions = null;
	/**
	 * True while the permission gate is open; volatile, so a write made in a callback is visible
	 * to a thread that polls getNeedWhile.
	 */
	private static volatile boolean NeedA = true;
	static volatile boolean termsFlag = true;
	/**
	 * Re-request budget, counted down in onRequestPermissionsResult. Starting at 3 it goes 2, 1, 0
	 * with a new request each time, and the fourth incomplete result takes it to -1, which ends
	 * the app.
	 */
	static int p = 3;
	
	private int i = 0;

    private AppCtrl appCtrl = null;

    /** The SKU last tapped in the billing list. */
    private SkuDetail selectedSku = null;

    public Application() {
    	super(); 
        appCtrl = null;
    }
    
    /**
     * Returns null until onCreate has created appCtrl.
     */
    public Object act(int id, Hashtable data) { 
        return null == appCtrl ? null : appCtrl.act(id, data); 
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// appCtrl gets the event first; because of the short-circuit ||, super runs only when
		// appCtrl does not consume it.
		return null == appCtrl ? super
				.dispatchKeyEvent(event) : appCtrl.dispatchKeyEvent(event)
				|| super.dispatchKeyEvent(event);
	}
	
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
    	return null == appCtrl ? super
				.dispatchTouchEvent(event) : appCtrl.dispatchTouchEvent(event)
				|| super.dispatchTouchEvent(event);
	}
	
    @Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return null == appCtrl ? super
				.dispatchTrackballEvent(event) : appCtrl
				.dispatchTrackballEvent(event)
				|| super.dispatchTrackballEvent(event);
	}

    public boolean getNeedWhile() { 
    	// Relies on permissions being set by checkPermissions. All flags are ANDed, and once they
    	// are all true NeedA drops to false; it stays false because the check is skipped after
    	// that. For example, flags {true, false} leaves NeedA true.
    	if (NeedA && permissions.length > 0) {
    		boolean flagNeed= true;
    		for (int i = 0; i < permissions.length; i++) {
    			flagNeed=( flagNeed && flags[i]);
			} 
    		
			NeedA=!flagNeed;
    	}
        // True while either gate is still open.
        return NeedA || termsFlag; 
    } 

    private void checkPermissions(){
		permissions = getPermissionsList();
		
		this.i = this.permissions.length;
		// Below M, or with nothing to ask for, the request is skipped and startup goes straight to
		// the terms step. Request code 99 is matched in onRequestPermissionsResult.
		if ((this.i > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			flags = new boolean[this.i];
			ActivityCompat.requestPermissions(this, permissions, 99);
		} else {
			NeedA = false;
			messageBox_tersm();
		}
    }

    public final String[] getPermissionsList() {
    	// The manifest's requested permissions are kept only when they match this list, ignoring
    	// case, and they are returned with this list's spelling, in manifest order.
    	String[] dangerous = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
    			"android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
    			"android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION",
    			"android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECORD_AUDIO",
    			"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
    			"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
    			"com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP",
    			"android.permission.PROCESS_OUTGOING_CALLS", "android.permission.BODY_SENSORS",
    			"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS",
    			"android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS",
    			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
    	List<String> list = new ArrayList<String>();
    	PackageInfo info = null;
    	try {
    		// Without GET_PERMISSIONS, requestedPermissions would not be filled in.
    		info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	// keep only the dangerous permissions declared in the manifest
    	String[] requested = info.requestedPermissions;
    	// requestedPermissions is null when the manifest declares none, and the loop condition
    	// then yields an empty array.
    	for (int i = 0; requested != null && i < requested.length; i++) {
    		for (int j = 0; j < dangerous.length; j++) {
    			if (requested[i].equalsIgnoreCase(dangerous[j])) {
    				list.add(dangerous[j]);
    				// Each manifest entry is added at most once.
    				break;
    			}
    		}
    	}
    	return list.toArray(new String[list.size()]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != appCtrl)
            appCtrl.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {	    	
	    if (   null == appCtrl 
	        || false == appCtrl.onBackPressed() ) {
	    	super.onBackPressed();
	    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        appCtrl = new AppCtrl(this);
        appCtrl.onCreate(savedInstanceState);
        
        instance = this;
        // Only a two-letter language extra is kept, so "de" is used, while "deu" or a missing
        // extra falls back to the device locale in getStringByParam.
        AppCtrl.preDefLang = getIntent().getStringExtra("language");
        if(AppCtrl.preDefLang==null || AppCtrl.preDefLang.length()!=2) {
        	AppCtrl.preDefLang=null;
        }
        // Runs last, because the terms step reads instance and the permission callbacks use the
        // state set above.
        checkPermissions();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != appCtrl)
			appCtrl.onDestroy();
		// These static fields outlive the activity object, so they are cleared here.
		permissions = null;
		flags = null;
		// On Lollipop and above, the task is also removed from recents before the process exits.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			finishAndRemoveTask();
			Utils.exit(0);
			finish();
		}		
		else
		{
			Utils.exit(0);
			finish();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        if(null != appCtrl)
            appCtrl.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if (requestCode == 99) {
    		Application.flag = true;
    		// Each granted entry marks flags[j] for its matching permission. The first entry that
    		// is not granted clears flag and stops the loop.
    		for (int i = 0; i < grantResults.length; i++) {
    			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    				Application.flag = false;
    				break;
    			}
    			for (int j = 0; j < this.permissions.length; j++) {
    				if (this.permissions[j].equalsIgnoreCase(permissions[i])) {
    					this.flags[j] = true;
    					break;
    				}
    			}
    		}
    		// On any denial a prompt is shown through postDialog instead of going on, with the
    		// Material alert theme on M and above.
    		if (!this.flag) {
    			try {
    				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    					this.postDialog(new AlertDialog.Builder(instance, android.R.style.Theme_Material_Light_Dialog_Alert));
    					return;
    				}
    				this.postDialog(new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT));
    				return;
    			} catch (Exception e) {
    				return;
    			}
    		}
    		boolean allGranted = true;
    		for (int m = 0; m < this.permissions.length; m++) {
    			allGranted = allGranted && this.flags[m];
    		}
    		// Once every permission is granted, the gate opens and the terms step starts.
    		if (allGranted) {
    			NeedA = false;
    			messageBox_tersm();
    			return;
    		}

    		// All reported results were granted but some flags are still false, so the request is
    		// repeated until p falls below zero, and then the app exits.
    		this.p -= 1;
    		if (this.p < 0) {
    			SystemClock.sleep(10L);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    			{
    				finishAndRemoveTask();
    				Utils.exit(0);
    				finish();
    			}		
    			else
    			{
    				Utils.exit(0);
    				finish();
    			}
    			return;
    		}
    		ActivityCompat.requestPermissions(this, this.permissions, 99);
    	}
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != appCtrl)
            appCtrl.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != appCtrl)
            appCtrl.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(null != appCtrl)
            appCtrl.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (   null != appCtrl)
            appCtrl.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != appCtrl)
            appCtrl.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != appCtrl)
            appCtrl.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != appCtrl)
            appCtrl.onWindowFocusChanged(hasFocus);
    }
    
	public void start() {
        if( appCtrl != null) 
        	appCtrl.start();       
	}
	
	public void stop() { 
        if( appCtrl != null){   	
        	appCtrl.stop();       
        }     
	}
		
	private void postDialog(AlertDialog.Builder builder) {
		// new Handler() binds to the calling thread's looper, which is the UI thread when this
		// runs from the permission callback. PermissionPrompt posts the dialog back to it.
		new Thread(new PermissionPrompt(this, new Handler(), builder)).start();
	}

	private void postTermsDialog(AlertDialog.Builder builder) {
		new Thread(new DialogPostTask(this, new Handler(), builder)).start();
	}
	
	public void messageBox_tersm() {
		// The terms dialog is skipped, and the gate opened, once the terms_of_use_read preference
		// is true.
		boolean bool = Boolean.valueOf(instance.getSharedPreferences("s4ePrivacyGDPR", android.content.Context.MODE_PRIVATE).getBoolean("terms_of_use_read", false)).booleanValue();
		if (!bool) {
			InputStream instr = null;
			DataInputStream dstr = null;
			try
			{
				instr = instance.getAssets().open("terms_cfg.dat");
				dstr = new DataInputStream(instr);

				// Reads length-prefixed UTF records until the stream is used up. Each record is
				// split at its first ':', and the value starts two characters later, so "title_en:
				// Hi" gives key "title_en" and value "Hi". Read errors are swallowed, and the
				// records parsed before the error are kept.
				while(dstr.available()>0)
				{
					String s=dstr.readUTF();

					int eqPos = s.indexOf(':');
					String k = s.substring(0,eqPos);
					String v = s.substring(eqPos + 2);

					strings.put(k, v);
				}
			} 
			catch(Exception e)
			{
			}
			finally {
				try
                {
					if(dstr != null)
                        dstr.close();

					// If no records were loaded, the gate opens and no dialog is shown.
					if( strings.isEmpty() ){
						termsFlag = false;
						return;
					}
				}
				catch(Exception e)
				{
				}
			}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				postTermsDialog(new AlertDialog.Builder(instance, android.R.style.Theme_Material_Light_Dialog_Alert));
			else
				postTermsDialog(new AlertDialog.Builder(instance,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT));
		} else {
			termsFlag = false;			
		}
	}
	
	static public String getStringByParam(String paramName){
		// Lookup order is name_lang, then name_en, then the bare name, then "". With lang "fr" and
		// only title_en present, the English value is returned.
		String lang = Locale.getDefault().getLanguage();
		
		if( AppCtrl.preDefLang != null) {
			lang = AppCtrl.preDefLang;
		}
		
		String ret = strings.get(paramName+"_"+lang);
		
		if( ret == null ){
			ret = strings.get(paramName+"_en");
		}
		
		if( ret == null ){
			ret = strings.get(paramName);
		}
		if( ret == null ){
			ret = "";
		}

		return ret;
	}

	/**
	 * Accessors used by the click listeners in this package to share the current list selection.
	 */
	static SkuDetail getSelectedSku(Application application) {
		return application.selectedSku;
	}

	static void setSelectedSku(Application application, SkuDetail sku) {
		application.selectedSku = sku;
	}

	/**
	 * Shows the given SkuDetail list in the billing list view; runs on the UI thread.
	 */
	static void updateSkuList(Application application, ListView listView, ArrayList skus) {
		// ArrayAdapter shows each SkuDetail's toString() in a simple one-line row.
		listView.setAdapter(new ArrayAdapter<SkuDetail>(application, android.R.layout.simple_list_item_1, skus));
	}

	/**
	 * The billing calls below run on a worker thread and hand the list to the UI thread.
	 */
	void retriveSkuDetails(String packageName, ListView listView) {
		// The click listeners call this from an AsyncTask worker, so the BillingHelper call runs
		// off the UI thread and only setAdapter goes through runOnUiThread.
		runOnUiThread(new SkuListUpdateTask(this, listView, BillingHelper.getSkuDetails(this, packageName)));
	}

	void retrievePurchases(String packageName, ListView listView) {
		runOnUiThread(new SkuListRefreshTask(this, listView, BillingHelper.getPurchases(this, packageName)));
	}

	/**
	 * Consumes the purchase of productId, then shows the purchases left. The title is the
	 * product's display name, which the store does not need.
	 */
	void consumePurchase(String packageName, String title, String productId, ListView listView) {
		BillingHelper.consumePurchase(this, packageName, productId);
		// Purchases are fetched after the consume call, so the list shows what is left.
		runOnUiThread(new SkuListReloadTask(this, listView, BillingHelper.getPurchases(this, packageName)));
	}

	void manageSubs() {
		BillingHelper.manageSubscriptions(this);
	}
	
	static private class OrientationClickListener implements View.OnClickListener
	{
		private Activity activity;
		
		public OrientationClickListener( Activity activity ){
			super();
			this.activity = activity;
		}
		
		@Override
		public void onClick(View v)
		{
			// An id that matches no case leaves 0, which is
			// ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
			int orientation = 0;
			switch (v.getId())
			{
				case R.style.Base_Widget_AppCompat_Button:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
					break;
				case R.style.Base_Widget_AppCompat_Button_Borderless:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case R.style.Base_Widget_AppCompat_Button_Borderless_Colored:
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					break;
				case R.style.Base_Widget_AppCompat_Button_Small:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case R.style.Base_Widget_AppCompat_ButtonBar:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case R.style.Base_Widget_AppCompat_CompoundButton_CheckBox:
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					break;
				case R.style.Base_Widget_AppCompat_CompoundButton_RadioButton:
					orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					break;
			}
			
			this.activity.setRequestedOrientation(orientation);
		}
	}
}
