package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Linphone's LinphoneCore (old org.linphone.core API). An invite reaches the core registered for that
 * address in the same process. As in Linphone, the listener is called from iterate() only.
 */
public class LinphoneCore {

    /** Stand-in for LinphoneCore.Transports: signalling ports (no sockets are opened here). */
    public static class Transports {
        public int udp;
        public int tcp;
        public int tls;
    }

    /** Stand-in for LinphoneCore.RegistrationState. */
    public enum RegistrationState {
        RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    /** Stand-in for LinphoneCore.RemoteProvisioningState; a type only here. */
    public static final class RemoteProvisioningState {
        private RemoteProvisioningState() {
        }
    }

    /** Stand-in for LinphoneCore.GlobalState; a type only here. */
    public static final class GlobalState {
        private GlobalState() {
        }
    }

    /** Stand-in for LinphoneCore.EcCalibratorStatus; a type only here. */
    public static final class EcCalibratorStatus {
        private EcCalibratorStatus() {
        }
    }

    /** Stand-in for LinphoneCore.AuthMethod; a type only here. */
    public static final class AuthMethod {
        private AuthMethod() {
        }
    }

    /** Stand-in for LinphoneCore.LogCollectionUploadState; a type only here. */
    public static final class LogCollectionUploadState {
        private LogCollectionUploadState() {
        }
    }

    /** Registered cores by "user@domain"; the last one registered for an address wins. */
    private static final Map<String, LinphoneCore> REGISTERED = new HashMap<>();

    private final LinphoneCoreListener listener;
    private final List<Runnable> pending = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private int maxCalls = 5;
    private boolean speakerEnabled;
    private boolean micMuted;
    private boolean inConference;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    public String getVersion() {
        // This is a fixed string in this stub, unlike Linphone, which reports its library version.
        return "stand-in";
    }

    public void setSignalingTransportPorts(Transports transports) {
        // No sockets here.
    }

    public LinphoneProxyConfig createProxyConfig() {
        return new LinphoneProxyConfig();
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        cfg.core = this;
        proxyConfigs.add(cfg);
        registrationChanged(cfg);
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public void setAudioPortRange(int min, int max) {
        // No media here.
    }

    public void enableEchoLimiter(boolean enable) {
        // No media here.
    }

    public void enableEchoCancellation(boolean enable) {
        // No media here.
    }

    public void setCpuCount(int count) {
        // No media here.
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            if (cfg.registerEnabled) register(cfg);
        }
    }

    /** Unregisters, ends every call and drops what is pending. */
    public void destroy() {
        terminateAllCalls();
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            if (cfg.identity() != null) REGISTERED.remove(cfg.identity().key(), this);
        }
        pending.clear();
    }

    /** Delivers to the listener what happened since the last call. */
    public void iterate() {
        List<Runnable> now = new ArrayList<>(pending);
        pending.clear();
        for (Runnable r : now) r.run();
    }

    void registrationChanged(LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled && !cfg.registered) {
            register(cfg);
        } else if (!cfg.registerEnabled && cfg.registered) {
            pending.add(() -> {
                cfg.registered = false;
                REGISTERED.remove(cfg.identity().key(), this);
                listener.registrationState(this, cfg, RegistrationState.RegistrationCleared, "Unregistration done");
            });
        }
    }

    private void register(LinphoneProxyConfig cfg) {
        pending.add(() -> {
            listener.registrationState(this, cfg, RegistrationState.RegistrationProgress, "Refreshing");
            LinphoneAddress identity = cfg.identity();
            boolean known = false;
            // Registration succeeds here when any auth info has the identity's user name, whatever
            // the password, while Linphone sends a REGISTER to the proxy.
            for (LinphoneAuthInfo info : authInfos) {
                if (identity != null && identity.getUserName().equals(info.userName)) known = true;
            }
            if (known) {
                cfg.registered = true;
                REGISTERED.put(identity.key(), this);
                listener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful");
            } else {
                listener.registrationState(this, cfg, RegistrationState.RegistrationFailed, "Unauthorized");
            }
        });
    }

    private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        pending.add(() -> listener.callState(this, call, state, message));
    }

    /** The running call, or the outgoing one being placed; an incoming call counts once accepted. */
    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (call.state != LinphoneCall.State.IncomingReceived) return call;
        }
        return null;
    }

    public LinphoneCall invite(LinphoneAddress to) {
        LinphoneAddress from = defaultProxyConfig != null ? defaultProxyConfig.identity() : null;
        LinphoneCall out = new LinphoneCall(this, to);
        calls.add(out);
        changeState(out, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        LinphoneCore callee = REGISTERED.get(to.key());
        if (callee == null || callee == this || from == null) {
            fail(out, "Not Found");
        } else if (callee.calls.size() >= callee.maxCalls) {
            fail(out, "Busy Here");
        } else {
            LinphoneCall in = new LinphoneCall(callee, from);
            out.peer = in;
            in.peer = out;
            callee.calls.add(in);
            changeState(out, LinphoneCall.State.OutgoingProgress, "Call in progress");
            callee.changeState(in, LinphoneCall.State.IncomingReceived, "Incoming call");
            changeState(out, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        }
        return out;
    }

    private void fail(LinphoneCall call, String message) {
        changeState(call, LinphoneCall.State.Error, message);
        changeState(call, LinphoneCall.State.CallReleased, "Call released");
        calls.remove(call);
    }

    public void acceptCall(LinphoneCall call) {
        if (call.state != LinphoneCall.State.IncomingReceived || call.peer == null) return;
        long now = SystemClock.elapsedRealtime();
        for (LinphoneCall side : new LinphoneCall[]{call, call.peer}) {
            side.connectedAt = now;
            side.core.changeState(side, LinphoneCall.State.Connected, "Connected");
            side.core.changeState(side, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    public void declineCall(LinphoneCall call, Reason reason) {
        // The reason is ignored in this stub, so both sides end just as on a hang-up, whereas
        // Linphone answers with the SIP error that matches the reason.
        end(call, "Call declined");
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls.toArray(new LinphoneCall[0])) end(call, "Call terminated");
    }

    /** Ends both sides of the call. */
    private static void end(LinphoneCall call, String message) {
        long now = SystemClock.elapsedRealtime();
        for (LinphoneCall side : new LinphoneCall[]{call, call.peer}) {
            if (side == null || !side.core.calls.remove(side)) continue;
            if (side.connectedAt != 0) side.endedAt = now;
            side.core.changeState(side, LinphoneCall.State.CallEnd, message);
            side.core.changeState(side, LinphoneCall.State.CallReleased, "Call released");
            if (side.core.calls.isEmpty()) side.core.inConference = false;
        }
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public void addAllToConference() {
        // Only a flag is set here and no calls are joined, unlike Linphone, which merges every
        // call into a local conference.
        inConference = !calls.isEmpty();
    }

    public void leaveConference() {
        inConference = false;
    }

    public boolean isInConference() {
        return inConference;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void playDtmf(char dtmf, int duration) {
        // The local tone: no audio here.
    }

    /** The other side of the current call gets dtmfReceived on its next iterate(). */
    public void sendDtmf(char dtmf) {
        LinphoneCall call = getCurrentCall();
        if (call == null || call.peer == null) return;
        LinphoneCall remote = call.peer;
        remote.core.pending.add(() -> remote.core.listener.dtmfReceived(remote.core, remote, dtmf));
    }

    public void stopDtmf() {
        // The local tone: no audio here.
    }

    /** The other side of the call is asked to call {@code referTo}; this side's call ends. */
    public void transferCall(LinphoneCall call, String referTo) {
        LinphoneCall remote = call.peer;
        // This side ends at once and transferState is never called in this stub, where Linphone
        // sends a REFER and reports its progress through transferState.
        end(call, "Call transferred");
        if (remote != null) remote.core.invite(new LinphoneAddress(referTo));
    }
}
