/*
 * Drives the launcher Application activity through Robolectric and checks what reaches the game
 * and the SDK. A listener registered before each test records the lifecycle codes AndroidUtils
 * sends; after the test it is removed, and market billing and Fortumo are torn down so their state
 * does not carry into the next test. Broadcasts go through the application context and are
 * delivered by idling the main looper. The activity-result test runs its blocking call on a second
 * thread and polls the shadow activity for the request that call starts.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import com.buongiorno.wrapper.util.Utils;
import com.jalrorel.game.kingdom.Main;
import com.jalrorel.sdk.fortumo.FortumoBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.marketbilling.AndroidMarketBillingBase;

/**
 * What the launcher activity hands on once it runs: its lifecycle through AppCtrl to the game's
 * Main, the back key, the activity result AppCtrl waits for (code 113), Main's screen on/off
 * receiver, and the broadcasts CommonReceiver takes from the manifest.
 */
@RunWith(MidpTestRunner.class)
public class AppCtrlForwardingTest {

	/**
	 * Lifecycle codes in the order the listener got them; each test instance has its own list, so
	 * it starts empty.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private final AndroidUtils.ActivityEventListener listener = new AndroidUtils.ActivityEventListener() {
		@Override
		public void onActivityEvent(int type) {
			events.add(type);
		}
	};

	@Before
	public void listen() {
		// exitCode is cleared so only an exit made during this test is seen.
		Utils.exitCode = null;
		AndroidUtils.addActivityStatusListener(listener);
	}

	@After
	public void stopListening() {
		AndroidUtils.removeActivityStatusListener(listener);
		// Billing and Fortumo are torn down after every test, because two tests start them through
		// static calls.
		AndroidMarketBillingBase.onDestroy();
		FortumoBase.destroy();
	}

	private static void idle() {
		// Robolectric queues broadcasts and posted work on the main looper, and idle runs all of
		// it before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Codes: 0 create, 1 destroy, 2 pause, 3 resume, 4 start, 5 stop, 6 restart. */
	@Test
	public void theLifecycleReachesMain() {
		final ActivityController<Application> controller = Robolectric.buildActivity(Application.class).create().start().resume();
		assertTrue(Main.bStarted);
		assertFalse(Main.bPaused);
		assertSame(controller.get(), Main.context);

		controller.pause();
		assertTrue(Main.bPaused);
		controller.resume();
		assertFalse(Main.bPaused);
		// controller.restart runs onRestart and then onStart, so it adds two codes, 6 and 4.
		controller.pause().stop().restart().destroy();

		// Trace: create 0, start 4, resume 3, pause 2, resume 3, pause 2, stop 5, restart 6 with
		// start 4, destroy 1.
		assertEquals(Arrays.asList(0, 4, 3, 2, 3, 2, 5, 6, 4, 1), events);
		assertNull(Main.context);
		// Destroying the activity records exit code 0.
		assertEquals(Integer.valueOf(0), Utils.exitCode);
	}

	@Test
	public void theBackKeyReachesTheGame() {
		final Application activity = Robolectric.buildActivity(Application.class).setup().get();
		// The flag is cleared first, so the assertion sees only this key press.
		Main.backKey = false;

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(Main.backKey);
		// The back key goes to the game and does not finish the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theResultOfRequest113EndsTheWaitForIt() throws Exception {
		final Application activity = Robolectric.buildActivity(Application.class).setup().get();
		final BlockingQueue<Intent> answer = new ArrayBlockingQueue<Intent>(1);
		final Intent request = new Intent("pick");
		// getActivityResult blocks until a result arrives, so it runs on its own thread while this
		// thread answers it.
		final Thread caller = new Thread(new Runnable() {
			@Override
			public void run() {
				answer.add(AppCtrl.getActivityResult(request));
			}
		});
		caller.start();
		ShadowActivity.IntentForResult started = null;
		// Polls up to 300 times at 10 ms, about 3 s in all, for the request the other thread
		// starts.
		for (int i = 0; i < 300 && started == null; i++) {
			Thread.sleep(10);
			started = shadowOf(activity).peekNextStartedActivityForResult();
		}
		// AppCtrl starts its request with code 113, the code whose result ends the wait.
		assertEquals(113, started.requestCode);

		final Intent data = new Intent().putExtra("picked", 1);
		// receiveResult hands the result to the activity as the answer to that request, code 113.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);

		// getActivityResult returns the very Intent passed back; poll waits up to 3 s for it.
		assertSame(data, answer.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void theScreenReceiverBlocksOnScreenOffAndUnblocksOnUnlock() {
		// setup runs the activity to resumed, so Main's screen receiver is registered before the
		// broadcasts.
		Robolectric.buildActivity(Application.class).setup();
		final Context app = RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Screen off sets Main.bBlocked, and only ACTION_USER_PRESENT, the unlock, clears it
		// again.
		assertTrue(Main.bBlocked);

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertFalse(Main.bBlocked);
	}

	@Test
	public void theInstallReferrerIsStored() {
		final Context app = RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
		idle();

		// The referrer is stored in the shared preferences file named by REFERRER_PARAM, under the
		// same name as its key.
		assertEquals("utm_source=shop",
				app.getSharedPreferences(AndroidUtils.REFERRER_PARAM, Context.MODE_PRIVATE).getString(AndroidUtils.REFERRER_PARAM, null));
	}

	/** With the billing permission the start makes the billing service; a notification reaches the market. */
	@Test
	public void aBillingNotificationIsHandedToTheMarketService() {
		final BlockingQueue<Bundle> requests = new ArrayBlockingQueue<Bundle>(4);
		// The Binder plays the market's billing service: it checks the interface token, skips the
		// int AIDL writes before a non-null parcelable, reads the request Bundle, queues it, and
		// replies with no exception and 0.
		final Binder market = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				data.enforceInterface("com.android.vending.billing.IMarketBillingService");
				data.readInt();
				requests.add(Bundle.CREATOR.createFromParcel(data));
				reply.writeNoException();
				reply.writeInt(0);
				return true;
			}
		};
		final Context app = RuntimeEnvironment.getApplication();
		// Granting the billing permission makes the start create the billing service, and binds
		// then connect at once to the fake market under that component.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		Robolectric.buildActivity(Application.class).setup();

		// An IN_APP_NOTIFY carrying id n1 must make the service ask the market for the purchase
		// information for that id.
		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		idle();

		// poll does not wait, so the request must already be queued once the looper has idled.
		final Bundle request = requests.poll();
		assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
		assertEquals(Arrays.asList("n1"), Arrays.asList(request.getStringArray("NOTIFY_IDS")));
	}

	@Test
	public void aPaymentStatusIsHandedToFortumo() throws Exception {
		final BlockingQueue<FortumoBase.Event> received = new ArrayBlockingQueue<FortumoBase.Event>(4);
		final Context app = RuntimeEnvironment.getApplication();
		// Fortumo is set up with no products and a listener that queues each event it receives.
		FortumoBase.init(new Vector<FortumoBase.Product>(), new FortumoBase.EventListener() {
			@Override
			public void onEvent(FortumoBase.Event event) {
				received.add(event);
			}

			@Override
			public void onGotSkuDetails(Vector<FortumoBase.Product> products) {
			}
		}, app, false);

		// billing_status 3 must arrive as STATUS_FAILED, and service_id becomes the event's
		// product id.
		app.sendBroadcast(new Intent("mp.info.PAYMENT_STATUS_CHANGED").putExtra("service_id", "p1").putExtra("billing_status", 3));
		idle();

		final FortumoBase.Event event = received.poll(3, TimeUnit.SECONDS);
		assertEquals("p1", event.productId);
		assertEquals(FortumoBase.STATUS_FAILED, event.status);
	}
}
