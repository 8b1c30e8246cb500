package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

/** Stand-in for Braintree drop-in's DropInRequest (the stand-in's activity shows no form, so the settings are not used). */
public class DropInRequest {

    public DropInRequest disablePayPal() {
        return this;
    }

    public DropInRequest amount(String amount) {
        return this;
    }

    public DropInRequest clientToken(String clientToken) {
        return this;
    }

    public DropInRequest vaultManager(boolean vaultManager) {
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class);
    }
}
