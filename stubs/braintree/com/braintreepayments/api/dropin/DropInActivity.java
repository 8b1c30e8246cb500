package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for Braintree drop-in's DropInActivity: answers unpaid (finishes cancelled). */
public class DropInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
