/*
 * Keeps an in-memory list of verified in-app purchases for an Android billing service, saves it to
 * a record store, and answers quantity and history queries from it. onCreate creates the service
 * and looks up the reflective launch method. getAndroidMarketBilling then builds the single
 * instance only if billing is supported, loading saved purchases or asking the service to restore
 * transactions when none load. addPurchase appends new purchases, marks the quantity cache dirty
 * and forwards each one to the callback. All reads and writes of the list synchronize on the list
 * itself, and destroy saves it before clearing the instance and callback.
 */
package javax.microedition.marketbilling;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.SystemClock;

import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.android.ABService;
import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AndroidUtils;
import javax.microedition.rms.RecordStore;

public class AndroidMarketBillingBase implements AndroidMarketBilling {
  public static final int RESPONSE_WAIT_TIMEOUT = 120;
  
  private static final byte[] storeNameSuffix = { 0, 9, 67, 56, 57, 70, 121, 68, 99, 52, 55 };
  /**
   * Set from the first byte of a loaded record; savePurchases always writes 1 there.
   */
  private static byte storeVersion = 0;

  protected static AndroidMarketBillingBase instance = null;
  protected static ABService billingService = null;

  public static Callback callback = null;

  private static Method startIntentSenderMethod = null;
  private static final Class[] startIntentSenderParamTypes = new Class[]{
    IntentSender.class, Intent.class, int.class, int.class, int.class
  };
  /**
   * Shared argument array that sendPendingIntent fills in place before each reflective call.
   */
  private static Object[] invokeArgs = new Object[5];

  protected static final Vector<BillingSecurity.VerifiedPurchase> purchases = new Vector<>();
  private static Hashtable<String,Integer> purchaseQtyCache = new Hashtable<>();
  /**
   * Starts true so the first quantity query builds the cache.
   */
  private static boolean purchasesDirty = true;
  protected static boolean unavailable = false;

  /**
   * Uses the context's startIntentSender when the lookup found it, passing zero for the mask,
   * flags and extra flags (autoboxed into the shared array). Otherwise it sends the pending intent
   * directly. Failures on either path are ignored.
   */
  public static void sendPendingIntent(PendingIntent pendingIntent, Intent intent) {
    if (startIntentSenderMethod != null) {
      try {
        invokeArgs[0] = pendingIntent.getIntentSender();
        invokeArgs[1] = intent;
        invokeArgs[2] = 0;
        invokeArgs[3] = 0;
        invokeArgs[4] = 0;
        startIntentSenderMethod.invoke(AppCtrl.context, invokeArgs);
      } catch (Exception e) {
      }
    } else {
      try {
        pendingIntent.send(AppCtrl.context, 0, intent);
      } catch (PendingIntent.CanceledException e) {
      }
    }
  }

  /**
   * Deletes the old store first, so the new store holds a single record, which loadPurchases reads
   * as record 1. The layout is a version byte of 1, the purchase count, then each purchase's own
   * save output. When unavailable is set, the store is only deleted.
   */
  protected static final void savePurchases() {
    synchronized (purchases) {
      try {
        RecordStore.deleteRecordStore(getRecordStoreName());
      } catch (Exception ex) {
      }

      if (!unavailable) {
        RecordStore rs = null;
        try {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bos);
          byte[] record;

          out.writeByte(1);
          final int size = purchases.size();
          out.writeInt(size);
          if (size > 0) {
            final Enumeration<BillingSecurity.VerifiedPurchase> elems = purchases.elements();
            while (elems.hasMoreElements()) {
              final BillingSecurity.VerifiedPurchase rec = elems.nextElement();
              rec.save(out);
            }
          }

          // The record is fully built before the store is opened, so a write error leaves the
          // store deleted rather than holding a partial record.
          record = bos.toByteArray();

          Utils.closeOutputStream(out);

          rs = RecordStore.openRecordStore(getRecordStoreName(), true);
          rs.addRecord(record, 0, record.length);
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          Utils.closeRecordStore(rs);
        }
      }
    }
  }

  private static final void reset() {
    savePurchases();
    instance = null;
    callback = null;
  }

  /**
   * False when onCreate has not run, since the service is then null.
   */
  private static final boolean isBillingSupported() {
    return (billingService != null) && billingService.checkBillingSupported();
  }

  /**
   * The purchase is kept even if no callback is set or the callback throws. In both of those cases
   * the result is false; otherwise it is the callback's answer.
   */
  protected static boolean addPurchase(BillingSecurity.VerifiedPurchase purchase) {
    purchasesDirty = true;
    purchases.add(purchase);
    try {
      if (callback != null) {
        return callback.onPurchaseStateChanged(purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Looks up a public startIntentSender taking the five listed parameter types on the context's
   * runtime class.
   */
  private static void lookupStartIntentSender() {
    try {
      final Class c = AppCtrl.context.getClass();
      final Class[] ps = startIntentSenderParamTypes;
      final Method m = c.getMethod("startIntentSender", ps);
      startIntentSenderMethod = m;
    } catch (SecurityException | NoSuchMethodException ex) {
      // fall back to PendingIntent.send
      startIntentSenderMethod = null;
    }
  }

  /**
   * Returns true only when record 1 decodes completely. The list is cleared only after the record
   * is read, so a missing store leaves the current list untouched. A failure partway through
   * decoding leaves only the purchases read so far. Any exception gives false.
   */
  private static final boolean loadPurchases() {
    synchronized (purchases) {
      RecordStore rs = null;
      byte[] record;

      try {
        try {
          rs = RecordStore.openRecordStore(getRecordStoreName(), false);
          record = rs.getRecord(1);

          DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
          purchases.clear();
          purchasesDirty = true;

          storeVersion = in.readByte();

          int purchasesSize = in.readInt();
          if (purchasesSize > 0) {
            for (int i = 0; i < purchasesSize; ++i) {
              BillingSecurity.VerifiedPurchase purchase = BillingSecurity.VerifiedPurchase.load(in);
              purchases.add(purchase);
            }
          }

          Utils.closeInputStream(in);
          return true;
        } catch (Exception ex) {
        }
      } finally {
        Utils.closeRecordStore(rs);
      }
      return false;
    }
  }

  /**
   * The name includes the device-unique string, so saved purchases are found only under the same
   * device string.
   */
  private static final String getRecordStoreName() {
    return AndroidUtils.getDeviceUniqueString() + Utils.utfBytes2String(storeNameSuffix, true);
  }

  /**
   * The callback is replaced on every call, even when the instance already exists. Returns null if
   * onCreate has not run or billing is unsupported.
   */
  public static final AndroidMarketBilling getAndroidMarketBilling(Callback callback) {
    if (billingService != null) {
      AndroidMarketBillingBase.callback = callback;

      if (instance != null) {
        return instance;
      } else {
        instance = new AndroidMarketBillingBase();

        if (isBillingSupported()) {
          if (!loadPurchases()) {
            // Nothing was loaded, so the service is asked to restore transactions instead.
            billingService.restoreTransactions();
          }
          return instance;
        } else {
          instance = null;
        }
      }
    }
    return null;
  }

  public static final void onCreate() {
    if (billingService == null) {
      billingService = new ABService();
      billingService.setContext(AppCtrl.context);
      
      lookupStartIntentSender();
    }
  }

  /**
   * The instance is left set, but getAndroidMarketBilling returns null until onCreate runs again.
   */
  public static final void onDestroy() {
    if (billingService != null) {
      billingService.unbind();
      billingService = null;
      callback = null;
    }
  }

  protected static void setUnavailable(boolean value) {
  }

  @Override
  public void destroy() {
    reset();
  }

  @Override
  public int getPurchaseItemQty(String itemId) {
    synchronized (purchases) {
      // recompute the cached quantities when purchases have changed
      if (purchasesDirty) {
        // getPurchases returns null when unavailable, and then every quantity query returns 0.
        purchaseQtyCache = getPurchases();
        purchasesDirty = false;
      }
      
      if (purchaseQtyCache != null) {
        try {
          Integer res = purchaseQtyCache.get(itemId);
          return (res == null) ? 0 : res;
        } catch (Exception ex) {}
      }
      return 0;
    }
  }

  @Override
  public Hashtable getPurchases() {
    synchronized (purchases) {
      Hashtable res = null;

      if (!unavailable) {
        res = new Hashtable();
        final int size = purchases.size();
        for (int i = 0; i < size; ++i) {
          BillingSecurity.VerifiedPurchase rec = purchases.elementAt(i);
          Integer o = (Integer) res.get(rec.productId);
          int val = (o == null) ? 0 : o;
          // State 0 adds one and state 2 subtracts one; other states leave the count unchanged but
          // still record the product. For example, states 0, 0, 2 for one product give 1.
          if (rec.purchaseState == 0) {
            ++val;
          } else if (rec.purchaseState == 2) {
            --val;
          }
          res.put(rec.productId, val);
        }
      }
      return res;
    }
  }

  @Override
  public AndroidMarketPurchaseRecord[] getPurchasesHistory() {
    synchronized (purchases) {
      AndroidMarketPurchaseRecord[] res = null;

      if (!unavailable) {
        final int size = purchases.size();
        res = new AndroidMarketPurchaseRecord[size];
        for (int i = 0; i < size; ++i) {
          BillingSecurity.VerifiedPurchase rec = purchases.elementAt(i);
          // Each entry is built with the copy constructor rather than returning the stored object.
          res[i] = new BillingSecurity.VerifiedPurchase(rec);
        }
      }
      return res;
    }
  }

  @Override
  public int purchase(String productId, String developerPayload) {
    // Returns 8 when onCreate has not run.
    return billingService != null ? billingService.requestPurchase(productId, developerPayload) : 8;
  }

  /**
   * Shows a shop dialog for the given items and blocks until it is closed,
   * then purchases the selected item, if any.
   */
  @Override
  public int purchaseSelected(String[][] items, String confirmText, String title) {
    // Stays 1 when items is empty, the dialog cannot be created, or nothing is selected. The
    // calling thread is blocked, polling every 50 ms until the dialog closes. Index 1 of the
    // selected row is the product id and index 2 is the payload.
    int res = 1;
    if (billingService != null) {
      if (items != null && items.length > 0) {
        ShopDialog dialog = ShopDialog.create(items, confirmText, title);
        if (dialog != null) {
          while (dialog.isActive()) {
            SystemClock.sleep(50);
          }
          String[] selItem = dialog.getSelectedItem();
          if (selItem != null) {
            res = purchase(selItem[1], selItem[2]);
          }
        }
      }
    } else {
      res = 8;
    }
    
    return res;
  }

}
