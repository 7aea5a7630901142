package javax.microedition.marketbilling;

import java.util.Hashtable;

/**
 * In-app billing through Android Market, as handed out by
 * AndroidMarketBillingBase.getAndroidMarketBilling.
 */
public interface AndroidMarketBilling {

  /**
   * Told of every verified purchase state change; purchaseState is 0 purchased, 1 canceled,
   * 2 refunded.
   */
  public interface Callback {
    /**
     * Gets the fields of one verified purchase, with purchaseState coded as above.
     */
    boolean onPurchaseStateChanged(int purchaseState, String productId, String orderId, long purchaseTime, String developerPayload);
  }

  void destroy();

  int getPurchaseItemQty(String itemId);

  Hashtable getPurchases();

  /**
   * Each record's purchaseState uses the same 0, 1, 2 codes.
   */
  AndroidMarketPurchaseRecord[] getPurchasesHistory();

  /** @return the market's response code, 0 when the purchase screen was started */
  int purchase(String productId, String developerPayload);

  int purchaseSelected(String[][] items, String confirmText, String title);
}
