package org.linphone.core;

/** Stand-in for Linphone's LinphoneContent (old org.linphone.core API); a type only here. */
public interface LinphoneContent {
}
