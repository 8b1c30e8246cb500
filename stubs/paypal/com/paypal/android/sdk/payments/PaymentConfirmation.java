/*
 * Only the proof's id and intent are carried, unlike the PayPal SDK's confirmation, which also
 * holds the environment and the payment.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the PayPal SDK's PaymentConfirmation. */
public class PaymentConfirmation implements Parcelable {

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(new ProofOfPayment(in.readString(), in.readString()));
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };

    private final ProofOfPayment proofOfPayment;

    PaymentConfirmation(ProofOfPayment proofOfPayment) {
        this.proofOfPayment = proofOfPayment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proofOfPayment.getPaymentId());
        dest.writeString(proofOfPayment.getIntent());
    }
}
