package org.linphone.core;

/** Stand-in for Linphone's LinphoneEvent (old org.linphone.core API); a type only here. */
public interface LinphoneEvent {
}
