package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for Braintree drop-in's DropInActivity: answers unpaid (finishes cancelled). */
public class DropInActivity extends Activity {

    /** For tests only (main code never sets it): when set, the drop-in answers paid with this nonce. */
    public static String paidNonceForTests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (paidNonceForTests == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult(paidNonceForTests)));
        }
        finish();
    }
}
