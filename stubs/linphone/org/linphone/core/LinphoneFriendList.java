package org.linphone.core;

/** Stand-in for Linphone's LinphoneFriendList (old org.linphone.core API); a type only here. */
public interface LinphoneFriendList {
}
