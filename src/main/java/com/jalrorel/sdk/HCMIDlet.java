/*
 * Abstract MIDlet base that registers itself with HCLib on construction and translates device key
 * codes into HCLib key actions. Subclasses supply forceRedraw and may override setMe. The
 * constructor calls setMe before any subclass field initializers have run, so an override cannot
 * rely on them.
 */
package com.jalrorel.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class HCMIDlet extends MIDlet {

    public HCMIDlet() {
        setMe();
    }

    protected abstract void forceRedraw();

    /**
     * Maps a key code to the SDK key action; 2013265919 means no action.
     */
    protected int getKeyAction ( int keyCode ) {

        // The two soft keys are checked first, against HCLib.pendingKey and then HCLib.lastKey.
        // This way they take priority even over a numeric key with the same code, and if both
        // match, the left soft key wins.
        if( keyCode == HCLib.pendingKey ) {
            return HCLib.KEY_ACTION_LSK;
        }

        if( keyCode == HCLib.lastKey ) {
            return HCLib.KEY_ACTION_RSK;
        }

        int act;
        // Number keys 2, 4, 6, 8 and 5 map directly to the directions and fire without asking the
        // canvas.
        switch( keyCode ) {

            case Canvas.KEY_NUM2:
                act = HCLib.KEY_ACTION_UP;
                break;

            case Canvas.KEY_NUM4:
                act = HCLib.KEY_ACTION_LEFT;
                break;

            case Canvas.KEY_NUM6:
                act = HCLib.KEY_ACTION_RIGHT;
                break;

            case Canvas.KEY_NUM8:
                act = HCLib.KEY_ACTION_DOWN;
                break;

            case Canvas.KEY_NUM5:
                act = HCLib.KEY_ACTION_FIRE;
                break;

            default:

                // A key code equal to LibBridge.getMaxBufferSize() is treated as back.
                if( keyCode == LibBridge.getMaxBufferSize() ) {
                    return HCLib.KEY_ACTION_BACK;
                }

                act = HCLib.KEY_ACTION_NONE;
                // Other keys fall back to the current screen's game action; if that screen is not
                // a Canvas, or the lookup throws, the key gives KEY_ACTION_NONE.
                try {
                    
                    Canvas cnv = (Canvas)Display.getDisplay(this).getCurrent();
                    act = cnv.getGameAction( keyCode );
                } catch( Exception e ) {
                }

                // The MIDP game action is translated to the matching HCLib constant; anything
                // else, including game keys A to D, becomes KEY_ACTION_NONE.
                switch( act ) {

                    case Canvas.RIGHT:
                        act = HCLib.KEY_ACTION_RIGHT;
                        break;

                    case Canvas.LEFT:
                        act = HCLib.KEY_ACTION_LEFT;
                        break;

                    case Canvas.UP:
                        act = HCLib.KEY_ACTION_UP;
                        break;

                    case Canvas.DOWN:
                        act = HCLib.KEY_ACTION_DOWN;
                        break;

                    case Canvas.FIRE:
                        act = HCLib.KEY_ACTION_FIRE;
                        break;

                    default:
                        act = HCLib.KEY_ACTION_NONE;
                        break;
                }

                break;
        }

        return act;
    }

    protected void setMe()
    {
        HCLib.setMidlet( this );
    }

}
