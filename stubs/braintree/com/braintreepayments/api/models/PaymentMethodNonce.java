package com.braintreepayments.api.models;

/** Stand-in for Braintree's PaymentMethodNonce. */
public abstract class PaymentMethodNonce {

    public abstract String getNonce();
}
