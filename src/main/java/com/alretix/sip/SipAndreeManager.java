/*
 * Client-side facade for the SIP call service. init starts SipService with the session user's
 * extension and first name. Every other command is sent as a broadcast limited to this app's
 * package, with the action and extras named by the constants here. actionsServiceIty builds the
 * filter for the receiver that takes those commands plus connectivity changes. actionsUICall
 * builds the filter for the UI side, which gets call end, release, registration state and duration
 * updates. Each instance holds only a context, so separate instances send identical commands.
 */
package com.alretix.sip;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.alretix.core.Logic;
import com.alretix.core.model.UserModel;
import com.alretix.service.SipService;

import java.util.List;

public class SipAndreeManager {

    /**
     * Used to build the intents and to supply the package name that limits who receives each
     * broadcast.
     */
    private Context context;

    /**
     * Actions in this group are matched by actionsUICall, for broadcasts sent back toward the UI.
     */
    public static final String ACTION_UI_CALL_END = "sip.alretix_actionUiCallEnd";
    public static final int VALUE_CALL_STATE_END = 13;
    public static final String ACTION_UI_CALL_RELEASED = "sip.alretix_actionUiCallReleased";
    public static final int VALUE_CALL_STATE_RELEASED = 18;
    public static final String ACTION_UI_STATE_REGISTRATION = "sip.alretix_actionUiStateRegistration";
    public static final String PARAMETER_REGISTRATION_STATUS = "sip.alretix_parameterRegistrationStatus";
    /**
     * Registration states carried under PARAMETER_REGISTRATION_STATUS, from none (0) through
     * failed (4).
     */
    public static final int VALUE_REGISTRATION_NONE = 0;
    public static final int VALUE_REGISTRATION_PROGRESS = 1;
    public static final int VALUE_REGISTRATION_OK = 2;
    public static final int VALUE_REGISTRATION_CLEARED = 3;
    public static final int VALUE_REGISTRATION_FAILED = 4;
    public static final String ACTION_UI_CALL_DURATION = "sip.alretix_actionUiCallDuration";

    /**
     * Command actions sent by the methods below and matched by actionsServiceIty.
     */
    public static final String ACTION_CALL_ACCEPT = "sip.alretix_actionCallAnswer";
    public static final String ACTION_CALL_DECLINE = "sip.alretix_actionCallDecline";
    public static final String ACTION_CALL_HANGOUT = "sip.alretix_actionCallHangout";
    public static final String ACTION_CALL_STARTING = "sip.alretix_actionCallStarting";
    public static final String ACTION_CALL_GROUP_STARTING = "sip.alretix_actionCallGroupStarting";

    public static final String ACTION_SPEAKER_DEFAULT = "sip.alretix_actionSpeakerDefault";
    public static final String ACTION_CHANGE_SPEAKER = "sip.alretix_actionChangeSpeaker";
    public static final String ACTION_CHANGE_MIC = "sip.alretix_actionChangeMic";

    /**
     * Boolean extra shared by the speaker and microphone commands.
     */
    public static final String PARAMETER_WANT_ENABLE = "sip.alretix_parameterWantEnable";

    public static final String ACTION_SEND_DTMF = "sip.alretix_actionSendDtmf";
    public static final String PARAMETER_DTMF = "sip.alretix_parameterDtmf";

    public static final String ACTION_TRANSFER_CALL = "sip.alretix_actionTransferCall";
    public static final String PARAMETER_TRANSFER_EXTENSION = "sip.alretix_parameterTransferExtension";

    /**
     * callGroup appends an index to this key, one key per number.
     */
    public static final String PARAMETER_TO_NUMBER = "sip.alretix_parameterToNumber";
    public static final String PARAMETER_TO_NAME = "sip.alretix_parameterToName";
    public static final String PARAMETER_GROUP_SIZE = "sip.alretix_parameterGroupSize";

    private SipAndreeManager(Context context) {
        this.context = context;
    }

    /**
     * Wraps the private constructor; each call returns a new instance around the given context.
     */
    public static SipAndreeManager newInstance(Context context) {
        return new SipAndreeManager(context);
    }

    public void init(boolean activeSip) {

        // With activeSip false nothing is sent, and a running service is not stopped.
        if (activeSip) {

            UserModel userModel = Logic.get(context).getSession();

            Intent serviceSip = new Intent(context, SipService.class);
            serviceSip.putExtra("address.userName", userModel.extension);
            serviceSip.putExtra("address.displayName", userModel.firstName);
            // From Android 8 a service started from the background must use
            // startForegroundService, and that service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceSip);
            } else {
                context.startService(serviceSip);
            }
        }
    }

    /**
     * Stops SipService with an intent naming only the class; no extras are needed.
     */
    public void stopService() {
        Intent intentSip = new Intent(context, SipService.class);
        context.stopService(intentSip);
    }

    /**
     * Carries an empty extras bundle; the action alone selects the default speaker setup.
     */
    public void speakerInitCall() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SPEAKER_DEFAULT);
        // setPackage limits delivery to receivers in this app's package, and each command below
        // does the same.
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * wantEnable is sent under PARAMETER_WANT_ENABLE; the microphone command below uses the same
     * key with its own action.
     */
    public void changeStatusSpeaker(boolean wantEnable) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CHANGE_SPEAKER);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putBoolean(PARAMETER_WANT_ENABLE, wantEnable);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void changeStatusMicrophone(boolean wantEnable) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CHANGE_MIC);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putBoolean(PARAMETER_WANT_ENABLE, wantEnable);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void acceptCall() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CALL_ACCEPT);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void declineCall() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CALL_DECLINE);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void finishCall() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CALL_HANGOUT);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * The tone travels as a one-character string, so the char '5' becomes the extra "5".
     */
    public void sendDtmf(char dtmf) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SEND_DTMF);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString(PARAMETER_DTMF, String.valueOf(dtmf));
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void call(String number, String name) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CALL_STARTING);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString(PARAMETER_TO_NUMBER, number);
        extras.putString(PARAMETER_TO_NAME, name);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Numbers are flattened into indexed keys. For ["101", "102"] the group size is 2,
     * PARAMETER_TO_NUMBER + "0" holds "101" and PARAMETER_TO_NUMBER + "1" holds "102". An empty
     * list sends size 0 and no number keys, and a null list throws.
     */
    public void callGroup(List<String> numbers, String name) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CALL_GROUP_STARTING);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString(PARAMETER_TO_NAME, name);
        extras.putInt(PARAMETER_GROUP_SIZE, numbers.size());

        for (int i = 0; i < numbers.size(); i++) {
            extras.putString(PARAMETER_TO_NUMBER + i, numbers.get(i));
        }

        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void transferCall(String extension) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TRANSFER_CALL);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putString(PARAMETER_TRANSFER_EXTENSION, extension);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Includes the system connectivity action along with every command action, so one receiver
     * handles both network changes and call commands.
     */
    public static IntentFilter actionsServiceIty() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        filter.addAction(ACTION_CALL_ACCEPT);
        filter.addAction(ACTION_CALL_DECLINE);
        filter.addAction(ACTION_CALL_HANGOUT);
        filter.addAction(ACTION_CALL_STARTING);
        filter.addAction(ACTION_CALL_GROUP_STARTING);

        filter.addAction(ACTION_SPEAKER_DEFAULT);
        filter.addAction(ACTION_CHANGE_SPEAKER);
        filter.addAction(ACTION_CHANGE_MIC);

        filter.addAction(ACTION_SEND_DTMF);

        filter.addAction(ACTION_TRANSFER_CALL);

        return filter;
    }

    /**
     * Holds only the four UI-bound actions; none of the command actions are included.
     */
    public static IntentFilter actionsUICall() {

        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_UI_CALL_END);
        filter.addAction(ACTION_UI_CALL_RELEASED);
        filter.addAction(ACTION_UI_STATE_REGISTRATION);
        filter.addAction(ACTION_UI_CALL_DURATION);

        return filter;
    }

}
