package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.models.PaymentMethodNonce;

/** Stand-in for Braintree drop-in's DropInResult: the nonce of the payment method chosen. */
public class DropInResult implements Parcelable {

    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            return new DropInResult(in.readString());
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };

    /**
     * Only the nonce string is kept and written to the parcel in this stub, while Braintree's
     * DropInResult also carries the payment method type and device data.
     */
    private final String nonce;

    DropInResult(String nonce) {
        this.nonce = nonce;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return new PaymentMethodNonce() {
            @Override
            public String getNonce() {
                return nonce;
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nonce);
    }
}
