package org.linphone.core;

import android.os.SystemClock;

/** Stand-in for Linphone's LinphoneCall: one side of a call between two cores. */
public class LinphoneCall {

    /** Stand-in for LinphoneCall.State (the states this stand-in goes through). */
    public enum State {
        OutgoingInit, OutgoingProgress, OutgoingRinging, IncomingReceived, Connected, StreamsRunning, Error, CallEnd,
        CallReleased
    }

    final LinphoneCore core;
    final LinphoneAddress remoteAddress;
    LinphoneCall peer;
    State state;
    long connectedAt;
    long endedAt;

    LinphoneCall(LinphoneCore core, LinphoneAddress remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }

    /** Seconds since the call was accepted. */
    public int getDuration() {
        if (connectedAt == 0) return 0;
        long end = endedAt != 0 ? endedAt : SystemClock.elapsedRealtime();
        return (int) ((end - connectedAt) / 1000);
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }
}
