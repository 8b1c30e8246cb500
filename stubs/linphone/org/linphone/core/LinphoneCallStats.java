package org.linphone.core;

/** Stand-in for Linphone's LinphoneCallStats (old org.linphone.core API); a type only here. */
public interface LinphoneCallStats {
}
