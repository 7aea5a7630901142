/*
 * Gives outside code one entry point, act, for triggering SDK actions through a lazily created
 * singleton. The action constant chooses tracking, demo unlock, a progress wait screen or a
 * message box, and the parameters arrive in a Hashtable under fixed string keys. Nothing runs
 * until HCLib reports that it is initialized. Any Throwable, such as a ClassCastException from a
 * wrongly typed parameter or a NullPointerException from a null table, turns into a null result.
 * The two window-showing actions return a Runnable built around the opened window's controller.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.GUI;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.WindowController;

import java.util.Hashtable;

public class HCExtAct {
    
    public static final int TRACK = 0;
    public static final int DEMO_UNLOCK = 1;
    public static final int SHOW_PROGRESS_DIALOG = 2;
    public static final int SHOW_MESSAGE_BOX = 3;
    
    private static HCExtAct instance = null;
    
    private HCExtAct() {
    }
    
    /**
     * Wraps the controller in a WaitScreenCallback tied to this instance; both dialog actions hand
     * it back to the caller.
     */
    private Runnable createCallback(final WindowController wnd) {
        return new WaitScreenCallback(this, wnd);
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static final synchronized HCExtAct getInstance()
    {
        if( instance == null )
        {
            instance = new HCExtAct();
        }
        return instance;
    }
    
    public Object act(int what, Hashtable params) {
    
        if( !HCLib.isInit() ) {
            return null;
        }
         
        try{
            
            // TRACK expects string values under "what" and "params" and returns null.
            if(what == TRACK) {
                
                String tag = (String)params.get("what");
                String info = (String)params.get("params");
                Utils.track(tag, info);
                return null;
                
            } else if(what == DEMO_UNLOCK) {
                // DEMO_UNLOCK returns a Boolean: the result of buying product 9999 on the active
                // profile, or FALSE when there is no active profile or the demo product is
                // unsupported.
                final YourCraftProfile profile = ProfileManager.getActiveProfile();
                
                if(profile != null && YourCraftProfile.isProductSupported(9999)) {
                    // 9999 is the demo product id
                    return new Boolean(profile.purchaseProduct(9999));
                }
                return Boolean.FALSE;

            } else if( what == SHOW_PROGRESS_DIALOG ) {

                // Without a GUI, or when no wait screen is created, this falls through to the
                // final null.
                GUI gui = HCLib.getGUI();
                if( gui != null )
                {
                    String title = (String) params.get( "title" );
                    String text = (String) params.get( "text" );

                    // Only the "text" value is displayed, inside a label, and no buttons are
                    // given.
                    WindowController wnd = gui.showWaitScreen( new Label( text ), null );

                    if( wnd != null )
                    {
                        return createCallback( wnd );
                    }
                }
            }
            else if( what == SHOW_MESSAGE_BOX ) {

                GUI gui = HCLib.getGUI();
                if( gui == null )
                {
                    return null;
                }
                
                String title = (String) params.get( "title" );
                String text = (String) params.get( "text" );
                String[] caps = (String[]) params.get( "buttons" );
                Runnable[] callbacks = (Runnable[]) params.get( "button_callbacks" );
                
                
                ResultRunnableDispatcher dispatcher = null;
                Button[] butts = null;
                // Buttons and the dispatcher are created only when captions are given; otherwise
                // the box is shown with null for both.
                if( caps != null && caps.length > 0 )
                {                        
                    butts = new Button[caps.length];
                    for( int i = 0; i < butts.length; i++)
                    {
                        butts[i] = new Button( caps[i], null, null, null);
                    }
                    
                    dispatcher = new ResultRunnableDispatcher(this, callbacks);
                }

                WindowController wnd = gui.showMessageBox(
                        new Label(title),
                        new Label(text),
                        butts,
                        dispatcher );
                
                if( wnd != null )
                {
                    return createCallback( wnd );
                }
            }
        } catch (Throwable th) {
            return null;
        }

        // Unknown action codes end here with null.
        return null;
    }
}
