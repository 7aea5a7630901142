/*
 * Runs one payment flow on top of the payment library's activity. onCreate reads the product and a
 * verbose flag from the launching intent, and the first onStart builds and submits a payment
 * request. Cancel, failure, success or alternative-method callbacks close the activity. While the
 * payment runs it registers itself with FortumoBase, so a purchased broadcast for the same product
 * can also close it through onEventReceived; onDestroy removes that registration. Every path that
 * ends the flow goes through finishOnce, so finish is called at most once.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoA extends PaymentActivity
{
    private FortumoBase.Product product = null;
    private boolean verbose = false;
    /**
     * Set on the first onStart, so coming back to the activity later does not submit a second
     * payment request.
     */
    private boolean started = false;
    private boolean finished = false;

    /**
     * Any failure here, including a product missing from the intent, ends the activity rather than
     * leaving it open with no payment under way.
     */
    private final void startPayment()
    {
        try
        {
            if (product == null)
            {
                throw new RuntimeException("FortumoA null product");
            }

            FortumoBase.setActivity(this);

            PaymentRequest.PaymentRequestBuilder paymentBuilder = new PaymentRequest.PaymentRequestBuilder();
            paymentBuilder.setService(product.id, product.secret);
            paymentBuilder.setProductName(product.id);
            if (product.title != null)
                paymentBuilder.setDisplayString(product.title);
            // Consumable products are sent with type 0 and all others with type 1.
            paymentBuilder.setType(product.consumable ? 0 : 1);
            makePayment(paymentBuilder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finishOnce();
        }
    }

    private final synchronized void finishOnce()
    {
        if (!finished)
        {
            finished = true;
            finish();
        }
    }

    /**
     * Only a purchased status for the same id as this activity's product closes it. Events for
     * other products, failed statuses and a null id are ignored.
     */
    final void onEventReceived(String productId, int status)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onReceiverEvent(" + productId + ", " + status + ")");
        }

        if (product != null &&
            productId != null &&
            productId.equals(product.id) &&
            status == FortumoBase.STATUS_PURCHASED)
        {
            finishOnce();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int code, Intent data)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onActivityResult(" + requestCode + ", " + code + ", " + data + ")");
        }

        super.onActivityResult(requestCode, code, data);
    }

    /**
     * The product and the verbose flag come from the "prdct" and "vrbs" extras that
     * FortumoBase.purchase puts on the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onCreate(" + savedInstanceState + ")");
        }

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        this.product = (FortumoBase.Product) intent.getParcelableExtra("prdct");
        this.verbose = intent.getBooleanExtra("vrbs", false);
    }

    @Override
    protected void onDestroy()
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onDestroy()");
        }

        super.onDestroy();
        // Clearing the registration stops FortumoBase from routing later events to an activity
        // that is already destroyed.
        FortumoBase.setActivity(null);
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse response)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onPaymentCanceled(" + response + ")");
        }

        finishOnce();
    }

    @Override
    protected void onPaymentFailed(PaymentResponse response)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onPaymentFailed(" + response + ")");
        }

        finishOnce();
    }

    /**
     * A pending payment leaves the activity open until another callback or a purchased broadcast
     * event arrives.
     */
    @Override
    protected void onPaymentPending(PaymentResponse response)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onPaymentPending(" + response + ")");
        }
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse response)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onPaymentSuccess(" + response + ")");
        }

        finishOnce();
    }

    @Override
    protected void onStart()
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onStart()");
        }

        super.onStart();

        // start payment
        if (!started)
        {
            started = true;
            startPayment();
        }
    }

    @Override
    protected void onUseAlternativePaymentMethod(PaymentResponse response)
    {
        if (verbose)
        {
            Log.v("_fortumoA_", "FortumoA.onUseAlternativePaymentMethod(" + response + ")");
        }

        finishOnce();
    }
}
