// Stand-in for the Fortumo payment library (mp.*), which no registry serves: every payment made
// through it fails at once (unpaid).
package mp;

import android.app.Activity;

public class PaymentActivity extends Activity {
    protected final void makePayment(PaymentRequest request) {
        onPaymentFailed(new PaymentResponse());
    }

    protected void onPaymentCanceled(PaymentResponse response) {
    }

    protected void onPaymentFailed(PaymentResponse response) {
    }

    protected void onPaymentPending(PaymentResponse response) {
    }

    protected void onPaymentSuccess(PaymentResponse response) {
    }

    protected void onUseAlternativePaymentMethod(PaymentResponse response) {
    }
}
