/*
 * Checks Android Market's signed purchase data against the application's RSA public key with
 * SHA1withRSA, then parses the JSON "orders" array into VerifiedPurchase records. Those records
 * also write themselves to a data stream and read themselves back, so purchases can be stored and
 * reloaded.
 */
package javax.microedition.marketbilling;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.microedition.lcdui.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the signature of the purchase data Android Market sends and reads the orders out of it.
 */
public class BillingSecurity {

  /** A purchase whose data carried a valid signature. */
  public static class VerifiedPurchase extends AndroidMarketPurchaseRecord {
    /**
     * Null when the order carried no notificationId.
     */
    public String notificationId;

    VerifiedPurchase(int purchaseState, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
      this.purchaseState = purchaseState;
      this.notificationId = notificationId;
      this.productId = productId;
      this.orderId = orderId;
      this.purchaseTime = purchaseTime;
      this.developerPayload = developerPayload;
    }

    /**
     * Copies each field of src one by one.
     */
    public VerifiedPurchase(VerifiedPurchase src) {
      this(src.purchaseState, src.notificationId, src.productId, src.orderId, src.purchaseTime, src.developerPayload);
    }

    /** Writes the form that load reads; null strings are written as absent. */
    void save(DataOutputStream out) throws IOException {
      // The field order here must match the constructor argument order that load uses: state,
      // notificationId, productId, orderId, time, payload.
      out.writeInt(purchaseState);
      writeString(out, notificationId);
      writeString(out, productId);
      writeString(out, orderId);
      out.writeLong(purchaseTime);
      writeString(out, developerPayload);
    }

    static VerifiedPurchase load(DataInputStream in) throws IOException {
      // Java evaluates arguments left to right, so the reads consume the fields in the order save
      // wrote them.
      return new VerifiedPurchase(in.readInt(), readString(in), readString(in), readString(in), in.readLong(), readString(in));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
      // A presence flag comes before each string, because writeUTF cannot write null.
      out.writeBoolean(s != null);
      if (s != null) {
        out.writeUTF(s);
      }
    }

    private static String readString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }

  /**
   * @return the orders of the signed data, or null when the signature does not match the
   *         application's public key (or there is no key) or the data cannot be read
   */
  static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
    // A missing string or a failed signature check returns null before any parsing.
    if (signedData == null || signature == null || !verify(AndroidUtils.getAM_BASE64_PUBLIC_KEY(), signedData, signature)) {
      return null;
    }
    try {
      // optJSONArray gives null when "orders" is absent, so the loop runs zero times and the
      // result is an empty list, not null.
      final JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
      final ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
      for (int i = 0; orders != null && i < orders.length(); i++) {
        final JSONObject o = orders.getJSONObject(i);
        // purchaseState, productId and purchaseTime are required, and a missing one throws.
        // orderId defaults to "" and developerPayload to null.
        purchases.add(new VerifiedPurchase(o.getInt("purchaseState"), o.has("notificationId") ? o.getString("notificationId") : null,
            o.getString("productId"), o.optString("orderId", ""), o.getLong("purchaseTime"), o.optString("developerPayload", null)));
      }
      return purchases;
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean verify(String base64PublicKey, String signedData, String signature) {
    // With no key, every signature is rejected.
    if (base64PublicKey == null || base64PublicKey.length() == 0) {
      return false;
    }
    try {
      // The key is Base64-decoded into an X.509 SubjectPublicKeyInfo encoding.
      final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      final Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      // Checks the exact UTF-8 bytes of the string as received; re-serialized JSON could differ
      // and fail the check.
      sig.update(signedData.getBytes("UTF-8"));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      return false;
    }
  }
}
