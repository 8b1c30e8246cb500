/*
 * Drives the incoming-call screen: on create it reads the caller from the launching intent, starts
 * the SIP manager, forces the normal ringer mode and rings or vibrates according to the ringtone
 * setting. The user then accepts, which hands off to the call screen, or declines, or a call-end
 * broadcast arrives. Each of these paths records a history entry and leaves the screen. Flags set
 * by accept() and decline() decide what end() records and notifies. attach() must run before
 * onCreate().
 */
package com.alretix.core.presenter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanLlamada;
import com.alretix.core.model.controladores.LogicHistory;
import com.alretix.core.view.IncomingCallView;
import com.alretix.gui.R;
import com.alretix.gui.call.audio.IncomingCallActivity;
import com.alretix.sip.SipAndreeManager;
import com.alretix.util.AppUtil;
import com.alretix.util.NotificationUtil;
import com.alretix.util.Strings;
import com.alretix.util.intentfilter.BroadcasterKt;

public class IncomingCallPresenterImpl implements IncomingCallPresenter {

  private IncomingCallView view;
  /**
   * Overwritten from the intent extras; _name may later be replaced by the contact lookup result.
   */
  private String _number = "", _name = ""; //representa el numero del contacto que esta llamando o quien se agrego
  private UserModel user = null;
  /**
   * Vibrator pattern in milliseconds: a 0 ms delay, then alternating on and off times (250 on, 200
   * off, 250 on, ...). start() repeats it from index 0 until stop() cancels it.
   */
  private long[] mVibratePattern = new long[]{0, 250, 200, 250, 150, 150, 75, 150, 75, 150};
  private SipAndreeManager sipManager;
  private LogicAlreTix logic;
  /**
   * Set by accept() and decline() before end() runs, so end() can tell a handled call from a
   * missed one.
   */
  private boolean isAcceptedCall = false;
  private boolean isDecline = false;
  /**
   * -1 means no ringer mode was saved, so abandonAudioFocus() leaves the ringer alone.
   */
  private int previousRingerMode = -1;


  @Override public void end() {
    // Any call not accepted, including a declined one, is recorded with status 10.
    if (!isAcceptedCall) {
      saveUserActionOverIncomingCall("10");
    }
    // Only a call that was neither declined nor accepted, such as one ended by the broadcast,
    // raises the missed-call notification.
    if (!isDecline && !isAcceptedCall) {
      NotificationUtil.createMissedCallNotification(view.context(), R.string.misses_call_notification);
    }
    view.goToMainActivity();
    view.finishActivity();
  }

  @Override public void onCreate() {
    view.initUIElements();
    view.initUIConfigurations();

    // logic and sipManager must exist before the caller lookup and before ringing, because both of
    // them read logic.
    logic = Logic.get(context());
    sipManager = SipAndreeManager.newInstance(context());

    getCallInformationFromExtras();
    sipManager.init(false);
    requestAudioFocus();
    ringing(true);
  }

  private void requestAudioFocus() {
    // Without the access AppUtil.isNoMolestarAccessGranted reports, the mode is neither saved nor
    // changed, so previousRingerMode stays -1.
    if ((view.audioManager() !=null) && (AppUtil.isNoMolestarAccessGranted(view.context()))) {
      previousRingerMode = view.audioManager().getRingerMode();
      view.audioManager().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
  }

  private void abandonAudioFocus() {
    // Restores only a mode that requestAudioFocus() saved.
    if ((view.audioManager() !=null) && (AppUtil.isNoMolestarAccessGranted(view.context())) && previousRingerMode != -1) {
      view.audioManager().setRingerMode(previousRingerMode);
    }
  }

  @Override public void onDestroy() {
    stop();
    abandonAudioFocus();
  }

  @Override public void onResume() {
  }

  @Override public void attach(IncomingCallView view) {
    this.view = view;
    // The session user becomes the destination of every history entry that
    // saveUserActionOverIncomingCall() writes.
    this.user = Logic.get(view.context()).getSession();
  }

  @Override public Context context() {
    return view.context();
  }

  @Override public void ringing(boolean status) {
    if (status) {
      start();
    } else {
      stop();
    }
  }

  private void start() {
    String setting = logic.getSettingRingtone();
    // Any setting other than 1 or 2 leaves the phone silent.
    switch (setting) {
      case "1": // ring and vibrate
        view.vibrator().vibrate(mVibratePattern, 0);
        view.ringingStart();
        break;
      case "2": // vibrate only
        view.vibrator().vibrate(mVibratePattern, 0);
        break;
    }
  }

  private void stop() {
    if (view.vibrator() != null)
      view.vibrator().cancel();

    view.ringingStop();
  }

  @Override public void decline() {
    // Set before end() so a decline records status 10 but raises no missed-call notification.
    isDecline = true;
    sipManager.declineCall();
    sipManager.stopService();
    end();
  }

  private void saveUserActionOverIncomingCall(String status) {
    BeanLlamada llamada = new BeanLlamada();
    llamada.setNro_Destino(user.extension);
    llamada.setNombre_Destino(user.firstName + " " + user.lastName);
    llamada.setNro_Origen(_number);//quien me llamo
    llamada.setNombre_Origen(_name);
    llamada.setTipo_Llamada(status);
    llamada.setCount(0L);
    llamada.setMonto("0.0");

    // The insert and the broadcast run off the calling thread; the broadcast follows the insert so
    // listeners see the new entry.
    new Thread(() -> {
      LogicHistory.insertHistoryIO(view.context(), llamada);
      new BroadcasterKt.Sender(view.context()).sendNewCallHistory();
    }).start();
  }

  @Override public void accept(IncomingCallActivity context) {
    isAcceptedCall = true;
    sipManager.acceptCall();
    // end() is not called on this path, so the status is saved here, and ringing stops before the
    // call screen replaces this one.
    saveUserActionOverIncomingCall("9");
    stop();
    viewMenu();
  }

  @Override public void startAnimation(FloatingActionButton imgCall, IncomingCallActivity context) {
    Animation animation = AnimationUtils.loadAnimation(view.context(), R.anim.rotate);
    imgCall.startAnimation(animation);
  }

  @Override public void processOnReceive(Context context, Intent intent) {
    if (intent.getAction() != null) {
      String action = intent.getAction();
      switch (action) {
        // Only this action is handled; both flags stay false unless the user acted, so end()
        // treats the call as missed.
        case "sip.alretix_actionUiCallEnd":
          sipManager.stopService();
          end();
          break;
      }
    }
  }

  private void viewMenu() {
    view.gotToCallActivityWithTransition(_number, _name);
    view.finishActivity();
  }

  private void getCallInformationFromExtras() {
    try {
      _number = view.intent().getStringExtra("address.userName");
      _name = view.intent().getStringExtra("address.displayName");

      // A six-character number goes through AppUtil.formatAnnex and other numbers show as
      // received; a null extra throws here and is caught below.
      view.setNumber(_number.length() == 6 ? AppUtil.formatAnnex(_number) : _number);
      view.setName(Strings.isNullOrEmpty(_name) ? view.context().getString(com.wang.avi.R.string.app_name) : _name);

      // A non-null result overrides the photo and the name and updates _name, so a later accept
      // passes the contact name to the call screen.
      logic.getUserByExtension(context(), _number, it -> {
        if (it != null) {
          String photoUrl = Strings.getChatUserPhoto(it, "original");
          String photoUrlMedium = Strings.getChatUserPhoto(it, "medium");
          view.setPhoto(photoUrl, photoUrlMedium);
          String name = it.getName() != null && !it.getName().isEmpty() ? it.getName() : view.context().getString(com.wang.avi.R.string.app_name);
          view.setName(name);
          _name = name;
        }
      });

    } catch (Exception ex) {
      // Errors are only logged, and only when network logging is enabled; values set before the
      // failure are kept.
      if (AppUtil.isNetworkLogEnabled()) {
        Log.d("#Call", ex.getMessage());
      }
    }
  }

}
