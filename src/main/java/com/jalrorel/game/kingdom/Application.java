/*
 * Hosts the game as the Android activity and forwards each lifecycle callback and activity result
 * to one AppCtrl created in onCreate. Window setup goes through ActivityHelper before the
 * controller is built. Callbacks that arrive while the controller is null reach only the
 * superclass.
 */
package com.jalrorel.game.kingdom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Application extends Activity {
	private AppCtrl controller = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (controller != null) controller.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
	    ActivityHelper.requestFeatures(this);
	    ActivityHelper.setupWindow(this);
        controller = new AppCtrl(this);
        controller.onCreate();
    }
    
    @Override
    protected void onDestroy() {
    	
    	// The superclass runs first here too; the controller's onDestroy then ends the process.
    	super.onDestroy();
    	if (controller != null) controller.onDestroy();
    }

    @Override
    protected void onPause() {
        
    	super.onPause();
    	if (controller != null) controller.onPause();
    }

    @Override
    protected void onResume() {
    	
        super.onResume();
        if (controller != null) controller.onResume();
    }

    @Override
    protected void onStart() {
    	
    	super.onStart();
    	if (controller != null) controller.onStart();
    }

    @Override
    protected void onStop() {
    	
    	super.onStop();
    	if (controller != null) controller.onStop();
    }
    
    public Application() {
    	
    	controller = null;
    }
}
