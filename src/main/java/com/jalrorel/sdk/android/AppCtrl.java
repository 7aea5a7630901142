/*
 * Connects an Android Activity to an app whose start class extends either MIDlet, run through the
 * J2ME compatibility layer, or HCAppBase, which gets Android callbacks directly. onCreate loads a
 * config string table, sets window flags, works out a resolution scale and the
 * screen-size-dependent prefixes and orientation, resolves the start class, and then either builds
 * a MidletView or creates and starts the HCAppBase. Later lifecycle calls go through LinkPackages
 * state changes or straight to AndroidUtils.hcApp, chosen by AndroidUtils.bMIDPLayerMode, and are
 * also reported to activity status listeners as codes 0 to 6. In MIDP mode start() launches a
 * thread whose run() waits for the view, creates the MIDlet, restores saved state and sets
 * bStateReady. Most state is static, here and in AndroidUtils, and each new instance overwrites it
 * in its constructor.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.buongiorno.wrapper.StartActivity;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;
import com.jalrorel.sdk.HCExtAct;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.AndroidCanvas;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.lcdui.MidletView;
import javax.microedition.lcdui.MidletViewCanvas;
import javax.microedition.lcdui.MidletViewOGL;
import javax.microedition.lcdui.StringItem;
import javax.microedition.marketbilling.AndroidMarketBillingBase;
import javax.microedition.midlet.LinkPackages;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MidletAppConfig;
import javax.microedition.midlet._DMIDlet_;
import javax.microedition.midlet._TMIDlet_;

/**
 * Implements Runnable so that run() can serve as the body of the thread that start() creates to
 * build the MIDlet.
 */
public class AppCtrl implements Runnable
{
	private final String logTag = "Strtr";

	/**
	 * Set by the constructor and cleared by releaseResources; onStart calls start() through this
	 * field rather than through this.
	 */
	public static AppCtrl appcontrol;
	/**
	 * destroy() sets this to null, so code that runs after a failed loadConfig or
	 * resolveStartClass has to check it.
	 */
	public static Activity context;

	/**
	 * Becomes true only at the end of run(); until then the MIDP branches of onPause and onStart
	 * return early.
	 */
	public static boolean bStateReady;
	public static boolean bStatePause;

	/**
	 * Converted with Utils.utfBytes2String to name the file that loadConfig reads; start() and
	 * stop() also use this array as their shared monitor.
	 */
	private static final byte[] stringsFileBytes = new byte[] { 0, 6, 47, 100, 110, 97, 99, 104 };

	private static final byte[] startClassErrorMsg = new byte[] { 0, 17, 110, 111, 32, 115, 116, 97, 114, 116, 32, 99, 108, 97, 115, 115, 33, 33, 33 };
	private static final byte[] configErrorMsg = new byte[] { 0, 17, 110, 111, 32, 99, 111, 110, 102, 105, 103, 32, 102, 105, 108, 101, 33, 33, 33 };
	
	/**
	 * Converted to the Bundle key that holds the MIDlet's saved-state bytes, used both when
	 * writing in onSaveInstanceState and when reading in onCreate.
	 */
	private static final byte[] savedStateKey = new byte[] { 0, 7, 77, 73, 68, 80, 83, 73, 83 };
	
	/**
	 * Each of these arrays is converted with Utils.utfBytes2String when used, giving a system
	 * property name or the billing permission name.
	 */
	private static byte[] networkOperatorKey = new byte[] { 0, 27, 119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99 };
	private static byte[] sparePropKey = new byte[] { 0, 21, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109 };
	private static byte[] disabledPropKey = new byte[] { 0, 14, 104, 116, 116, 112, 46, 107, 101, 101, 112, 65, 108, 105, 118, 101 };
	private static byte[] billingPermission = new byte[] { 0, 27, 99, 111, 109, 46, 97, 110, 100, 114, 111, 105, 100, 46, 118, 101, 110, 100, 105, 110, 103, 46, 66, 73, 76, 76, 73, 78, 71 };
	private static byte[] deviceIdKey = new byte[] { 0, 10, 112, 104, 111, 110, 101, 46, 105, 109, 101, 105 };
	private static byte[] localeKey = new byte[] { 0, 19, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 108, 111, 99, 97, 108, 101 };

	/**
	 * Prepended to MidletAppConfig.M_C_N when loading the start class; computeResolution sets it,
	 * so it must run before resolveStartClass.
	 */
	private static String classPrefix = "";
	public static String preDefLang = null;
	
	/**
	 * Created hidden by initAddLayout and added over the activity content, filling it.
	 */
	private static LinearLayout addLayout;
	private static boolean libCanStart = false;
	
	/**
	 * Created at most once per process, because nothing here sets it back to null; later start()
	 * calls reuse the existing thread.
	 */
	private static Thread runThread = null;

	/**
	 * Listeners told by dispatchStateChange; the add, remove and dispatch methods all synchronize
	 * on this Vector.
	 */
	private static final Vector<ApplicationStatusListener> statusListeners = new Vector<ApplicationStatusListener>();

	/**
	 * Used only by equals, which delegates to it.
	 */
	private static _TMIDlet_ tMidlet = null;

	static final Object lock = new Object();

	/**
	 * onStart fires from onStart in either mode, and onStop fires only from the MIDP branch of
	 * onPause once the MIDlet is ready.
	 */
	public static interface ApplicationStatusListener
	{
		public void onStart();
		public void onStop();
	}

	/**
	 * Returns the index of the first configured screen size that fits, or the
	 * number of configured sizes when none fits.
	 **/
	private final int findScreenSizeIndex( final int w, final int h )
	{
		// Scans in table order and takes the first entry that is at least as large in both
		// dimensions.
		final int len = MidletAppConfig.SCREEN_SIZE_INDEXES.length;
		
		int i;
		
		for( i = 0; i < MidletAppConfig.SCREEN_SIZE_INDEXES.length; i++ )
		{
			// Example: with table {{240,320},{480,800}}, a 320x480 screen fails entry 0 because
			// 320 > 240 and fits entry 1, giving 1; a 600x1024 screen fits none, so the result is
			// 2, the table length.
			if( w <= MidletAppConfig.SCREEN_SIZE_INDEXES[ i ][ 0 ] && h <= MidletAppConfig.SCREEN_SIZE_INDEXES[ i ][ 1 ])
			{
				break;
			}
		}
		
		return i < len ? i : len;
	}
	
	/**
	 * Each property is set in its own try block, so a failure in one of them does not stop the
	 * rest; it needs the static context to be set already.
	 */
	protected final static void setSystemProperties() {
		try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null) {
				// The value is the operator code from TelephonyManager; nothing is set when no
				// telephony service is returned.
				System.setProperty(Utils.utfBytes2String(networkOperatorKey, true), tm.getNetworkOperator() );
	        }
		} catch (final Exception e) {}
		
		try{
			System.setProperty(Utils.utfBytes2String(disabledPropKey, true), "false" );
		} catch (final Exception e) {}
		
		try{
			// The value is AndroidUtils.getDeviceUniqueString().
			System.setProperty(Utils.utfBytes2String(deviceIdKey, true), AndroidUtils.getDeviceUniqueString());			
		} catch (final Exception e) {}
			
		try{
			// The value is the default locale's language code, for example "en".
			System.setProperty(Utils.utfBytes2String(localeKey, true), Locale.getDefault().getLanguage());
		} catch (final Exception e) {
		}
	}

	/**
	 * Calls each listener while the Vector's lock is held, so registering or removing a listener
	 * from another thread waits until the dispatch ends.
	 */
	private static void dispatchStateChange(final boolean start)
	{
		synchronized( statusListeners )
		{
			final int size = statusListeners.size();
			
			if( size > 0 )
			{
				for( int i = 0; i < size; i++ )
				{
					final ApplicationStatusListener aasl = statusListeners.get( i );
	
					// addElement accepts null, so null entries are skipped here.
					if( aasl != null )
					{
						if( start )
						{
							aasl.onStart();
						}
						else
						{
							aasl.onStop();
						}
					}
				}
			}
		}
	}

	public static void addApplicationStatusListener( final ApplicationStatusListener aasl )
	{
		synchronized( statusListeners )
		{			
			statusListeners.addElement( aasl );
		}
	}

	public static void removeApplicationStatusListener( final ApplicationStatusListener aasl )
	{
		synchronized( statusListeners )
		{			
			statusListeners.removeElement( aasl );
		}
	}

	/**
	 * Clears the shared state that the constructor set; the view is destroyed before its reference
	 * is dropped.
	 */
	private void releaseResources()
	{
		bStateReady = false;

		appcontrol = null;

		AndroidUtils.midlet = null;

		if( AndroidUtils.midletview != null )
		{
			AndroidUtils.midletview.destroy();
		}

		AndroidUtils.midletview = null;
		AndroidUtils.currentDisplayable = null;

		AndroidUtils.currentCanvas = null;
	}

    /**
     * Runs from onCreate, onResume and whenever the window gains focus, so the flags are set again
     * each time the window comes back.
     */
    private final void applyImmersiveMode()
    {
		if ( shouldHideNavigation() )
		{
			setImmersiveUi();
		}
   }

	/**
	 * Check whether the device needs to hide the system navigation
	 **/
	private final boolean shouldHideNavigation()
	{
		// The immersive flags need API 19, and they are used only when both FULL_SCREEN and
		// HIDE_NAVIGATION are configured.
		return android.os.Build.VERSION.SDK_INT >= 19 && MidletAppConfig.FULL_SCREEN && MidletAppConfig.HIDE_NAVIGATION;
	}

	private final void setImmersiveUi()
	{
		if( Build.VERSION.SDK_INT >= 19 )
		{
			try
			{
				// Hides the status and navigation bars and lays content out under them; with
				// IMMERSIVE_STICKY, a swipe brings the bars back only for a short time.
				context.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
			}
			catch( final Throwable t )
			{
				t.printStackTrace();
			}
		}
	}

	private final static Object resultLock = new Object();
	private volatile static Intent activityResult = null;
	private static boolean waitingForResult = false;

	/**
	 * Blocks the calling thread, polling every 50 ms, until onActivityResult sees request 113 and
	 * clears waitingForResult. It returns the data on RESULT_OK and null otherwise or when the
	 * launch throws. It must not be called on the UI thread, which has to deliver that callback,
	 * and resultLock keeps each caller waiting until any earlier request is finished.
	 */
	public static Intent getActivityResult( final Intent intent )
	{
		Intent intentRes = null;

		synchronized(resultLock)
		{
			try
			{
				// Cleared before launching, so a result left from an earlier request is never
				// returned.
				activityResult = null;
				waitingForResult = true;

				// The request code 113 must match the check in onActivityResult.
				StartActivity.startActivityForResult(context, intent, 113);

				// onActivityResult clears the flag when the result arrives
				while( waitingForResult )
				{
					SystemClock.sleep(50L);
				}

				intentRes = activityResult;
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
		}

		return intentRes;
	}

	public synchronized static final LinearLayout getAddLayout()
	{
		return addLayout;
	}

	/**
	 * Needs both ML_RID, a layout resource, and ML_MVIEW_RID, the id of a MidletView inside it;
	 * the default -1 counts as absent, and then the method returns false so onCreate builds the
	 * view in code.
	 */
	private final boolean setContentFromResources()
	{
		final int rid = Strings.getProperty("ML_RID", -1);
		final int mvid = Strings.getProperty("ML_MVIEW_RID", -1);

		if( rid > -1 && mvid > -1 )
		{
			context.setContentView(rid);

			AndroidUtils.midletview = (MidletView)context.findViewById(mvid);
			
			return true;
		}
		
		return false;
	}

	/**
	 * onCreate calls this after the content view is set, because initAddLayout adds its layout
	 * over that content.
	 */
	private final void initialize()
	{
		initAddLayout();

		setSystemProperties();

		createBilling();
	}

	public static void initAddLayout()
	{
		addLayout = new LinearLayout(context);
		addLayout.setVisibility( View.GONE );
		// The -1 values are MATCH_PARENT for both width and height.
		context.addContentView( addLayout, new LinearLayout.LayoutParams(-1, -1));
	}
	
	public final static boolean isLibCanStart()
	{
		return libCanStart;
	}

	private final void destroyBilling()
	{
		AndroidMarketBillingBase.onDestroy();
	}

	/**
	 * Starts billing only when checkPermission passes for the converted permission name, and
	 * swallows errors so a billing failure does not stop startup.
	 */
	private final static void createBilling()
	{
		try
		{
			final String perm = Utils.utfBytes2String(billingPermission, true);
			
			if( AndroidUtils.checkPermission( perm ) )
			{
				AndroidMarketBillingBase.onCreate();
			}
		}
		catch( final Exception e )
		{
		}
	}

	/**
	 * Works in two phases. The first reads the file into Strings and keeps a snapshot; if it
	 * fails, destroy() finishes the activity and clears context, which onCreate checks next. The
	 * second parses settings, and any exception there silently skips all the keys that follow,
	 * leaving their defaults.
	 */
	private final void loadConfig()
	{
		try
		{
			Strings.reset();
			// The file is read with UTF mode off; the mode is turned back on at the end for later
			// reads.
			Strings.setUTFReadMode(false);
			Strings.readFile( 
				Utils.utfBytes2String(stringsFileBytes, true), 
				null, 
				null,
				null );
			
			// Takes a read-only copy, so later changes to Strings do not affect what getStrings
			// returns.
			stringsMap = Collections.unmodifiableMap(new Hashtable(Strings.getStrings()));
			
		}
		catch( final Exception e )
		{
			Utils.debug_print( Utils.utfBytes2String( configErrorMsg, true ), true );
			e.printStackTrace();
			destroy();
		}
		
		try
		{
			MidletAppConfig.M_C_N = Strings.getProperty( "MCN" );

			// Properties given a default keep the current MidletAppConfig value when the key is
			// missing.
			MidletAppConfig.FULL_SCREEN = Strings.getProperty("FS", MidletAppConfig.FULL_SCREEN);
			MidletAppConfig.KEEP_SCREEN_ON = Strings.getProperty("KSO", MidletAppConfig.KEEP_SCREEN_ON);
			MidletAppConfig.HIDE_NAVIGATION = Strings.getProperty("HIDENAV", MidletAppConfig.HIDE_NAVIGATION);
			
			MidletAppConfig.DEFAULT_FONT_SIZE_ADD = Strings.getProperty("DFSA", MidletAppConfig.DEFAULT_FONT_SIZE_ADD);
			MidletAppConfig.FONT_SIZE_DIFF = Strings.getProperty("FSD", MidletAppConfig.FONT_SIZE_DIFF);
			// This flag defaults to false, not to its current value; computeResolution may still
			// switch it on.
			MidletAppConfig.ENABLE_OPENGL = Strings.getProperty("GL", false);

			// A non-null value makes onStart take the demo path instead of calling start().
			MidletAppConfig.DEMO_APK_NAME = Strings.getProperty("DMVER2");

			try
			{
				// A class name to create through its no-argument constructor and register as an
				// activity status listener; any failure is ignored.
				final String ael = Strings.getProperty("AUTOAEL");

				if( ael != null && ael.length() > 0 )
				{
					final Class<?> aelClass = Class.forName( ael );
					
					if( aelClass != null )
					{
						AndroidUtils.addActivityStatusListener( (AndroidUtils.ActivityEventListener)aelClass.newInstance());
					}
				}
			}
			catch( final Throwable t ) {}
			
			// A comma-separated list of WxH sizes; for example "240x320, 480X800" gives
			// {{240,320},{480,800}}, since the match ignores case and each entry is trimmed.
			final String ssI = Strings.getProperty( "SCRNNDXS" );
			
			if( ssI != null )
			{
				final String[] indexes = Utils.splitString( ssI, ',' );
				
				MidletAppConfig.SCREEN_SIZE_INDEXES = new int[ indexes.length ][];
				
				final Pattern p = Pattern.compile( "^(\\d+)x(\\d+)$", Pattern.CASE_INSENSITIVE );
				
				for( int i = 0; i < indexes.length; i++ )
				{
					final Matcher m = p.matcher( indexes[ i ].trim() );
					
					if( m.find() )
					{
						MidletAppConfig.SCREEN_SIZE_INDEXES[ i ] = new int[]{ 
								Utils.str2int( m.group( 1 ), 0 ),
								Utils.str2int( m.group( 2 ), 0 ) };
					}
					else
					{
						// a half-filled table would break findScreenSizeIndex, so none is kept
						MidletAppConfig.SCREEN_SIZE_INDEXES = null;
						// The throw skips SSRP, SSMNP, SSO, ELS and MAXRESOLUTION, because the
						// outer catch is silent.
						throw new RuntimeException( "bad expr " + i + ": " + indexes[ i ] );
					}
				}
				
				// Each of these lists is indexed in parallel with the size table;
				// computeResolution uses the last element for any index past the end.
				final String resPref = Strings.getProperty( "SSRP" );
				
				if( resPref != null )
				{
					MidletAppConfig.SCREEN_SIZE_RES_PREFS = Utils.splitString( resPref, ',' );
				}

				final String midletPref = Strings.getProperty( "SSMNP" );
				
				if( midletPref != null )
				{
					MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS = Utils.splitString( midletPref, ',' );
				}
				
				final String orients = Strings.getProperty( "SSO" );
				
				if( orients != null )
				{
					// Any letter other than L, P or S leaves the int default 0 in its slot, which
					// equals SCREEN_ORIENTATION_LANDSCAPE.
					final String[] oo = Utils.splitString( orients, ',' );
					
					MidletAppConfig.SCREEN_SIZE_ORIENTATIONS = new int[ oo.length ];
					
					for( int i = 0; i < oo.length; i++ )
					{
						if( "L".equalsIgnoreCase( oo[ i ] ) )
						{
							MidletAppConfig.SCREEN_SIZE_ORIENTATIONS[ i ] = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						}
						else if( "P".equalsIgnoreCase( oo[ i ] ) )
						{
							MidletAppConfig.SCREEN_SIZE_ORIENTATIONS[ i ] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}
						else if( "S".equalsIgnoreCase( oo[ i ] ) )
						{
							MidletAppConfig.SCREEN_SIZE_ORIENTATIONS[ i ] = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
						}
					}
				}
			}

			MidletAppConfig.ENABLED_LONG_SCREEN = Strings.getProperty("ELS", MidletAppConfig.ENABLED_LONG_SCREEN);

			// A single WxH cap, for example "720x1280"; a value in any other form throws into the
			// silent catch.
			final String maxRes = Strings.getProperty("MAXRESOLUTION");
			
			if( maxRes != null )
			{
				final Pattern p = Pattern.compile( "^(\\d+)x(\\d+)$", Pattern.CASE_INSENSITIVE );

				final Matcher m = p.matcher( maxRes.trim() );
				
				if( m.find() )
				{
					MidletAppConfig.MAX_RESOLUTION_WIDTH = Utils.str2int( m.group( 1 ), 0 );
					MidletAppConfig.MAX_RESOLUTION_HEIGHT = Utils.str2int( m.group( 2 ), 0 );
				}
				else
				{
					throw new RuntimeException( "bad expr MAXRESOLUTION: '" + maxRes + "'" );
				}
			}			
		}
		catch( final Exception e )
		{
		}
		
		Strings.setUTFReadMode(true);
	}

	/**
	 * Loads classPrefix plus M_C_N and walks its superclasses; the first one equal to HCAppBase or
	 * MIDlet sets the mode. Only ancestors are compared, so the class must be a strict subclass.
	 * Any failure logs and calls destroy().
	 */
	private final void resolveStartClass()
	{
		try
		{
			// Class.forName throws when the class is missing, and the catch below handles it.
			if( MidletAppConfig.M_C_N == null || 
				( AndroidUtils.startClass = Class.forName( classPrefix + MidletAppConfig.M_C_N ) ) == null )
			{
				throw new RuntimeException( Utils.utfBytes2String(AppCtrl.startClassErrorMsg, true) );
			}

			boolean bOk = false;
			
			Class<?> baseClass = AndroidUtils.startClass;
			
			while( ( baseClass = baseClass.getSuperclass() ) != null )
			{
				if( baseClass.equals( HCAppBase.class ) )
				{
					AndroidUtils.bMIDPLayerMode = false;
					bOk = true;
					break;
				}
				else if( baseClass.equals( MIDlet.class ) )
				{
					AndroidUtils.bMIDPLayerMode = true;
					bOk = true;
					break;
				}
			}
			
			if( !bOk )
			{
				throw new RuntimeException( Utils.utfBytes2String(AppCtrl.startClassErrorMsg, true) + " 1" );
			}
		}
		catch( final Exception e )
		{
			Log.e( logTag, Utils.utfBytes2String( AppCtrl.startClassErrorMsg, true ) );
			e.printStackTrace();
			destroy();
		}
	}

	private Map stringsMap = null;
	public final Map getStrings()
	{
		return stringsMap;
	}

	/**
	 * Works in portrait terms (width is the short side) and sets the scale factors and the values
	 * chosen from the size table.
	 */
	private final void computeResolution()
	{
		MidletAppConfig.RESOLUTION_SCALE_FACTOR_X = MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y = 1f;

		final DisplayMetrics metrics = new DisplayMetrics();
		
		// Real metrics include the area of the hidden navigation bar; getMetrics leaves out system
		// decorations.
		if( shouldHideNavigation() )
		{
			context.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}
		else
		{
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		int width	= Math.min( metrics.widthPixels, metrics.heightPixels );
		int height	= Math.max( metrics.widthPixels, metrics.heightPixels );

		// Example: a 1080x1920 display with MAXRESOLUTION 720x1280 gives imw 720 and w 0.667, imh
		// 1280 and h 0.667, so the scale is 0.667, OpenGL is forced on, and the size becomes
		// 720x1280. Because the smaller and larger caps are compared with the short and long
		// sides, the order of the configured pair does not matter, and a zero cap means no limit
		// on that side.
		if (MidletAppConfig.MAX_RESOLUTION_WIDTH > 0 || MidletAppConfig.MAX_RESOLUTION_HEIGHT > 0)
		{
			final int imw = Math.min(MidletAppConfig.MAX_RESOLUTION_WIDTH, MidletAppConfig.MAX_RESOLUTION_HEIGHT);

			final float w = imw > 0 ? ( ( width > imw ) ? ( (float)imw / width ) : 1f ) : 1f;

			final int imh = Math.max(MidletAppConfig.MAX_RESOLUTION_WIDTH, MidletAppConfig.MAX_RESOLUTION_HEIGHT);

			final float h = imh > 0 ? ( ( height > imh ) ? ( (float)imh / height ) : 1f ) : 1f;

			MidletAppConfig.RESOLUTION_SCALE_FACTOR_X = MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y = Math.min( w, h );

			if ( MidletAppConfig.RESOLUTION_SCALE_FACTOR_X < 1.0f || MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y < 1.0f )
			{
				MidletAppConfig.ENABLE_OPENGL = true;
			}

			width	= (int)(MidletAppConfig.RESOLUTION_SCALE_FACTOR_X * width);
			height	= (int)(MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y * height);
			
			if( !MidletAppConfig.ENABLED_LONG_SCREEN )
			{
				// With long screens disabled the aspect ratio is capped at 1.7: in the example,
				// 1280 > 1224, so h1 = 752 and only the X factor changes, to 752/1080, about
				// 0.696.
				if( height > (int)(width * 1.7f) )
				{
					final int h1 = (int)(height / 1.7f);
	
					MidletAppConfig.RESOLUTION_SCALE_FACTOR_X = (float)h1 / Math.min( metrics.widthPixels, metrics.heightPixels );
					
					width = h1;
				}
			}
			
			// Both factors were computed for portrait, so they are swapped when the display is
			// wider than it is tall.
			if( metrics.widthPixels > metrics.heightPixels )
			{
				final float x = MidletAppConfig.RESOLUTION_SCALE_FACTOR_X;
				
				MidletAppConfig.RESOLUTION_SCALE_FACTOR_X = MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y;
				MidletAppConfig.RESOLUTION_SCALE_FACTOR_Y = x;
			}
		}
		
		if( MidletAppConfig.SCREEN_SIZE_INDEXES != null )
		{
 			// Uses the scaled size, so MAXRESOLUTION also affects which table entry is picked.
 			final int mode = findScreenSizeIndex( width, height );
 			
 			if( mode >= 0 )
 			{
 				if( MidletAppConfig.SCREEN_SIZE_RES_PREFS != null && MidletAppConfig.SCREEN_SIZE_RES_PREFS.length > 0 )
 				{
 					try
 					{
 						// Example: mode 2 with a two-element prefix list uses index 1, the last
 						// prefix.
 						final int midx = mode < MidletAppConfig.SCREEN_SIZE_RES_PREFS.length ? mode :
 									( MidletAppConfig.SCREEN_SIZE_RES_PREFS.length - 1 );
 						
 						AndroidUtils.strGetResourceAsStreamPrefix = MidletAppConfig.SCREEN_SIZE_RES_PREFS[ midx ];
 					} catch (final Exception e) {}
 				}
 				
 				if( MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS != null && MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS.length > 0 )
 				{
 					try
 					{
 						final int midx = mode < MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS.length ? mode :
 									( MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS.length - 1 );
 						
 						classPrefix = MidletAppConfig.SCREEN_SIZE_MIDLET_NAME_PREFS[ midx ];
 					} catch (final Exception e) {}
 				}
 				
 				if( MidletAppConfig.SCREEN_SIZE_ORIENTATIONS != null && MidletAppConfig.SCREEN_SIZE_ORIENTATIONS.length > 0 )
 				{
 	 				try
 					{
 						final int midx = mode < MidletAppConfig.SCREEN_SIZE_ORIENTATIONS.length ? mode :
 									( MidletAppConfig.SCREEN_SIZE_ORIENTATIONS.length - 1 );

 						AndroidUtils.iForcedOrientation = MidletAppConfig.SCREEN_SIZE_ORIENTATIONS[ midx ];
 						// The chosen orientation is stored in AndroidUtils and also requested from
 						// the activity right away.
 						context.setRequestedOrientation( AndroidUtils.iForcedOrientation );
 					} catch (final Exception e) {}
 				}
 			}
 		}
	}

	private final void runLegacyTask()
	{
		// LegacyInitTask runs only below JELLY_BEAN (API 16), as the first step of onCreate.
		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN )
		{
			new LegacyInitTask( this ).execute();
		}
	}

	public final Object act( final int i, final Hashtable h )
	{
		return HCExtAct.getInstance().act( i, h );
	}

	/**
	 * Finishes the activity with RESULT_OK and sets context to null, so any code that runs
	 * afterwards must not use context.
	 */
	public void destroy()
	{
		releaseResources();

		context.setResult(Activity.RESULT_OK);
		context.finish();
        
		context = null;
	}

	public boolean dispatchKeyEvent( final KeyEvent e )
	{
		// These three methods forward only in HCAppBase mode with an app present; otherwise they
		// return false.
		return !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null ? AndroidUtils.hcApp.dispatchKeyEvent( e ) : false;
	}

	public boolean dispatchTouchEvent( final MotionEvent ev )
	{
		return !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null ? AndroidUtils.hcApp.dispatchTouchEvent( ev ) : false;
	}

	public boolean dispatchTrackballEvent( final MotionEvent ev )
	{
		return !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null ? AndroidUtils.hcApp.dispatchTrackballEvent( ev ) : false;
	}

	public AppCtrl(final Activity activity)
	{
		// The constructor resets the shared static and AndroidUtils state before this instance
		// takes over.
		if(activity == null)
        {
			throw new RuntimeException("activity == null, sex impossible!");
        }

		bStateReady = false;

		bStatePause = false;

		libCanStart = false;
		
		appcontrol = this;
        context = activity;

		AndroidUtils.midletview = null;

		AndroidUtils.currentDisplayable = null;
		AndroidUtils.currentCanvas = null;
		AndroidUtils.midlet = null;

		AndroidUtils.bbMIDletSavedInstanceState = null;
        
        tMidlet = new _TMIDlet_();
	}

	@Override
	public final boolean equals(final Object o)
	{
        boolean flag = false;
        try {
        	flag = tMidlet.equals(o);
        } catch (final Exception e) {}
        return flag;
	}

	public boolean getNeedWhile(){
		// The activity passed to the constructor must be an Application, or this cast throws.
		return ((Application) context).getNeedWhile();
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// A result for request 113 while getActivityResult is waiting is handed to it and not to
		// hcApp; the result listeners are called in every case.
		if( waitingForResult && requestCode == 113 )
		{
			if( resultCode == Activity.RESULT_OK )
			{
				activityResult = data;
			}
			else
			{
				activityResult = null;
			}
			
			waitingForResult = false;
		}
		else if( !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null )
		{
			AndroidUtils.hcApp.onActivityResult( requestCode, resultCode, data );
		}
		
		AndroidUtils.callActivityResultListeners( requestCode, resultCode, data );
	}

	public boolean onBackPressed()
	{
		boolean bProcessed = false;
		
		// Returns whether the app handled the back press: hcApp handles it in HCAppBase mode, and
		// the current AndroidCanvas in MIDP mode.
		if( !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null )
		{
			bProcessed = AndroidUtils.hcApp.onBackPressed();
		}
		else if ( AndroidUtils.bMIDPLayerMode && AndroidUtils.getCurrentAndroidCanvas() != null )
		{
			final AndroidCanvas canvas = AndroidUtils.getCurrentAndroidCanvas();

			if( canvas != null )
			{
				bProcessed = canvas.onBackPressed();
			}
		}

		return bProcessed;
	}

	public void onCreate( final Bundle savedInstanceState )
	{
		// Order matters here: the config must be loaded before the window is set up; window
		// features must be requested before any content view is set; and computeResolution must
		// run before resolveStartClass so that classPrefix is in place.
		runLegacyTask();

		loadConfig();

		// context is null here when loadConfig failed and called destroy().
		if( context == null )
		{
			return;
		}
		
		int iFlags = 0;

		context.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context.requestWindowFeature(Window.FEATURE_PROGRESS);

		if( MidletAppConfig.FULL_SCREEN )
		{
			iFlags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		
		if( MidletAppConfig.KEEP_SCREEN_ON )
		{
			iFlags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}

		if(iFlags != 0)
		{
			// Using the same value for flags and mask changes only these bits.
			context.getWindow().setFlags( iFlags, iFlags );
		}
		
		applyImmersiveMode();

        // Makes the hardware volume keys control the music stream.
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        computeResolution();
        
        resolveStartClass();

		if( AndroidUtils.startClass != null )
		{
			if( AndroidUtils.bMIDPLayerMode )
			{
				if( !setContentFromResources() )
				{
					AndroidUtils.midletview = MidletAppConfig.ENABLE_OPENGL ? 
							new MidletViewOGL( context ) : new MidletViewCanvas( context );

					context.setContentView( AndroidUtils.midletview );
				}
				
				if( savedInstanceState != null )
				{
					// The bytes are only stored here; run() restores them into the MIDlet once it
					// has been created.
					AndroidUtils.bbMIDletSavedInstanceState = savedInstanceState.getByteArray( Utils.utfBytes2String( savedStateKey, true ) );
				}
			}
			else
			{
				try
				{
					// An HCAppBase app is created and started right here, with no worker thread; a
					// failure is rethrown so that activity creation fails.
					AndroidUtils.hcApp = (HCAppBase)AndroidUtils.startClass.newInstance();
					AndroidUtils.hcApp.onCreate( savedInstanceState );
					
					AndroidUtils.midlet = new _DMIDlet_();
				}
				catch( final Exception e )
				{
					e.printStackTrace();
					
					throw new RuntimeException( e );
				}
			}

			initialize();

			// Code 0 is sent only when a start class was found.
			AndroidUtils.callActivityStatusListeners( 0 );
		}
	}

	public void onDestroy()
	{
		AndroidUtils.callActivityStatusListeners( 1 );

		if( AndroidUtils.bMIDPLayerMode )
		{
			try
			{
				bStateReady = false;

				if( AndroidUtils.midlet != null )
				{
					LinkPackages.destroyApp( true );
				}
				
				destroyBilling();
				releaseResources();
			} 
			finally
			{
				// In MIDP mode the process exits even if destroyApp or the cleanup throws.
				com.buongiorno.wrapper.util.Utils.exit(0);
			}
		}
		else
		{
			if( AndroidUtils.hcApp != null )
			{
				try
				{
					destroyBilling();
				}
				catch( final Exception e )
				{
					e.printStackTrace();
				}
				finally
				{
					// In HCAppBase mode hcApp.onDestroy runs even if destroying billing fails.
					AndroidUtils.hcApp.onDestroy();
				}
			}
		}
	}

	public void onPause()
	{
		if( AndroidUtils.bMIDPLayerMode )
		{
			// Before run() has finished, this returns early, and the status listeners do not get
			// code 2.
			if( !bStateReady || AndroidUtils.midlet == null )
			{	
				return;
			}
			
			// Moves the MIDlet layer to state 2, which run() and onStart answer with state 1.
			LinkPackages.setState(2);
			
			bStatePause = true;
			
			dispatchStateChange( false );
		}
		else
		{
			if( AndroidUtils.hcApp != null )
			{
				AndroidUtils.hcApp.onPause();
			}
		}
		
		AndroidUtils.callActivityStatusListeners( 2 );
	}

	public void onRestart()
	{
		AndroidUtils.callActivityStatusListeners( 6 );
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			if( !AndroidUtils.bMIDPLayerMode )
			{
				if( AndroidUtils.hcApp != null )
				{
					AndroidUtils.hcApp.onRestoreInstanceState( savedInstanceState );
				}
			}
		} 
		catch( final Exception e )
		{
			e.printStackTrace();
		}
	}

	public void onResume()
	{
		// In MIDP mode resuming goes through onStart, so listeners get code 4 and then code 3.
		if( AndroidUtils.bMIDPLayerMode )
		{
			onStart();
		}
		else
		{
			if( AndroidUtils.hcApp != null )
			{
				AndroidUtils.hcApp.onResume();
			}
		}
		
		applyImmersiveMode();
		
		AndroidUtils.callActivityStatusListeners( 3 );
	}

	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			if( AndroidUtils.bMIDPLayerMode )
			{
				// The MIDlet writes its state into a byte stream, which is stored under the
				// saved-state key only when it is non-empty; onCreate and run() read it back.
				byte[] savedState = null;

				if( AndroidUtils.midlet != null )
				{
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					final DataOutputStreamEx dos = new DataOutputStreamEx( baos );

					AndroidUtils.midlet.onSaveState( dos );

					Utils.closeOutputStream( dos );

					savedState = baos.toByteArray();
				}

				if( savedState != null && savedState.length > 0 )
				{
					outState.putByteArray( Utils.utfBytes2String( savedStateKey, true ), savedState );
				}
			}
			else
			{
				if( AndroidUtils.hcApp != null )
				{
					AndroidUtils.hcApp.onSaveInstanceState( outState );
				}
			}
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
	}

	public void onStart()
	{
		// start() is called on every onStart unless a demo name is set, but it creates its thread
		// only once.
		if( MidletAppConfig.DEMO_APK_NAME != null )
		{
			AndroidUtils.processDemo_onStart();
		}
		else
		{
			appcontrol.start();
		}
		
		if( AndroidUtils.bMIDPLayerMode )
		{
			// Returns early before the MIDlet is ready, which also skips dispatchStateChange and
			// code 4.
			if( !bStateReady || AndroidUtils.midlet == null )
			{
				return;
			}

			LinkPackages.setState(1);

			bStatePause = false;
		}
		else
		{
			if( AndroidUtils.hcApp != null )
			{
				AndroidUtils.hcApp.onStart();
			}
		}
		
		dispatchStateChange( true );
		
		AndroidUtils.callActivityStatusListeners( 4 );
	}

	public void onStop()
	{
		if( AndroidUtils.bMIDPLayerMode )
		{
			// In MIDP mode stopping repeats the pause steps, so they run for both onPause and
			// onStop.
			onPause();
		}
		else
		{
			if( AndroidUtils.hcApp != null )
			{
				AndroidUtils.hcApp.onStop();
			}
		}

		AndroidUtils.callActivityStatusListeners( 5 );
	}

	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if ( hasFocus )
		{
			applyImmersiveMode();
		}

		if( !AndroidUtils.bMIDPLayerMode && AndroidUtils.hcApp != null )
		{
			AndroidUtils.hcApp.onWindowFocusChanged( hasFocus );
		}
	}

	@Override
	public void run()
	{
		// Needs AndroidUtils.midletview, which onCreate sets in MIDP mode before start() can
		// launch this thread.
		SystemClock.sleep(100L);

		// wait until the view is ready before creating the MIDlet
		while (!AndroidUtils.midletview.isReady())
		{
			SystemClock.sleep(200L);
		}

		Utils.gc();

		SystemClock.sleep(100L);

		synchronized(this)
		{
			// The MIDlet is created only once; holding the lock on this keeps the check and the
			// assignment together.
			if( AndroidUtils.midlet == null )
			{
				MIDlet mdlet = null;

				try
				{
					mdlet = (MIDlet)AndroidUtils.startClass.newInstance();

					// StringItem.REF_CONF_X_RES is given the new MIDlet before it is stored in
					// AndroidUtils.
					StringItem.REF_CONF_X_RES = mdlet;

					if( mdlet == null )
					{
						throw new Exception( Utils.utfBytes2String(new byte[]{ 0, 7, 109, 100, 108, 101, 116, 58, 32 }, true) + classPrefix + MidletAppConfig.M_C_N );
					}
				}
				catch (Exception e)
				{
					Log.e( logTag, "mdlt!" );
					e.printStackTrace();
					// On failure bStateReady stays false, so the MIDP lifecycle calls keep
					// returning early.
					return;
				}

				try
				{
					if( AndroidUtils.bbMIDletSavedInstanceState != null && AndroidUtils.bbMIDletSavedInstanceState.length > 0 )
					{
						// A failed restore is only printed, and the MIDlet is still installed with
						// whatever state it has.
						mdlet.onRestoreState( new DataInputStreamEx( new ByteArrayInputStream( AndroidUtils.bbMIDletSavedInstanceState ) ) );
					}
				}
				catch( final Exception e )
				{
					e.printStackTrace();
				}

				AndroidUtils.midlet = mdlet;
			}

			LinkPackages.setState(1);
			// From this point onPause, onStart and onStop act on the MIDlet.
			bStateReady = true;
		}
	}

	public final void start()
	{
		// Shares its monitor with stop(), so starting and the launch of the shutdown thread do not
		// overlap.
		synchronized( stringsFileBytes )
		{
			libCanStart = true;
			
			// The thread is created only in MIDP mode and only while runThread is null, that is,
			// at most once per process.
			if( AndroidUtils.bMIDPLayerMode && runThread == null ){
				runThread = new Thread(this);
				runThread.setPriority(Thread.MAX_PRIORITY);
				runThread.start();
			}
		}
	}

	public final void stop()
	{
		synchronized( stringsFileBytes )
		{
			// The shutdown work runs on a new thread, and yield gives that thread a chance to run
			// before the caller continues.
			new Thread(new ShutdownRunnable(this)).start();
			Thread.yield();
		}
	}
}
