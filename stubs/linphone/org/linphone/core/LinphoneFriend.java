package org.linphone.core;

/** Stand-in for Linphone's LinphoneFriend (old org.linphone.core API); a type only here. */
public interface LinphoneFriend {
}
