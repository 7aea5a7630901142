/*
 * Forwards application start and stop events to GraphicsOGL, so OpenGL state follows the app
 * lifecycle; initGraphics registers it.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.android.AppCtrl;

final class GlLifecycleListener implements AppCtrl.ApplicationStatusListener {

    GlLifecycleListener() {
    }

    @Override
    public void onStart() {
        javax.microedition.lcdui.GraphicsOGL.onStart();
    }

    @Override
    public void onStop() {
        javax.microedition.lcdui.GraphicsOGL.onStop();
    }

}
