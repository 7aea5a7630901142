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

        // The pending and last keys are checked before the keypad mapping, so they take priority
        // even if they equal a digit key.
        if( keyCode == HCLib.pendingKey ) {
            return 5;
        }

        if( keyCode == HCLib.lastKey ) {
            return 6;
        }

        int act;
        // Keypad digits map as 2 up 0, 8 down 1, 4 left 2, 6 right 3, 5 fire 4.
        switch( keyCode ) {

            case Canvas.KEY_NUM2:
                act = 0;
                break;

            case Canvas.KEY_NUM4:
                act = 2;
                break;

            case Canvas.KEY_NUM6:
                act = 3;
                break;

            case Canvas.KEY_NUM8:
                act = 1;
                break;

            case Canvas.KEY_NUM5:
                act = 4;
                break;

            default:

                // The mask key gives 7 and skips the game-action lookup.
                if( keyCode == LibBridge.getMaxBufferSize() ) {
                    return 7;
                }

                act = 2013265919;
                try {
                    
                    // Throws if the current displayable is not a Canvas; the catch keeps the
                    // no-action value.
                    Canvas cnv = (Canvas)Display.getDisplay(this).getCurrent();
                    act = cnv.getGameAction( keyCode );
                } catch( Exception e ) {
                }

                // Game actions are mapped to the same codes as the keypad digits.
                switch( act ) {

                    case Canvas.RIGHT:
                        act = 3;
                        break;

                    case Canvas.LEFT:
                        act = 2;
                        break;

                    case Canvas.UP:
                        act = 0;
                        break;

                    case Canvas.DOWN:
                        act = 1;
                        break;

                    case Canvas.FIRE:
                        act = 4;
                        break;

                    default:
                        act = 2013265919;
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
