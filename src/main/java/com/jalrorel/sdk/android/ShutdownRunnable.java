package com.jalrorel.sdk.android;

import com.jalrorel.sdk.HCLib;

class ShutdownRunnable implements Runnable {
	final AppCtrl appCtrl;
	
	ShutdownRunnable( AppCtrl appCtrl )
	{
		this.appCtrl = appCtrl;
	}

	@Override
	public void run()
	{
		// Holding AppCtrl.lock makes the property reset and notifyDestroyed one step
		// relative to other holders of the lock.
		synchronized (AppCtrl.lock) {
	        HCLib.setGlobalProperty(new String(new byte[] { 107, 111, 115, 116, 105, 108, 95, 100, 115, 116, 114, 121, 95, 108, 98 }), null);
	        HCLib.getMidlet().notifyDestroyed();
		}
	}
}
