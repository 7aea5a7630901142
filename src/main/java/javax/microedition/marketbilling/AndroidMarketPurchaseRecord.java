package javax.microedition.marketbilling;

/**
 * One purchase state change reported by Android Market.
 */
public class AndroidMarketPurchaseRecord {
  /** 0 purchased, 1 canceled, 2 refunded. */
  public int purchaseState;
  public String productId;
  /**
   * Empty when the signed data has no orderId.
   */
  public String orderId;
  public long purchaseTime;
  /**
   * May be null when the data has none.
   */
  public String developerPayload;
}
