/*
 * Each setter drops its value and parcels carry nothing, unlike the PayPal SDK, whose
 * configuration keeps and parcels its settings.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the PayPal SDK's PayPalConfiguration (billing is not reached here, so the settings are not used). */
public class PayPalConfiguration implements Parcelable {

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            return new PayPalConfiguration();
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };

    public PayPalConfiguration environment(String environment) {
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        return this;
    }

    public PayPalConfiguration acceptCreditCards(boolean accept) {
        return this;
    }

    public PayPalConfiguration languageOrLocale(String languageOrLocale) {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
