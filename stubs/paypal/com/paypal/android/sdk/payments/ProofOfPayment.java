/*
 * Only id and intent are kept; the PayPal SDK's proof also gives state and create time.
 */
package com.paypal.android.sdk.payments;

/** Stand-in for the PayPal SDK's ProofOfPayment. */
public class ProofOfPayment {

    private final String paymentId;
    private final String intent;

    ProofOfPayment(String paymentId, String intent) {
        this.paymentId = paymentId;
        this.intent = intent;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getIntent() {
        return intent;
    }
}
