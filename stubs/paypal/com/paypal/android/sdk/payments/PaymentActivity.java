package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the PayPal SDK's PaymentActivity: answers unpaid (finishes cancelled), or invalid without a payment.
 */
public class PaymentActivity extends Activity {

    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    /** For tests only (main code never sets it): when set, payments are answered paid with this payment id. */
    public static String paidPaymentIdForTests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra("com.paypal.android.sdk.payment");
        if (payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (paidPaymentIdForTests == null) {
            setResult(RESULT_CANCELED);
        } else {
            ProofOfPayment proof = new ProofOfPayment(paidPaymentIdForTests, payment.paymentIntent);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(proof)));
        }
        finish();
    }
}
