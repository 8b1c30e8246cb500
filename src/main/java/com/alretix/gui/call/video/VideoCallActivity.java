package com.alretix.gui.call.video;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alretix.core.Logic;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.core.model.controladores.LogicHistory;
import com.alretix.gui.R;
import com.alretix.gui.utility.AudioPlayer;
import com.alretix.gui.utility.base.BaseActivity;
import com.alretix.util.AppUtil;
import com.alretix.util.AudioRingtoneUtil;
import com.alretix.util.Const;
import com.alretix.util.intentfilter.BroadcasterKt;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;
import com.wang.avi.AVLoadingIndicatorView;

import es.dmoral.toasty.Toasty;

import java.util.List;

import static com.alretix.util.AppUtil.isNetworkLogEnabled;
import static com.alretix.util.AppUtil.isNoMolestarAccessGranted;

/**
 * Clase para el proceso de video llamada
 *
 */
public class VideoCallActivity extends BaseActivity implements IVideoCall, Initializer, SensorEventListener {

    private static final String TAG = "#VideoCall";
    // CONTROL DE LA TRANSMISION DE VIDEO
    LinearLayout localView, remoteView;
    FloatingActionButton ivEnd;
    ImageView ivMute, ivSpeaker, ivVideo;
    AppCompatImageButton infoBtn;
    AppCompatTextView tvUsername,
            tvExtension;
    AVLoadingIndicatorView avi;
    // CONTROL DE OTROS COMPONENTES
    private boolean
            isIncoming,// false si se usa para enviar
            bMute = true,// inicia con el mute apagado
            bSpeaker = false,// inicia con el audio atras
            bLocalView = false,// el siguiente toque del boton de video quita la vista local
            isVideoViewsAttached;
    private String
            callId, // el id de la llamada, sin este es imposible establecer la llamada
            numberToCall,
            nameToCall
    ;
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private boolean mAddedListener;
    private AudioPlayer mAudioPlayer;
    private AudioRingtoneUtil ringtoneWaiting;
    private AudioManager audioManager;
    private int previousRingerMode = -1;

    // CONTROL DEL BLUETOOTH
    private int buttonStatus = 0;
    private boolean flagBluetooth = false;


    // CONTROLADORES DE SENSOR PROXIMITY
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;
    private SensorManager mSensorManager;
    private Sensor mSensorProximity;
    private float proximityTemp = -19f;

    /**
     * Metodo que controla del Proximity para el encendido de pantalla
     *
     * @param sensorEvent data del evento producido
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float temp = sensorEvent.values[0];
        if (isNetworkLogEnabled()) {
            Log.d(TAG, "Proximity... " + temp);
        }
        if (isFar(temp)) {
            turnOnScreen();
        } else {
            turnOffScreen();
        }
    }

    /**
     * Comprueba si el sensor proximity esta lejos
     *
     * @param temp el valor del proximity
     * @return true si está lejos false si esta cerca
     */
    private boolean isFar(float temp) {
        // el primer valor se guarda como referencia
        if (proximityTemp == -19f) {
            proximityTemp = temp;
            return true;
        }
        boolean res = temp == proximityTemp;
        if (isNetworkLogEnabled()) {
            Log.d(TAG, "Proximity is far? " + res);
        }
        return res;
    }

    /**
     * Resetea el estado de llamada, se usa al momento de precenciar un error o el final
     * de una llamada
     */
    private void finishCall() {
        // parando el tono con la finalizada del servicio
        mAudioPlayer.stopProgressTone();
        // quitando el control de los botones fisicos
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        hangout();
    }

    /**
     * Enciende la pantalla del dispositivo para
     * contestar la llamada
     */
    private void turnOnScreen() {
        // Any earlier lock is released first, so at most one lock is held. The new lock has no
        // timeout and stays held until releaseWakeLock or the next proximity change.
        releaseWakeLock();
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager
                .ACQUIRE_CAUSES_WAKEUP, "tag");
        mWakeLock.acquire();
    }

    /**
     * Metodo para encender el bluetooth
     */
    private void turnOnBluetooth() {
        audioManager.setBluetoothScoOn(true);
        // SCO is started and the audio mode is set to communication, so voice goes through the headset.
        audioManager.startBluetoothSco();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Metodo para apagar el bluetooth
     */
    private void turnOffBluetooth() {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Metodo para apagar la pantalla del dispositivo
     * para evitar apagones o falsos positivos en el disptivo
     * touch mientras en la llamada
     */
    private void turnOffScreen() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // This lock lets the system turn the screen off while something covers the proximity
        // sensor.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        mWakeLock.acquire();
    }

    /**
     * Metodo de inicio para la activity
     *
     * @param savedInstanceState salvado
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setupUIElements, because the name and extension labels read
        // numberToCall and nameToCall.
        getDataIntent();
        ringtoneWaiting = AudioRingtoneUtil.with(this).setAudioFileName("messagepops.mp3");
        initUIElements();
        setupUIElements();
        unlockScreen();
        // The power and audio managers must exist before audio focus is requested and before any
        // wake lock is taken. requestAudioFocus silently skips its work while audioManager is
        // null.
        startPowerManager();
        startAudioManager();
        requestAudioFocus();
        saveActionVideoMade(Logic.get(this).getSession());
        // The waiting tone plays only for outgoing calls. It stops when the call is established or
        // when the screen is destroyed.
        if (!isIncoming)
            ringtoneWaiting.start();
        // This stays true for the whole life of the screen and is cleared in onDestroy.
        Const.isInCall = true;
    }

    /**
     * Guarda la accion de video llamada en el historial
     *
     * @param session la data del usuario
     */
    private void saveActionVideoMade(UserModel session) {
        // Only outgoing calls are written to history here.
        if (isIncoming)
            return;
        BeanLlamada beanLlamada = new BeanLlamada();
        beanLlamada.setNro_Destino(numberToCall);
        beanLlamada.setNombre_Destino(nameToCall);
        beanLlamada.setNro_Origen(session.extension);
        beanLlamada.setNombre_Origen(session.firstName + " " + session.lastName);
        beanLlamada.setTipo_Llamada("12");
        beanLlamada.setCount(0L);
        beanLlamada.setMonto("0.0");
        // The history insert and the broadcast run off the main thread. The broadcast is sent only
        // after the insert returns.
        new Thread(() -> {
            LogicHistory.insertHistoryIO(getApplicationContext(), beanLlamada);
            new BroadcasterKt.Sender(getApplicationContext())
                    .sendNewCallHistory();
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBluetooth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterBluetooth();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen. Only the end button or the end of the call does.
        Toasty.info(this, getString(R.string.cant_finish_video_call)).show();

    }

    /**
     * Registra los receptores para Bluetooth y la comprobación
     * de dispositivos asociados,
     */
    private void registerBluetooth() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
        // A headset that is already connected when the screen starts switches audio to Bluetooth
        // at once, without waiting for a broadcast.
        checkBluetoothPaired();
    }

    /**
     * Cuando se registra el servicio se comprueba si hay dispositivos asociados o
     * si hay dispositivos conectados para activar el bluetooth
     */
    private void checkBluetoothPaired() {
        if (isBluetoothHeadsetConnected()) {
            enableBluetooth();
        }
    }

    /**
     * Para saber si un usuario tiene un headset conectado.
     *
     * @return true si hay algun dispositivo conectado en estado 2 o false si no hay
     * dispositivos conectados.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without a Bluetooth adapter, or with Bluetooth off, this returns false and
        // never queries the profile.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Para desregistrar el uso de Bluetooth
     */
    private void unRegisterBluetooth() {
        // This must stay paired with registerBluetooth in onStart. unregisterReceiver throws if
        // the receiver is not registered.
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Activa el Bluetooth y su flag
     */
    private void enableBluetooth() {
        buttonStatus = 2;
        flagBluetooth = true;
        showBluetooth();
    }

    /**
     * Desactiva el bluetooth y su flag. Retorna el audio
     * a la salida al parlante
     */
    private void disabledBluetooth() {
        // como el setting hearing esta desactivado, se enciende el speaker en lugar del hearing
        showSpeaker();
        buttonStatus = 0;
        flagBluetooth = false;

    }

    /**
     * Inicializa el audioManager del sistema
     */
    private void startAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Recupera el servicio de potencia del sistema
     */
    private void startPowerManager() {
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Metodo para el setUp del sensor proximity
     */
    private void setUpSensor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mSensorProximity, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Muestra la activity sobre la pantalla de bloqueo y mantiene
     * la pantalla encendida
     */
    private void unlockScreen() {
        // The screen shows over the lock screen, ignores cheek touches and stays on for as long as
        // this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Desregistra el sensor del proximity si esta registrado
     */
    private void unregisterSensor() {
        // mSensorManager is null when handset mode was never selected, so nothing needs releasing.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this, mSensorProximity);
    }

    /**
     * Metodo de servicio
     */
    @Override
    protected void onServiceConnected() {
        Call call = getSinchServiceInterface().getCall(callId);
        // An unknown or null callId means there is nothing to show, so the screen closes without
        // hanging anything up.
        if (call == null) {
            if (isNetworkLogEnabled()) {
                Log.e(TAG, "Started create invalid callId, aborting.");
            }
            finish();
        } else {
            // This guards against a repeat service connection adding a second listener to the same
            // call, which would run every callback twice.
            if (!mAddedListener) {
                call.addCallListener(new SinchCallListener());
                mAddedListener = true;
            }
        }
    }

    /**
     * Metodo que recoge la data pasada por intent
     * para las llamadas
     */
    private void getDataIntent() {
        callId = getIntent().getStringExtra("CALL_ID");
        isIncoming = getIntent().getBooleanExtra("extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING", false);
        nameToCall = getIntent().getStringExtra("extra.alretix.com.VIDEO_CHAT_USER_NAME");
        numberToCall = getIntent().getStringExtra("extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_call;
    }

    /**
     * Metodo para liberar todo el calculo
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Const.isInCall = false;
        // ringtoneWaiting is created in onCreate, so it is never null here.
        ringtoneWaiting.stop();
        removeVideoViews();
        abandonAudioFocus();
        unregisterSensor();
        releaseWakeLock();
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Metodo para inicializar los elementos
     */
    @Override
    public void initUIElements() {
        ivEnd = findViewById(R.id.iv_end_call);
        ivMute = findViewById(R.id.iv_mute);
        ivSpeaker = findViewById(R.id.iv_speaker);
        ivVideo = findViewById(R.id.iv_video);
        tvUsername = findViewById(R.id.tv_video_user_name);
        tvExtension = findViewById(R.id.tv_video_user_extension);
        infoBtn = findViewById(R.id.btn_info);
        avi = findViewById(R.id.avi);
        localView = findViewById(R.id.localVideo);
        remoteView = findViewById(R.id.remoteVideo);
    }

    /**
     * Confifuracion de los elementos
     */
    @Override
    public void setupUIElements() {
        mAudioPlayer = new AudioPlayer(this);
        infoBtn.setOnClickListener(view -> toggleRemoteUserInfo());
        ivEnd.setOnClickListener(view -> hangout());
        ivSpeaker.setOnClickListener(view -> toggleSpeaker(bSpeaker));
        ivMute.setOnClickListener(view -> toggleMute(bMute));
        ivVideo.setOnClickListener(view -> toggleShowLocalView(bLocalView));
        tvExtension.setText(AppUtil.formatAnnex(numberToCall));
        tvUsername.setText(nameToCall);
    }

    @Override
    public void initController() {

    }

    /**
     * Audio focus para que el bluetooth funcione y retorne
     * mapear bien todos los eventos de audio
     */
    private void requestAudioFocus() {
        if (audioFocusChangeListener == null) {
            // On regaining focus this calls toggleSpeaker(true), which does more than select
            // speaker. Without Bluetooth it shows speaker and flips bSpeaker. With Bluetooth it
            // advances the three-state cycle one step, just like a button press.
            audioFocusChangeListener = focusChange -> {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // vuelve al focus y se refocusea el speaker
                    toggleSpeaker(true);
                }
            };
        }

        if (audioManager != null) {

            // The ringer is switched to vibrate only when Do Not Disturb access is granted.
            // abandonAudioFocus undoes this under the same condition.
            if (isNoMolestarAccessGranted(VideoCallActivity.this)) {
                previousRingerMode = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
            // When focus is refused, the call goes on without a focus listener being able to
            // re-route audio.
            int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (isNetworkLogEnabled()) {
                    Log.i(TAG, "control de audio ganado");
                }
            }
        }
    }

    /**
     * Metodo para abandonar el audio focus, hacer siempre al
     * destruir el activity
     */
    private void abandonAudioFocus() {
        if (audioManager != null && audioFocusChangeListener != null) {
            if (isNoMolestarAccessGranted(VideoCallActivity.this) && previousRingerMode != -1) {
                // The ringer goes back to the mode that was active before the call.
                audioManager.setRingerMode(previousRingerMode);
            }
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * Muestra o esconde la transmision de video local
     */
    private void toggleShowLocalView(boolean toDo) {
        if (toDo) {
            addLocalView();
        } else {
            removeLocalView();
        }
        // bLocalView starts false, so the first press removes the local preview, and the next
        // press adds it back. The dark background is shown while bLocalView is true, which is
        // while the preview is hidden.
        bLocalView = !bLocalView;
        toggleBackgroundVideo(bLocalView);
    }

    /**
     * Matar la llamada
     */
    @Override
    public void hangout() {
        // call is null once the call has ended or was never found, so only the local cleanup runs
        // then.
        mAudioPlayer.stopProgressTone();
        Call call = getSinchServiceInterface().getCall(callId);
        if (call != null) {
            call.hangup();
        }
        releaseWakeLock();
        finish();
    }

    /**
     * Desbloquea el sistema de la potencia
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Pone la info del usuario sobre la camara local
     */
    private void toggleRemoteUserInfo() {
        // The username's visibility decides the state of both labels, so they always show or hide
        // together.
        if (tvUsername.getVisibility() == View.VISIBLE) {
            tvExtension.setVisibility(View.GONE);
            tvUsername.setVisibility(View.GONE);
        } else {
            tvUsername.setVisibility(View.VISIBLE);
            tvExtension.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hace el manejo de tres estados del Bluetooth
     * 0: speaker
     * 1: handset
     * 2: bluetooth
     */
    @Override
    public void toggleSpeaker(boolean toDo) {
        // With no Bluetooth headset, each press flips between speaker and handset, and
        // buttonStatus stays 0. With a headset, presses cycle 0 → 1 → 2 → 0, which is handset,
        // then Bluetooth, then speaker. enableBluetooth sets 2, so the first press after a headset
        // connects goes to speaker.
        if (!flagBluetooth) {
            if (toDo) {
                showSpeaker();
            } else {
                showHearing();
            }
            buttonStatus = 0;
            bSpeaker = !bSpeaker;
        } else {
            switch (buttonStatus) {
                case 0:
                    showHearing();
                    buttonStatus++;
                    break;
                case 1:
                    showBluetooth();
                    buttonStatus++;
                    break;
                case 2:
                    showSpeaker();
                    buttonStatus = 0;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Metodo para configurar el speaker y sus elementos
     */
    private void showSpeaker() {
        // turn bluetooth mode off
        turnOffBluetooth();
        // The proximity sensor listens only in handset mode. Speaker and Bluetooth unregister it
        // so that covering the sensor does not darken the screen.
        unregisterSensor();
        releaseWakeLock();
        getSinchServiceInterface().getAudioController().enableSpeaker();
        ivSpeaker.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_speaker_out));

    }

    /**
     * Metodo que configura el modo de Bluetooth
     */
    private void showBluetooth() {
        unregisterSensor();
        releaseWakeLock();
        turnOnBluetooth();
        ivSpeaker.setImageDrawable(
                AppCompatResources.getDrawable(getApplicationContext(), R.drawable.vc_bluetooth_24dp)
        );
    }

    /**
     * Metodo para setear el audio a modo HEARING
     */
    private void showHearing() {
        // The sensor is registered each time handset mode is chosen. mSensorManager is created
        // here, so it stays null until handset mode is used once.
        setUpSensor();
        if (getSinchServiceInterface() != null && getSinchServiceInterface()
                .getAudioController() != null)
            getSinchServiceInterface().getAudioController().disableSpeaker();
        ivSpeaker.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(),
                R.drawable.ic_hearing));
    }

    /**
     * Pausa o no pausa la transmicion de audio segun el estado del mute
     */
    @Override
    public void toggleMute(boolean toDo) {
        if (toDo) {
            getSinchServiceInterface().getAudioController().mute();
        } else {
            getSinchServiceInterface().getAudioController().unmute();
        }
        // The background uses the value from before the flip, so the dark shape shows exactly when
        // this press muted the audio. bMute starts true, so the first press mutes.
        toggleBackgroundMute(bMute);
        bMute = !bMute;
    }

    /**
     * Metodo que cambia el background del boton de Mute cuando a este se le de click
     *
     * @param toDo si es verdadero se hace un shape al botón que es oscuro.
     */
    private void toggleBackgroundMute(boolean toDo) {
        if (toDo) {
            ivMute.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.bg_circle_transparent_dark));
        } else {
            ivMute.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.bg_circle_transparent));
        }

    }

    private void toggleBackgroundVideo(boolean toDo) {
        if (toDo) {
            ivVideo.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.bg_circle_transparent_dark));
        } else {
            ivVideo.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.bg_circle_transparent));
        }
    }

    /**
     * Agrega la vista de video, la remota
     * y la local
     */
    private void addVideoViews() {
        // Nothing is attached while the service is not connected.
        if (isVideoViewsAttached || getSinchServiceInterface() == null) {
            return; // earlier attach view
        }
        VideoController vc = getSinchServiceInterface().getVideoController();
        if (vc != null) {
            localView.setOnClickListener(view -> vc.toggleCaptureDevicePosition());
            // The flag is set before the views are added, so repeated onVideoTrackAdded events
            // attach nothing twice. When the controller is null the flag stays false, so a later
            // track event can still attach the views.
            isVideoViewsAttached = true;
            localView.removeAllViews();
            remoteView.removeAllViews();
            // The local and remote views are added in a different order at N_MR1 and below than on
            // newer versions. Keep each branch's order as it is.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                localView.addView(vc.getLocalView());
                remoteView.addView(vc.getRemoteView());
            } else {
                remoteView.addView(vc.getRemoteView());
                localView.addView(vc.getLocalView());
            }
        }
    }

    /**
     * Metodo para quitar las vistas de video
     * remota y local
     */
    private void removeVideoViews() {
        try {
            if (getSinchServiceInterface() != null &&
                    getSinchServiceInterface().getVideoController() != null) {
                remoteView.removeAllViews();
                localView.removeAllViews();
                isVideoViewsAttached = false;
            }
        } catch (NullPointerException e) {
            if (isNetworkLogEnabled()) {
                Log.d(TAG, "Nullpointer excec en video call " + e);
            }
        }

    }


    /**
     * Adiciona la vista local por si se quiere saber el estado de
     * la cara y demás
     */
    private void addLocalView() {
        if (getSinchServiceInterface() != null) {
            VideoController vc = getSinchServiceInterface().getVideoController();
            if (vc != null) {
                View view = vc.getLocalView();
                // The click listener is set again each time the local view is added back, so
                // tapping the preview keeps switching cameras.
                localView.addView(view);
                localView.setOnClickListener(view1 -> vc.toggleCaptureDevicePosition());
            }
        }

    }

    /**
     * Remueve la vista local
     */
    private void removeLocalView() {
        if (getSinchServiceInterface() != null) {
            VideoController vc = getSinchServiceInterface().getVideoController();
            if (vc != null) {
                localView.removeAllViews();
            }
        }

    }

    /**
     * Controlamos los elementos
     */
    @Override
    public void answer() {
        // no se usa en la video llamada
    }

    @Override
    public void cancel() {
        // lo mismo que answer en este caso
    }

    /**
     * Metodo de cambio del sensor
     *
     * @param sensor   el sensor en si
     * @param accuracy estado de seguridad
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no hacemos nada si cambia la precisión
    }

    /**
     * Clase que controla los estados
     * del call del video
     */
    private class SinchCallListener implements VideoCallListener {

        /**
         * Metodo para controlar cuando se termina de la llamada
         * aca evaluamos el fin de la llamada al recibirla
         *
         * @param call datos de la llamada
         */
        @Override
        public void onCallEnded(Call call) {
            CallEndCause cause = call.getDetails().getEndCause();
            // Only a timeout gets a message. Every end cause still releases the screen and closes
            // it.
            switch (cause) {
                case TIMEOUT:
                    showToast(R.string.video_call_timeout);
                    break;
                default:
                    break;
            }
            avi.hide();
            finishCall();
        }

        /**
         * Cuando se establece la llamada se detienen los tonos de espera
         */
        @Override
        public void onCallEstablished(Call call) {
            if (isNetworkLogEnabled()) {
                Log.d(TAG, "Call established");
            }
            ringtoneWaiting.stop();
            mAudioPlayer.stopProgressTone();
            avi.hide();
            // With a headset active the current route is kept. Otherwise the volume keys return to
            // the default stream and audio goes to the speaker.
            if (!flagBluetooth) {
                // los botones de volumen vuelven al stream por defecto
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                // se activa el altavoz
                getSinchServiceInterface().getAudioController().enableSpeaker();
            }
            if (isNetworkLogEnabled())
                Log.d(TAG, "Call offered video: " + call.getDetails().isVideoOffered());
        }

        /**
         * Cuando se esta conectando o en progreso de conexion
         */
        @Override
        public void onCallProgressing(Call call) {
            if (isNetworkLogEnabled()) {
                Log.d(TAG, "Call progressing.. " + call.getDetails());
            }
        }

        /**
         * metodo para cuando se añade la transmicion de video
         *
         * @param call data de la conexion
         */
        @Override
        public void onVideoTrackAdded(Call call) {
            if (isNetworkLogEnabled()) {
                Log.d(TAG, "Video track added");
            }
            addVideoViews();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {
        }
    }

    /**
     * BroadcastReceiver encargado de controlar los eventos
     * de Bluetooth que hemos elegido
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (isNetworkLogEnabled())
                Log.d(TAG, "bluetoothReceiver  intent is not null");
            String action = intent.getAction();
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && !action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                return;
            }
            if (isNetworkLogEnabled())
                Log.d(TAG, "bluetoothReceiver  ACTION_STATE_CHANGED ");
            // ERROR is the fallback when no state extra is present, and it matches no case below.
            int bluetoothStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothAdapter.ERROR));
            switch (bluetoothStatus) {
                case BluetoothAdapter.STATE_CONNECTING:
                case BluetoothAdapter.STATE_CONNECTED:
                    int demora = 5500;
                    // The headset profile is checked again after 5.5 seconds, not right away.
                    // Until then the route is left as it was, and the check enables Bluetooth only
                    // if a headset is connected at that moment.
                    new android.os.Handler().postDelayed(
                            () -> checkBluetoothPaired(),
                            demora);
                    if (isNetworkLogEnabled())
                        Log.d(TAG, "bluetoothReceiver enabled ");
                    break;
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_TURNING_ON:
                    new android.os.Handler().postDelayed(
                            () -> checkBluetoothPaired(),
                            5500);
                    if (isNetworkLogEnabled())
                        Log.d(TAG, "bluetoothReceiver enabled ");
                    break;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_DISCONNECTED:
                case BluetoothAdapter.STATE_DISCONNECTING:
                    if (isNetworkLogEnabled())
                        Log.d(TAG, "bluetoothReceiver disabled ");
                    // Every off or disconnect state forces the audio back to the speaker and
                    // resets the cycle to 0. The speaker is chosen whatever route was active
                    // before.
                    disabledBluetooth();
                    break;
            }
            if (isNetworkLogEnabled())
                Log.d(TAG, "bluetoothReceiver  bluetoothStatus: " + bluetoothStatus);
        }
    };
}
