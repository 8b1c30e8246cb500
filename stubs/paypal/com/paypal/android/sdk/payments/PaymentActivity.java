package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the PayPal SDK's PaymentActivity: answers unpaid (finishes cancelled), or invalid without a payment.
 */
public class PaymentActivity extends Activity {

    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra("com.paypal.android.sdk.payment");
        if (payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
