/*
 * Only the intent is kept and parcelled; amount, currency, description and custom are dropped,
 * unlike the PayPal SDK, which keeps them.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/** Stand-in for the PayPal SDK's PayPalPayment: the payment asked for, with its intent (the stand-in never pays it). */
public class PayPalPayment implements Parcelable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment(null, null, null, in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };

    final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.paymentIntent = paymentIntent;
    }

    public PayPalPayment custom(String custom) {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentIntent);
    }
}
