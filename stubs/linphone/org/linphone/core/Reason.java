package org.linphone.core;

/** Stand-in for Linphone's Reason (old org.linphone.core API). */
public enum Reason {
    Declined
}
