package org.linphone.core;

/** Stand-in for Linphone's LinphoneChatRoom (old org.linphone.core API); a type only here. */
public interface LinphoneChatRoom {
}
