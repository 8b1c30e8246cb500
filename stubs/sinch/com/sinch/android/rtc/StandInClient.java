/*
 * Unlike the Sinch SDK, which connects calls through its service, this stub reaches a callee only
 * if that user's client is started and listening in the same process, as recorded in REACHABLE.
 * The two sides of a connected call are linked as peers, so answering or hanging up one side also
 * updates the other.
 */
package com.sinch.android.rtc;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;
import com.sinch.android.rtc.video.VideoScalingType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Sinch SDK's client implementation: a call placed to a user id reaches the client of that user
 * started (and listening) in the same process. Callbacks come on the main looper, as the SDK's do.
 */
final class StandInClient implements SinchClient {

    /** Started clients listening on their connection, by user id; the last one started for an id wins. */
    private static final Map<String, StandInClient> REACHABLE = new HashMap<>();

    private final Context context;
    private final String userId;
    private final List<SinchClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Calls calls = new Calls();
    private Video video;
    private Audio audio;
    private boolean listening;
    private boolean started;

    StandInClient(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void publish() {
        if (started && listening) {
            REACHABLE.put(userId, this);
        } else {
            REACHABLE.remove(userId, this);
        }
    }

    /**
     * The flag is ignored in this stub, unlike the SDK, where it turns calling support on or off.
     */
    @Override
    public void setSupportCalling(boolean supportCalling) {
        // Calling is all this stand-in does.
    }

    @Override
    public void startListeningOnActiveConnection() {
        listening = true;
        publish();
    }

    @Override
    public void stopListeningOnActiveConnection() {
        listening = false;
        publish();
    }

    @Override
    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSinchClientListener(SinchClientListener listener) {
        listeners.remove(listener);
    }

    @Override
    public CallClient getCallClient() {
        return calls;
    }

    @Override
    public VideoController getVideoController() {
        if (video == null) video = new Video();
        return video;
    }

    @Override
    public AudioController getAudioController() {
        if (audio == null) audio = new Audio();
        return audio;
    }

    @Override
    public void start() {
        if (userId == null || userId.isEmpty()) {
            SinchError error = () -> "No user id";
            post(() -> {
                for (SinchClientListener l : listeners) l.onClientFailed(this, error);
            });
            return;
        }
        started = true;
        publish();
        post(() -> {
            for (SinchClientListener l : listeners) l.onClientStarted(this);
        });
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void terminate() {
        for (Leg leg : calls.byId.values().toArray(new Leg[0])) leg.hangup();
        started = false;
        listening = false;
        publish();
        post(() -> {
            for (SinchClientListener l : listeners) l.onClientStopped(this);
        });
    }

    private final class Calls implements CallClient {

        final Map<String, Leg> byId = new HashMap<>();
        final List<CallClientListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Call callUserVideo(String remoteUserId) {
            Leg out = new Leg(StandInClient.this, UUID.randomUUID().toString(), remoteUserId, false);
            byId.put(out.id, out);
            StandInClient callee = REACHABLE.get(remoteUserId);
            if (!started) {
                out.finish(CallEndCause.FAILURE);
            } else if (callee == null || callee == StandInClient.this) {
                // Nobody answers for that user here: the call rings out.
                post(out::progressing);
                // Unlike the SDK, which rings until the callee answers or a timeout passes, this
                // stub ends an unreached call with TIMEOUT right after the progressing callback.
                post(() -> out.finish(CallEndCause.TIMEOUT));
            } else {
                Leg in = new Leg(callee, out.id, userId, true);
                out.peer = in;
                in.peer = out;
                callee.calls.byId.put(in.id, in);
                post(() -> {
                    for (CallClientListener l : callee.calls.listeners) l.onIncomingCall(callee.calls, in);
                });
                post(out::progressing);
            }
            return out;
        }

        @Override
        public Call getCall(String callId) {
            return byId.get(callId);
        }

        @Override
        public void addCallClientListener(CallClientListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeCallClientListener(CallClientListener listener) {
            listeners.remove(listener);
        }
    }

    /** One side of a call; the other side is {@code peer} (none when the callee was not reached). */
    private static final class Leg implements Call, CallDetails {

        final StandInClient owner;
        final String id;
        final String remoteUserId;
        final boolean incoming;
        final List<CallListener> listeners = new CopyOnWriteArrayList<>();
        Leg peer;
        boolean established;
        boolean ended;
        CallEndCause endCause = CallEndCause.NONE;

        Leg(StandInClient owner, String id, String remoteUserId, boolean incoming) {
            this.owner = owner;
            this.id = id;
            this.remoteUserId = remoteUserId;
            this.incoming = incoming;
        }

        void progressing() {
            if (ended) return;
            for (CallListener l : listeners) l.onCallProgressing(this);
        }

        void finish(CallEndCause cause) {
            if (ended) return;
            ended = true;
            endCause = cause;
            owner.calls.byId.remove(id);
            post(() -> {
                for (CallListener l : listeners) l.onCallEnded(this);
            });
        }

        private void establish() {
            established = true;
            post(() -> {
                for (CallListener l : listeners) l.onCallEstablished(this);
                for (CallListener l : listeners) {
                    if (l instanceof VideoCallListener) ((VideoCallListener) l).onVideoTrackAdded(this);
                }
            });
        }

        @Override
        public String getCallId() {
            return id;
        }

        @Override
        public String getRemoteUserId() {
            return remoteUserId;
        }

        @Override
        public void answer() {
            if (!incoming || established || ended || peer == null) return;
            establish();
            peer.establish();
        }

        @Override
        public void hangup() {
            if (ended) return;
            CallEndCause cause = established ? CallEndCause.HUNG_UP
                    : incoming ? CallEndCause.DENIED : CallEndCause.CANCELED;
            finish(cause);
            if (peer != null) peer.finish(cause);
        }

        @Override
        public void addCallListener(CallListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeCallListener(CallListener listener) {
            listeners.remove(listener);
        }

        @Override
        public CallDetails getDetails() {
            return this;
        }

        @Override
        public CallEndCause getEndCause() {
            return endCause;
        }

        /**
         * This stub always reports video as offered, whatever the caller asked for.
         */
        @Override
        public boolean isVideoOffered() {
            return true;
        }
    }

    private final class Video implements VideoController {

        private View local;
        private View remote;

        @Override
        public void setResizeBehaviour(VideoScalingType type) {
            // Plain views: nothing to scale.
        }

        /**
         * Unlike the SDK's camera and stream views, the local and remote views in this stub are
         * plain colored views that show no video.
         */
        @Override
        public View getLocalView() {
            if (local == null) {
                local = new View(context);
                local.setBackgroundColor(Color.rgb(0x30, 0x3F, 0x9F));
            }
            return local;
        }

        @Override
        public View getRemoteView() {
            if (remote == null) {
                remote = new View(context);
                remote.setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
            }
            return remote;
        }

        /**
         * This does nothing in this stub, while the SDK switches between the front and back
         * cameras.
         */
        @Override
        public void toggleCaptureDevicePosition() {
            // No camera here.
        }
    }

    private final class Audio implements AudioController {

        private AudioManager manager() {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public void enableSpeaker() {
            manager().setSpeakerphoneOn(true);
        }

        @Override
        public void disableSpeaker() {
            manager().setSpeakerphoneOn(false);
        }

        @Override
        public void mute() {
            manager().setMicrophoneMute(true);
        }

        @Override
        public void unmute() {
            manager().setMicrophoneMute(false);
        }
    }
}
