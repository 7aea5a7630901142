/*
 * Base for app hooks with empty defaults, so a subclass overrides only what it needs. The boolean
 * hooks return false, meaning the event was not handled, so a caller that ORs the result with its
 * default handling still runs that default.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

public abstract class HCAppBase
{
    protected void onCreate(Bundle savedInstanceState) {}
	protected void onStart() {}
	protected void onResume() {}
	protected void onPause() {}
	protected void onStop() {}
	protected void onDestroy() {}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public boolean onBackPressed() { return false; }
	protected void onSaveInstanceState(Bundle outState) {}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {}
	protected void onWindowFocusChanged(boolean hasFocus) {}
	public boolean dispatchKeyEvent(KeyEvent event) { return false; }
	public boolean dispatchTouchEvent(MotionEvent ev) { return false; }
	public boolean dispatchTrackballEvent(MotionEvent event) { return false; }	
	public void onSetupFrame( GL11 gl11 ) {}	
	 
	    /**
	     * Returns the static AppCtrl.context, which is shared by every instance.
	     */
	    public final Activity getContext() {
	        return AppCtrl.context;
	    }
	    
	    public final Map getDnach() {
	        return AppCtrl.appcontrol.getStrings();
	    }
	    
	    /**
	     * Calls destroy on the shared AppCtrl.appcontrol; a failure is printed and not rethrown.
	     */
	    public void stop() {  
	    	try{
	    		AppCtrl.appcontrol.destroy();
	    	}
	    	catch( Exception e){
	    		e.printStackTrace();
	    	}
	    }
	}
