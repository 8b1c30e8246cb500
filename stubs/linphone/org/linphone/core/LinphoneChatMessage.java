package org.linphone.core;

/** Stand-in for Linphone's LinphoneChatMessage (old org.linphone.core API); a type only here. */
public interface LinphoneChatMessage {
}
