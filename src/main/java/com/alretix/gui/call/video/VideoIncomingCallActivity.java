/*
 * Shows the incoming video call screen, rings, and lets the user accept or decline the call whose
 * id arrives in the intent. onCreate sets the window flags, binds the views, reads the call id,
 * starts the ringtone and asks for camera and microphone access. When the call service connects,
 * the call is looked up by that id, a listener is attached and the caller's name and photo are
 * fetched. Accepting answers the call, writes a history entry on a background thread, opens the
 * in-call screen and closes this one. Declining hangs up instead, and the listener's end event
 * records a missed call and posts a notification.
 */
package com.alretix.gui.call.video;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.core.model.controladores.LogicHistory;
import com.alretix.gui.R;
import com.alretix.gui.utility.AudioPlayer;
import com.alretix.gui.utility.Navigator;
import com.alretix.gui.utility.base.BaseActivity;
import com.alretix.util.AppUtil;
import com.alretix.util.NotificationUtil;
import com.alretix.util.PermissionUtil;
import com.alretix.util.Strings;
import com.alretix.util.intentfilter.BroadcasterKt;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.video.VideoCallListener;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * Uses the call service from BaseActivity. The call is always fetched again by mCallId rather than
 * kept from the first lookup, so a call that has already gone away is noticed at each step.
 */
public class VideoIncomingCallActivity extends BaseActivity implements Initializer, IVideoCall {

    private static final String TAG = "#Video";
    private AudioPlayer mAudioPlayer;
    private String mCallId;
    private Call mCall;
    private SinchCallListener mCallListener;
    private LogicAlreTix logic;
    /**
     * Set true only by onCallEstablished and read by onCallEnded to tell an answered call from a
     * missed one. It is reset after each end event.
     */
    boolean isAnswer = false;

    FloatingActionButton ivAccept;

    FloatingActionButton ivEnd;

    AppCompatTextView tvName;

    AppCompatImageView photoIv;

    AppCompatTextView extensionTv;

    /**
     * Needs mCallId to be set already, because the service can only look the call up by that id.
     * If no call matches, the screen closes at once with nothing attached.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Call call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            mCall = call;
            mCallListener = new SinchCallListener();
            call.addCallListener(mCallListener);

            getUserDetailsFromServer(call.getRemoteUserId());
        } else {
            Log.e(TAG, "Started create invalid callId, aborting");
            finish();
        }
    }

    /**
     * The formatted extension is shown at once, and the name and photo follow when the lookup
     * returns. A null user leaves only the extension on screen. The full-size photo is loaded only
     * when the helper returns an image URL, and the ic_person drawable is passed to the loader as
     * its default image.
     */
    private void getUserDetailsFromServer(final String remoteUserId) {
        extensionTv.setText(AppUtil.formatAnnex(remoteUserId));
        logic.getUserByExtension(this, remoteUserId, user -> {

            if (user == null) return;

            tvName.setText(user.getName());

            String uri = Strings.getChatUserPhoto(user, "original");
            if (Strings.isStringImageUrl(uri)) {
                new ImageLoaderManager(VideoIncomingCallActivity.this)
                        .setDefaultImage(R.drawable.ic_person)
                        .setCenterCrop(true)
                        .setSource(uri)
                        .loadImageAsync(bitmap -> {
                            photoIv.setImageBitmap(bitmap);
                        });
            }

        });

    }

    /**
     * initUIElements must run before setupUIElements and getUserDetailsFromServer, since both use
     * the views it finds. initController creates the audio player that answer, cancel and
     * onCallEnded later stop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logic = Logic.get(this);

        configWindow();
        initUIElements();
        setupUIElements();
        getIntentData();
        initController();

        checkVideoPermissions();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_incoming_call;
    }

    /**
     * Lets the screen appear over the lock screen, wake the display, stay lit while ringing and
     * ignore touches from a cheek.
     */
    private void configWindow() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    /**
     * Hangs up before leaving, so going back has the same effect as pressing the end button.
     */
    @Override
    public void onBackPressed() {
        cancel();
        super.onBackPressed();
    }

    private void getIntentData() {
        // The same id is used later by onServiceConnected, answer and cancel to fetch the call
        // from the service.
        mCallId = getIntent().getStringExtra("CALL_ID");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A declined call keeps its listener until Sinch reports the end, which stores the missed call.
        if (mCall != null && mCallListener != null && !isFinishing()) {
            mCall.removeCallListener(mCallListener);
        }
        super.onDestroy();
    }

    @Override
    public void initUIElements() {

        ivAccept = findViewById(R.id.iv_video_accept_incoming);
        ivEnd = findViewById(R.id.iv_video_end_incoming);
        tvName = findViewById(R.id.tv_video_name);
        photoIv = findViewById(R.id.iv_photo_video_incoming);
        extensionTv = findViewById(R.id.tv_video_extension);
    }

    @Override
    public void setupUIElements() {
        setupProfileImageView();
        setupUserName();
        setupButtons();
    }

    /**
     * Both buttons go through the same answer and cancel paths that the interface methods use.
     */
    private void setupButtons() {
        ivAccept.setOnClickListener(v -> {
            accept();
        });
        ivEnd.setOnClickListener(view -> {
            cancel();
        });
    }

    private void setupUserName() {
    }

    private void setupProfileImageView() {
    }

    @Override
    public void initController() {
        mAudioPlayer = new AudioPlayer(this);
        mAudioPlayer.playRingtone();
    }



    @Override
    public void toggleMute(boolean mute) {
// NO USED
    }

    @Override
    public void toggleSpeaker(boolean speaker) {
// NO USED
    }

    /**
     * Only closes the screen. Unlike cancel, it neither hangs up the call nor stops the ringtone.
     */
    @Override
    public void hangout() {
        finish();
    }

    @Override
    public void answer() {

        mAudioPlayer.stopRingtone();

        Call call = getSinchServiceInterface().getCall(mCallId);
        if (call == null) {
            finish();
        } else {
            call.answer();
            // Detaching the listener here means this screen's onCallEnded will not fire for an
            // answered call, so no missed-call entry or notification is written for it.
            if (mCallListener != null) call.removeCallListener(mCallListener);

            // INSERCION HISTORY
            UserModel logeado = logic.getSession();

            // The entry gets type code "13", the caller id as origin and the logged-in user's
            // extension as destination. The caller name is whatever tvName holds at this moment,
            // which is empty if the lookup has not returned yet.
            BeanLlamada historial = new BeanLlamada();
            historial.setNro_Destino(logeado.extension);
            historial.setNro_Origen(call.getRemoteUserId());
            historial.setTipo_Llamada("13");
            historial.setNombre_Origen(tvName.getText().toString().trim());
            historial.setNombre_Destino(logeado.firstName + " " + logeado.lastName);
            historial.setCount(0L);
            historial.setMonto("0.0");

            // The insert runs off the main thread. The broadcast is sent only after the insert, so
            // receivers can read the new row.
            new Thread(() -> {
                LogicHistory.insertHistoryIO(getApplicationContext(), historial);
                new BroadcasterKt.Sender(getApplicationContext()).sendNewCallHistory();
            }).start();

            // Passes on the call id, the flag true, the caller id and the shown name. This screen
            // then closes so that only the in-call screen stays.
            Navigator.goToVideoCallActivity(VideoIncomingCallActivity.this, mCallId, true, call.getRemoteUserId(), tvName.getText()
                    .toString()
                    .trim());
            finish();
        }
    }

    @Override
    public void cancel() {
        mAudioPlayer.stopRingtone();

        Call call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            call.hangup();
        }
        finish();
    }


    private void accept() {
        answer();
    }

    /**
     * Stays attached from onServiceConnected until answer removes it or onDestroy removes it.
     */
    private class SinchCallListener implements VideoCallListener {

        @Override
        public void onCallEnded(Call call) {


            // A call that ended without ever being established is stored with type code "11" and
            // gets a missed-call notification. The logic check skips this if onCreate has not set
            // it.
            if (!isAnswer && logic != null) {

                // INSERCION HISTORY
                UserModel logeado = logic.getSession();

                BeanLlamada historial = new BeanLlamada();
                historial.setNro_Destino(logeado.extension);
                historial.setNro_Origen(call.getRemoteUserId());
                historial.setTipo_Llamada("11");
                historial.setNombre_Origen(tvName.getText().toString().trim());
                historial.setNombre_Destino(logeado.firstName + " " + logeado.lastName);
                historial.setCount(0L);
                historial.setMonto("0.0");

                new Thread(() -> {
                    LogicHistory.insertHistoryIO(getApplicationContext(), historial);
                    new BroadcasterKt.Sender(getApplicationContext()).sendNewCallHistory();
                }).start();

                NotificationUtil.createMissedCallNotification(getApplicationContext(), R.string.misses_video_notification);


            }
            if (AppUtil.isNetworkLogEnabled()) {
                // Only logged when network logging is on. The text comes from the end cause in the
                // call's details.
                Log.d(TAG, "Call ended, cause: " + call.getDetails().getEndCause().toString());
            }
            // Stopping the ringtone again is harmless when answer or cancel already stopped it.
            // The flag is cleared last so that a later end event starts from false.
            mAudioPlayer.stopRingtone();
            finish();
            isAnswer = false;
        }

        @Override
        public void onCallEstablished(Call call) {
            isAnswer = true;
            if (AppUtil.isNetworkLogEnabled()) {
                Log.d(TAG, "Call established");
            }
        }

        @Override
        public void onCallProgressing(Call call) {
            if (AppUtil.isNetworkLogEnabled()) {
                Log.d(TAG, "Call progressing");
            }
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {
        }

        @Override
        public void onVideoTrackAdded(Call call) {
            if (AppUtil.isNetworkLogEnabled()) {
                Log.d(TAG, "Call progressing");
            }
        }
    }

    /**
     * Only the permissions that are still missing are requested. The request code 198 must match
     * the check in onRequestPermissionsResult.
     */
    private void checkVideoPermissions() {
        PermissionUtil.Checker checker = new PermissionUtil.Checker(this);
        checker
                .addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.RECORD_AUDIO);

        if (!checker.isPermissionsGranted()) {
            ActivityCompat.requestPermissions(this, checker.getPermissionsToRequest(), 198);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If any requested permission is refused, an error is shown and the call is hung up.
        // Results for other request codes are ignored.
        if (requestCode == 198 && !PermissionUtil.isPermissionsGranted(grantResults)) {
            showError(getString(R.string.permission_denied_message));
            cancel();
        }
    }

    private void showError(String message) {
        Toasty.error(this, message, Toast.LENGTH_SHORT).show();
    }
}
