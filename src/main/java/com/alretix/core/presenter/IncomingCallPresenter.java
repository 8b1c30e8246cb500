package com.alretix.core.presenter;

import android.content.Context;
import android.content.Intent;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alretix.core.view.IncomingCallView;
import com.alretix.gui.call.audio.IncomingCallActivity;

/**
 * Presenter of the ringing SIP call screen: answers or declines through SipAndreeManager and
 * records the call in the history.
 */
public interface IncomingCallPresenter extends Presenter<IncomingCallView> {

  /**
   * Closes the screen; a call neither answered nor declined is reported as missed.
   */
  void end();

  void ringing(boolean status);

  void decline();

  void accept(IncomingCallActivity context);

  void startAnimation(FloatingActionButton imgCall, IncomingCallActivity context);

  /**
   * Receives the SipService broadcasts matched by SipAndreeManager.actionsUICall().
   */
  void processOnReceive(Context context, Intent intent);
}
