/*
 * Shows the incoming call screen and acts as the view for an IncomingCallPresenter, which makes
 * the decisions. In onCreate the activity looks up its views, creates and attaches the presenter,
 * and then asks for the record-audio permission. After that it passes lifecycle events, button
 * taps and call broadcasts to the presenter. The presenter calls back to fill in the caller's
 * name, number and photo, to start or stop the ring tone, to finish, or to open the call screen.
 * The audio manager and vibrator are set only when initUIConfigurations runs, and their getters
 * return null before that.
 */
package com.alretix.gui.call.audio;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.presenter.IncomingCallPresenter;
import com.alretix.core.presenter.IncomingCallPresenterImpl;
import com.alretix.core.view.IncomingCallView;
import com.alretix.gui.R;
import com.alretix.gui.utility.Navigator;
import com.alretix.gui.utility.base.BaseActivity;
import com.alretix.sip.SipAndreeManager;
import com.alretix.util.PermissionUtil;
import com.alretix.util.Strings;

import es.dmoral.toasty.Toasty;

public class IncomingCallActivity extends BaseActivity implements IncomingCallView {

    AppCompatImageView photoImageV;

    AppCompatTextView nameTextV;

    AppCompatTextView numberTextV;

    AppCompatTextView statusTextView;

    FloatingActionButton declineFloatingB;

    FloatingActionButton acceptFloatingB;

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator = null;
    private AudioManager audioManager;

    private BroadcastReceiver receiver;
    private IncomingCallPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
        setActivityOrientation();
        // initPresenter must run before presenter.onCreate, because presenter stays null until it
        // is created and attached here.
        initPresenter();

        presenter.onCreate();
        // The permission check comes after the presenter exists, because a denial in
        // onRequestPermissionsResult calls presenter.decline.
        checkPhonePermissions();
    }

    private void setupViews() {
        photoImageV = (AppCompatImageView) findViewById(R.id.call_photo_image_view);
        nameTextV = (AppCompatTextView) findViewById(R.id.call_name_text_view);
        numberTextV = (AppCompatTextView) findViewById(R.id.call_number_text_view);
        statusTextView = (AppCompatTextView) findViewById(R.id.call_status_text_view);
        declineFloatingB = (FloatingActionButton) findViewById(R.id.call_hangout_floating_button);
        acceptFloatingB = (FloatingActionButton) findViewById(R.id.call_accept_floating_button);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_incoming_call;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is built and registered once, and kept while stopped so that a caller's
        // hang-up still ends the ring. Every broadcast is handed to the presenter.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    presenter.processOnReceive(context, intent);
                }
            };
            // The intent filter comes from SipAndreeManager.actionsUICall(), so only those call
            // actions reach the presenter.
            registerReceiver(receiver, SipAndreeManager.actionsUICall());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
        // The accept button's animation is restarted through the presenter each time the screen
        // resumes.
        presenter.startAnimation(acceptFloatingB, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // receiver is non-null only if onStart ran, which pairs this call with the single
        // registration.
        if (receiver != null)
            unregisterReceiver(receiver);

        presenter.onDestroy();
    }

    /**
     * Back is swallowed, so the call can only be left through the accept or decline buttons or by
     * the presenter.
     */
    @Override
    public void onBackPressed() {
        //Avoid this operation
    }

    @Override
    public void setPhoto(String pathImage, String thumbnailUrlPhoto) {
        // The placeholder is shown first, so it stays when the thumbnail is not an image URL or
        // while the thumbnail loads.
        photoImageV.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_person));

        if (Strings.isStringImageUrl(thumbnailUrlPhoto)) {
            ImageLoaderManager imageLoaderManager = new ImageLoaderManager(this);
            imageLoaderManager
                    .setDefaultImage(R.drawable.ic_person)
                    .setCenterCrop(true)
                    .setSource(thumbnailUrlPhoto)
                    .loadImageAsync(loadedImage -> {
                        if (loadedImage != null) {
                            photoImageV.setImageBitmap(loadedImage);
                            photoImageV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The full-size photo is requested only after the thumbnail loads
                            // successfully, which keeps a thumbnail on screen while the larger
                            // image arrives.
                            loadOriginalPhoto(pathImage);
                        } else {
                            photoImageV.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_person));
                        }
                    });
        }
    }

    private void loadOriginalPhoto(String url) {
        if (Strings.isStringImageUrl(url)) {
            ImageLoaderManager imageLoaderManager = new ImageLoaderManager(this);
            imageLoaderManager
                    .setDefaultImage(R.drawable.ic_person)
                    .setCenterCrop(true)
                    .setSource(url)
                    .loadImageAsync(loadedImage -> {
                        // A failed full-size load changes nothing, so the thumbnail already shown
                        // stays in place.
                        if (loadedImage != null) {
                            photoImageV.setImageBitmap(loadedImage);
                            photoImageV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
        }
    }

    @Override
    public void setName(String name) {
        nameTextV.setText(name);
    }

    @Override
    public void setNumber(String number) {
        numberTextV.setText(number);
    }

    @Override
    public AudioManager audioManager() {
        return audioManager;
    }

    @Override
    public void showStatusMessage(String message) {
        statusTextView.setText(message);
    }

    @Override
    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public Vibrator vibrator() {
        return this.vibrator;
    }

    @Override
    public void ringingStart() {
        try {
            // The ring tone is read from the app's assets. Its start offset and length select its
            // bytes within the descriptor passed to setDataSource.
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd("italkyouring.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            // STREAM_RING plays the tone on the ringer stream, so the ringer volume applies.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // Playback starts only once the asynchronous preparation finishes, not when
            // prepareAsync returns.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void ringingStop() {
        // The null check makes ringingStop a no-op when ringing never started or was already
        // stopped, and resetting to null lets it be called again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void goToMainActivity() {
        // The current screen is not finished here; finishActivity does that separately.
        startActivity(Navigator.activityMainIntent(this).setIsFromInitialSetup(false).build());
    }

    @Override
    public void gotToCallActivityWithTransition(String number, String userName) {
        Intent intent = Navigator.activityAudioCallIntent(this, false)
                .number(number)
                .userName(userName)
                .isIncoming(true)
                .build();

        // On API 23 and above the call screen reveals outward from the accept button's bounds,
        // from (0,0) to its width and height. Otherwise it opens with no custom animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && acceptFloatingB != null) {
            startActivity(intent
                    , ActivityOptions.makeClipRevealAnimation(acceptFloatingB, 0, 0, acceptFloatingB.getWidth(), acceptFloatingB.getHeight()).toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public Context context() {
        // Returns the application context, not the activity, so callers cannot use it for
        // activity-only work.
        return getApplicationContext();
    }

    @Override
    public Intent intent() {
        return getIntent();
    }

    @Override
    public void initPresenter() {
        presenter = new IncomingCallPresenterImpl();
        presenter.attach(this);
    }

    @Override
    public void initUIElements() {
        bindActivity(this);
    }

    @Override
    public void initUIConfigurations() {

        // The buttons are wired here, so taps reach the presenter only after this runs. The audio
        // manager and vibrator also stay null until now.
        configWindow();
        configureControlButtons();
        configureAudioManager();
        configureVibrator();
        configureMediaPlayer();
    }

    private void configWindow() {
        // Together these flags wake the screen, show the activity over the lock screen, keep the
        // display on, and ignore touches from a cheek.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void configureVibrator() {
        // The vibrator is fetched through the application context from context(), unlike the audio
        // manager below.
        vibrator = (Vibrator) context().getSystemService(VIBRATOR_SERVICE);
    }

    private void configureAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void configureControlButtons() {
        this.declineFloatingB.setOnClickListener(view -> presenter.decline());
        // accept receives the activity itself, not only the view callbacks.
        this.acceptFloatingB.setOnClickListener(view -> presenter.accept(this));
    }


    private void configureMediaPlayer() {

    }


    private void checkPhonePermissions() {
        String recordPermission = Manifest.permission.RECORD_AUDIO;

        PermissionUtil.Checker checker = new PermissionUtil.Checker(this);
        checker.addPermission(recordPermission);

        if (!checker.isPermissionsGranted()) {
            // Request code 181 links this request to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, checker.getPermissionsToRequest(), 181);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 181) {
            // If any requested permission is refused, an error toast is shown and the call is
            // declined through the presenter.
            if (!PermissionUtil.isPermissionsGranted(grantResults)) {
                showError(getString(R.string.permission_denied_message));
                presenter.decline();
            }
        }
    }


    private void showError(String message) {
        // Shows the message as a short error-styled toast.
        Toasty.error(this, message, Toast.LENGTH_SHORT).show();
    }


}
