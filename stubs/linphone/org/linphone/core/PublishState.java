package org.linphone.core;

/** Stand-in for Linphone's PublishState (old org.linphone.core API); a type only here. */
public final class PublishState {

    private PublishState() {
    }
}
