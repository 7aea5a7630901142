package javax.microedition.marketbilling;

import android.content.Context;
import android.content.Intent;

import com.jalrorel.sdk.android.ABService;

import java.util.ArrayList;

/**
 * Handles Android Market's billing broadcasts: a purchase notification is answered by asking for
 * the purchase information, and the signed purchase state is verified and added to the purchases;
 * the market is sent a confirmation for those the callback took. Response codes need nothing here,
 * as requestPurchase returns them.
 */
public class BillingReceiver {

  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    final ABService billingService = AndroidMarketBillingBase.billingService;
    // With no billing service the broadcast is dropped unanswered.
    if (billingService == null) {
      return;
    }
    if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
      billingService.getPurchaseInformation(new String[] { intent.getStringExtra("notification_id") });
    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
      final ArrayList<BillingSecurity.VerifiedPurchase> verified = BillingSecurity.verifyPurchase(
          intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
      // A bad signature or unreadable data adds nothing and confirms nothing.
      if (verified == null) {
        return;
      }
      final ArrayList<String> notifyIds = new ArrayList<String>();
      // Adding and saving under the purchases lock keeps the saved purchases in step with the ones
      // in memory.
      synchronized (AndroidMarketBillingBase.purchases) {
        for (BillingSecurity.VerifiedPurchase purchase : verified) {
          // Only purchases that addPurchase accepts and that carry a notification id are
          // confirmed.
          if (AndroidMarketBillingBase.addPurchase(purchase) && purchase.notificationId != null) {
            notifyIds.add(purchase.notificationId);
          }
        }
        AndroidMarketBillingBase.savePurchases();
      }
      // The market is not called when there is nothing to confirm.
      if (!notifyIds.isEmpty()) {
        billingService.confirmNotifications(notifyIds.toArray(new String[notifyIds.size()]));
      }
    }
  }
}
