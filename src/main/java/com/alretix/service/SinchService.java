/*
 * Foreground service that owns one Sinch client for video calls, exposes it to bound activities
 * through an inner Binder and opens the incoming-call screen when a call arrives. Bound code calls
 * startClient with a user id. start builds, configures and starts the client only when none
 * exists, and the client listener then reports success or failure to the StartFailedListener given
 * through setStartListener. A start command flagged as coming from a push starts the client
 * directly with the user id carried in the intent. mSinchClient is the shared state that every
 * binder method checks first.
 */
package com.alretix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alretix.gui.R;
import com.alretix.gui.call.video.VideoIncomingCallActivity;
import com.alretix.util.AppUtil;
import com.alretix.util.Const;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoController;
import com.sinch.android.rtc.video.VideoScalingType;

public class SinchService extends Service {

    /**
     * Extra keys under which the call id and remote user id are put on the incoming-call activity
     * intent.
     */
    public static final String CALL_ID = "CALL_ID";
    public static final String CALL_USER_ID = "CALL_USER_ID";

    /**
     * Id of the ongoing notification passed to startForeground.
     */
    public static final int NOTIFICATION_ID = 1236;

    private static final String APP_KEY = "YOUR_SINCH_APP_KEY";
    private static final String APP_SECRET = "YOUR_SINCH_APP_SECRET";
    private static final String ENVIRONMENT = "clientapi.sinch.com";
    /**
     * Null until start builds it, and null again after stop or a client failure; start treats null
     * as "no client yet".
     */
    private SinchClient mSinchClient;
    private String mUserId;
    private StartFailedListener mListener;
    /**
     * A single binder instance is returned to every bind, so all bound activities share this
     * service's client and listener.
     */
    private SinchService.SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();

    private MySinchClientListener mySinchClientListener;
    private SinchCallClientListener sinchCallClientListener;

    /**
     * Recomputed on every start command.
     */
    private boolean isFromPush = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppUtil.isNetworkLogEnabled())
            Log.d("#Video", "SinchService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Promotes the service to the foreground on every start command, sticky restarts included,
        // before any client work is done.
        startForeground(NOTIFICATION_ID, createBuilderForegroundNotification().build());

        // A sticky restart delivers a null intent
        isFromPush = intent != null && intent.getBooleanExtra("isFromPush", false);
        if (isFromPush) {
            // mUserId is overwritten before start runs, so getUserName returns this id even when a
            // client already exists and start leaves it unchanged.
            mUserId = intent.getStringExtra("extra.alretix.com.VIDEO_CHAT_ME_NUMBER");
            start(mUserId);
        }

        // Asks the system to recreate the service if it is killed; such restarts do not start the
        // client because isFromPush is then false.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSinchServiceInterface;
    }

    public class SinchServiceInterface extends Binder {

        /**
         * Returns null only when no client has been built; a client that is built but still
         * starting is asked to place the call anyway.
         */
        public Call callUserVideo(String userId) {
            if (mSinchClient != null) {
                return mSinchClient.getCallClient().callUserVideo(userId);
            }
            return null;
        }

        public String getUserName() {
            return mUserId;
        }

        public boolean isStarted() {
            return SinchService.this.isStarted();
        }

        /**
         * Has no effect while a client object exists, even if userName differs from the current
         * one.
         */
        public void startClient(String userName) {
            start(userName);
        }

        public void stopClient() {
            stop();
        }

        /**
         * Only one listener is kept; each call replaces the previous one, and null turns the
         * callbacks off.
         */
        public void setStartListener(StartFailedListener listener) {
            mListener = listener;
        }

        public Call getCall(String callId) {
            if (mSinchClient == null) {
                return null;
            }
            return mSinchClient.getCallClient().getCall(callId);
        }

        /**
         * Unlike callUserVideo and getCall, this and getAudioController return null until the
         * client reports that it has started.
         */
        public VideoController getVideoController() {
            if (!isStarted()) {
                return null;
            }
            return mSinchClient.getVideoController();
        }

        public AudioController getAudioController() {
            if (!isStarted()) {
                return null;
            }
            return mSinchClient.getAudioController();
        }
    }

    private void start(String userName) {

        // New listener instances are created with each client so that stop removes exactly the
        // instances that were added to it.
        if (mSinchClient == null) {

            mySinchClientListener = new MySinchClientListener();
            sinchCallClientListener = new SinchCallClientListener();

            mUserId = userName;
            mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userName)
                    .applicationKey(APP_KEY)
                    .applicationSecret(APP_SECRET)
                    .environmentHost(ENVIRONMENT)
                    .build();

            // Calling support, active-connection listening, listeners and video scaling are set
            // before start so the client runs with them from the outset.
            mSinchClient.setSupportCalling(true);
            mSinchClient.startListeningOnActiveConnection();
            mSinchClient.addSinchClientListener(mySinchClientListener);
            mSinchClient.getCallClient().addCallClientListener(sinchCallClientListener);
            mSinchClient.getVideoController().setResizeBehaviour(VideoScalingType.ASPECT_FILL);

            // Starting completes later; the outcome arrives at onClientStarted or onClientFailed
            // in MySinchClientListener.
            mSinchClient.start();

            if (AppUtil.isNetworkLogEnabled())
                Log.d("#Video", "SinchService started");
        } else {
            if (AppUtil.isNetworkLogEnabled())
                Log.d("#Video", "SinchService noStart");
        }
    }

    private void stop() {
        // Teardown runs only for a started client: listeners are removed before terminate so no
        // further callbacks reach this service, then the field is cleared so a later start builds
        // a new client.
        if (mSinchClient != null && mSinchClient.isStarted()) {
            mSinchClient.removeSinchClientListener(mySinchClientListener);
            mSinchClient.getCallClient().removeCallClientListener(sinchCallClientListener);

            mSinchClient.stopListeningOnActiveConnection();
            mSinchClient.terminate();
            mSinchClient = null;
        }
        if (AppUtil.isNetworkLogEnabled())
            Log.d("#Video", "SinchService stop");
    }

    /**
     * Shared by the binder's isStarted and by the controller getters.
     */
    private boolean isStarted() {
        return mSinchClient != null && mSinchClient.isStarted();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Any built client is terminated here, started or still starting.
        if (mSinchClient != null) {
            mSinchClient.terminate();
        }
        super.onDestroy();
        if (AppUtil.isNetworkLogEnabled())
            Log.d("#Video", "SinchService onDestroy");
    }

    /**
     * Receives incoming calls and hands each one to VideoIncomingCallActivity by call id and
     * remote user id.
     */
    private class SinchCallClientListener implements CallClientListener {

        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            // Const.isInCall is a process-wide flag; while it is set, an incoming call is only
            // logged and no screen is opened.
            if (!Const.isInCall) {
                if (AppUtil.isNetworkLogEnabled()) Log.d("#Video", "onIncomingCall! PROGRESSING");
                Intent intent = new Intent(SinchService.this, VideoIncomingCallActivity.class);
                intent.putExtra(CALL_ID, call.getCallId());
                intent.putExtra(CALL_USER_ID, call.getRemoteUserId());
                // NEW_TASK is required when an activity is started from a service context rather
                // than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                if (AppUtil.isNetworkLogEnabled())
                    Log.d("#Video", "onIncomingCall: call is in progress, ignored");
            }
        }
    }

    private class MySinchClientListener implements SinchClientListener {

        @Override
        public void onClientFailed(SinchClient client, SinchError error) {
            // The listener is told before the client is discarded; clearing the field lets a later
            // startClient build a fresh client.
            if (mListener != null) {
                mListener.onStartFailed(error);
            }
            mSinchClient.terminate();
            mSinchClient = null;
        }

        @Override
        public void onClientStarted(SinchClient client) {
            if (AppUtil.isNetworkLogEnabled()) Log.d("#Video", "SinchClient started");
            if (mListener != null) {
                mListener.onStarted();
            }
        }

        @Override
        public void onClientStopped(SinchClient client) {
            if (AppUtil.isNetworkLogEnabled()) Log.d("#Video", "SinchClient stopped");
        }

        @Override
        public void onLogMessage(int level, String area, String message) {
            if (AppUtil.isNetworkLogEnabled()) {
                // Levels are compared with the android.util.Log priority constants and sent to the
                // matching Log method; any other level is dropped.
                switch (level) {
                    case Log.DEBUG:
                        Log.d(area, message);
                        break;
                    case Log.ERROR:
                        Log.e(area, message);
                        break;
                    case Log.INFO:
                        Log.i(area, message);
                        break;
                    case Log.VERBOSE:
                        Log.v(area, message);
                        break;
                    case Log.WARN:
                        Log.w(area, message);
                        break;
                }
            }
        }

        @Override
        public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {
        }
    }

    /**
     * Receives both outcomes of a client start, called from MySinchClientListener.
     */
    public interface StartFailedListener {

        void onStarted();

        void onStartFailed(SinchError error);
    }

    /**
     * Uses a fixed notification channel id; the channel is not created in this class.
     */
    private NotificationCompat.Builder createBuilderForegroundNotification() {
        return new NotificationCompat.Builder(this, "com.alretix.gui_channelCall")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Video")
                .setSmallIcon(R.drawable.ic_call_vectorizado_white)
                .setColorized(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }
}
