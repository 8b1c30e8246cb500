package org.linphone.core;

/** Stand-in for Linphone's LinphoneInfoMessage (old org.linphone.core API); a type only here. */
public interface LinphoneInfoMessage {
}
