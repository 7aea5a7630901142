// Stand-in for the publisher wrapper's billing activity (com.buongiorno.wrapper.billing), a billing
// service that is not rebuilt: an activity that answers unpaid (RESULT_CANCELED) and closes.
package com.buongiorno.wrapper.billing;

import android.app.Activity;
import android.os.Bundle;

public class BillingActivity_ extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
