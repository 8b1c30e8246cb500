/*
 * This stub's LinphoneCore calls only registrationState, callState and dtmfReceived, so every
 * other method keeps its empty default, whereas Linphone's core also reports global state, network
 * changes, messages and more through this listener.
 */
package org.linphone.core;

import java.nio.ByteBuffer;

/**
 * Stand-in for Linphone's LinphoneCoreListener (old org.linphone.core API). Every method does nothing by default,
 * so a second party in a test implements only what it watches.
 */
public interface LinphoneCoreListener {

    default void authInfoRequested(LinphoneCore core, String realm, String userName, String domain) {
    }

    default void authenticationRequested(LinphoneCore core, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
    }

    default void callEncryptionChanged(LinphoneCore core, LinphoneCall call, boolean encrypted, String authenticationToken) {
    }

    default void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    default void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats) {
    }

    default void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState state, String message) {
    }

    default void displayMessage(LinphoneCore core, String message) {
    }

    default void displayStatus(LinphoneCore core, String message) {
    }

    default void displayWarning(LinphoneCore core, String message) {
    }

    default void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf) {
    }

    default void ecCalibrationStatus(LinphoneCore core, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
    }

    default void fileTransferProgressIndication(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }

    default void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
    }

    default int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }

    default void friendListCreated(LinphoneCore core, LinphoneFriendList list) {
    }

    default void friendListRemoved(LinphoneCore core, LinphoneFriendList list) {
    }

    default void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message) {
    }

    default void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage info) {
    }

    default void isComposingReceived(LinphoneCore core, LinphoneChatRoom room) {
    }

    default void messageReceived(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    default void messageReceivedUnableToDecrypted(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    default void networkReachableChanged(LinphoneCore core, boolean reachable) {
    }

    default void newSubscriptionRequest(LinphoneCore core, LinphoneFriend friend, String url) {
    }

    default void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend) {
    }

    default void notifyReceived(LinphoneCore core, LinphoneCall call, LinphoneAddress from, byte[] event) {
    }

    default void notifyReceived(LinphoneCore core, LinphoneEvent event, String eventName, LinphoneContent content) {
    }

    default void publishStateChanged(LinphoneCore core, LinphoneEvent event, PublishState state) {
    }

    default void registrationState(LinphoneCore core, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
    }

    default void show(LinphoneCore core) {
    }

    default void subscriptionStateChanged(LinphoneCore core, LinphoneEvent event, SubscriptionState state) {
    }

    default void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state) {
    }

    default void uploadProgressIndication(LinphoneCore core, int offset, int total) {
    }

    default void uploadStateChanged(LinphoneCore core, LinphoneCore.LogCollectionUploadState state, String info) {
    }
}
