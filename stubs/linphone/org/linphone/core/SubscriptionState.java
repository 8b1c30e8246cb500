package org.linphone.core;

/** Stand-in for Linphone's SubscriptionState (old org.linphone.core API); a type only here. */
public final class SubscriptionState {

    private SubscriptionState() {
    }
}
