package com.sinch.android.rtc.calling;

/** Stand-in for Sinch's CallEndCause (the causes this stand-in gives). */
public enum CallEndCause {
    NONE,
    FAILURE,
    DENIED,
    HUNG_UP,
    TIMEOUT,
    CANCELED
}
