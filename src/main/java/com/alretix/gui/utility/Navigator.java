/*
 * Builds the Android Intents used to open the app's screens, system pickers and the PayPal payment
 * screen. Each static factory either returns a ready Intent with its flags and extras set, or
 * returns a small builder whose setters fill extras and whose build() hands back the Intent. Most
 * builders collect extras in a private Bundle and copy it into the Intent only in build(), so
 * setters must come before build(). Receiving activities read these extras by the literal string
 * keys written here, so each key must match on both sides. Only goToVideoCallActivity starts an
 * activity itself; every other method leaves starting to the caller.
 */
package com.alretix.gui.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario;
import com.alretix.gui.R;
import com.alretix.gui.activity.ArchivedChatActivity;
import com.alretix.gui.activity.AudioCallAndreeActivity;
import com.alretix.gui.activity.AwardsActivity;
import com.alretix.gui.activity.BalanceKActivity;
import com.alretix.gui.activity.BroadcastNewActivity;
import com.alretix.gui.activity.ContactActivity;
import com.alretix.gui.activity.EditGroupActivity;
import com.alretix.gui.activity.ErrorReportActivity;
import com.alretix.gui.activity.FinalStepsActivity;
import com.alretix.gui.activity.ForwardKActivity;
import com.alretix.gui.activity.HomeActivity;
import com.alretix.gui.activity.InitialSetupActivity;
import com.alretix.gui.activity.InvitationsActivity;
import com.alretix.gui.activity.LoginActivity;
import com.alretix.gui.activity.MakeActivity;
import com.alretix.gui.activity.PreviewImageActivity;
import com.alretix.gui.activity.PreviewVideoActivity;
import com.alretix.gui.activity.ProfileActivity;
import com.alretix.gui.activity.RegistroAndreeActivity;
import com.alretix.gui.activity.SMSActivity;
import com.alretix.gui.activity.ScheduleMeetingActivity;
import com.alretix.gui.activity.ScheduledMeetingsActivity;
import com.alretix.gui.activity.SearchConversationActivity;
import com.alretix.gui.activity.ServiceNotificationsActivity;
import com.alretix.gui.activity.SettingsActivity;
import com.alretix.gui.activity.ShareReceiverActivity;
import com.alretix.gui.activity.SplashActivity;
import com.alretix.gui.activity.VCardActivity;
import com.alretix.gui.activity.ValidatePinAndreeActivity;
import com.alretix.gui.activity.VideoCallAndreeActivity;
import com.alretix.gui.call.audio.CallActivity;
import com.alretix.gui.call.audio.IncomingCallActivity;
import com.alretix.gui.call.video.VideoCallActivity;
import com.alretix.gui.main.chat.ChatConversationActivity;
import com.alretix.gui.main.talk.broadcast.EditKBroadcastActivity;
import com.alretix.util.Strings;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

/**
 * Holds no state: every factory call creates a fresh Intent or builder from the given context, and
 * nothing keeps the context after returning.
 */
public class Navigator {

    public static Intent activitySplashIntent(Context context) {
        Intent intent  =  new Intent(context, SplashActivity.class);
        // NEW_TASK lets a non-Activity context, such as a service or receiver, start this screen,
        // and CLEAR_TOP finishes any activities above an existing splash instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent activityLoginIntent(Context context) {
        Intent intent  =  new Intent(context, LoginActivity.class);

        // setFlags replaces whatever flags the new intent had; CLEAR_TOP together with SINGLE_TOP
        // reuses a running LoginActivity, delivering the intent to it instead of stacking a second
        // copy. The same pair recurs in many factories below.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityRegisterIntent(Context context) {
        Intent intent  =  new Intent(context, RegistroAndreeActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The three values travel as string extras under the welcome keys, which FinalStepsActivity
     * must read under the same names; a null argument is stored as null, and no launch flags are
     * set.
     */
    public static Intent activityWelcomeFromRegisterIntent(Context context, String extensionSaved, String passwordSaved, String registroCodInvitacion) {
        Intent intent = new Intent(context, FinalStepsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra.alretix_welcomeExtension", extensionSaved);
        bundle.putString("extra.alretix_welcomePassword", passwordSaved);
        bundle.putString("extra.alretix_welcomeInvitationCode", registroCodInvitacion);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent activityInitialSetupIntent(Context context) {
        Intent intent  =  new Intent(context, InitialSetupActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Returns a builder rather than an Intent, so the caller chains setInputData and must finish
     * with build() to get something startable.
     */
    public static ValidatePin activityValidatePin(Context context) {
        return new ValidatePin(context);
    }

    public static Main activityMainIntent(Context context) {
        return new Main(context);
    }

    public static Intent activitySearchConversationIntent(Context context) {
        Intent intent  =  new Intent(context, SearchConversationActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Report activityErrorReport(Context context) {
        return new Report(context);
    }

    public static MakeConversation activityMakeConversation(Context context) {
        return new MakeConversation(context);
    }

    public static Intent activityProfileIntent(Context context) {
        Intent intent  =  new Intent(context, ProfileActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityVCardIntent(Context context) {
        Intent intent  =  new Intent(context, VCardActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityServiceNotificationsIntent(Context context) {
        Intent intent  =  new Intent(context, ServiceNotificationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The two booleans are fixed to true on this path; only the share type and content vary from
     * call to call.
     */
    public static Intent activityShareReceiverFromChat(Context context, int shareType, String shareContent) {
        Intent intent = new Intent(context, ShareReceiverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isFromChatConversation", true);
        intent.putExtra("extra.alretix.SHARE_TYPE", shareType);
        intent.putExtra("extra.alretix.SHARE_CONTENT", shareContent);
        intent.putExtra("extra.alretix.SHARE_MUST_FORWARD", true);
        return intent;
    }

    public static Intent activityScheduleMeetingFromChat(Context context, String chatId) {
        Intent intent = new Intent(context, ScheduleMeetingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same "extra.alretix.CHAT_ID" key as ChatConversation, ChatEdit and
        // EditKBroadcastActivity. One key change must cover all of them.
        intent.putExtra("extra.alretix.CHAT_ID", chatId);
        return intent;
    }

    public static Intent activityForwardIntent(Context context) {
        Intent intent  =  new Intent(context, ForwardKActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent activityBalanceIntent(Context context) {
        Intent intent  =  new Intent(context, BalanceKActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent activitySettingsIntent(Context context) {
        Intent intent  =  new Intent(context, SettingsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Sets no flags and passes the configuration and payment objects under the SDK's own extra
     * names, so changing these key strings would break the PayPal PaymentActivity hand-off.
     */
    public static Intent activityPaymentPaypalIntent(Context context, PayPalPayment payPal, PayPalConfiguration config) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config);
        intent.putExtra("com.paypal.android.sdk.payment", payPal);
        return intent;
    }

    public static Intent activityContactsIntent(Context context) {
        Intent intent  =  new Intent(context, ContactActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityInvitationsIntent(Context context, boolean isFromNotification) {
        Intent intent  =  new Intent(context, InvitationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification flag goes under the same "extra.alretix.CHAT_IS_FROM_NOTIF" key that
        // ChatConversation.setInputIsFromNotification writes.
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra.alretix.CHAT_IS_FROM_NOTIF", isFromNotification);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent activityAwardsIntent(Context context) {
        Intent intent  =  new Intent(context, AwardsActivity.class);

        // SINGLE_TOP without CLEAR_TOP only reuses the activity when it is already on top; an
        // instance lower in the stack is left there and a new one is created above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityScheduledMeetings(Context context) {
        Intent intent  =  new Intent(context, ScheduledMeetingsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Intent activityArchivedChatIntent(Context context) {
        Intent intent  =  new Intent(context, ArchivedChatActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static Sms activitySmsIntent(Context context) {
        return  new Sms(context);
    }

    public static ChatConversation activityChatConversationIntent(Context context) {
        return new ChatConversation(context);
    }

    public static ChatEdit activityChatEditIntent(Context context) {
        return new ChatEdit(context);
    }

    public static BroadcastConversation activityBroadcastConversation(Context context) {
        return new BroadcastConversation(context);
    }

    /**
     * Unlike the builder-based screens, this takes the chat id as a parameter and sets no launch
     * flags.
     */
    public static Intent activityEditBroadcastIntent(final Context context, final String chatId) {
        Intent intent  =  new Intent(context, EditKBroadcastActivity.class);

        Bundle extras = new Bundle();
        extras.putString("extra.alretix.CHAT_ID", chatId);
        intent.putExtras(extras);

        return intent;
    }

    public static ViewerImageGif activityViewerImageGif(Context context) {
        return new ViewerImageGif(context);
    }

    public static Intent activityPreviewVideoIntent(Context context, String videoId, String videoUrl, String description, String fileName, boolean isConfirmMode) {
        Intent intent = new Intent(context, PreviewVideoActivity.class);
        Bundle bundle = new Bundle();
        // The video reuses the image viewer keys, which ViewerImageGif also fills: the video id
        // goes in the Id slot, the URL in the Url slot, the description in Title and the file name
        // in Subtitle. Renaming one of these keys affects both viewers.
        bundle.putString("com.alretix.gui_extraImageViewerId", videoId);
        bundle.putString("com.alretix.gui_extraImageViewerUrl", videoUrl);
        bundle.putString("com.alretix.gui_extraImageViewerTitle", description);
        bundle.putString("com.alretix.gui_extraImageViewerSubtitle", fileName);
        bundle.putBoolean("com.alretix.gui_extraImageViewerIsConfirmMode", isConfirmMode);
        intent.putExtras(bundle);
        return intent;
    }

    public static VideoCall activityVideoCallIntent(final Context context) {
        return new VideoCall(context);
    }

    /**
     * isIncoming only picks the target activity in the builder's constructor; it is not stored as
     * an extra, so callers that need "SipManager.isIncoming" must also call isIncoming(...) on the
     * builder.
     */
    public static AudioCallCurrent activityAudioCallIntent(Context context, final boolean isIncoming) {
        return new AudioCallCurrent(context, isIncoming);
    }

    public static Intent intentOpenBrowser(final Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // createChooser wraps the view intent so the picker titled by R.string.title_choose_app is
        // shown even when a default browser exists; the flags stay on the inner intent.
        return Intent.createChooser(intent, context.getString(R.string.title_choose_app));
    }

    public static Intent intentGifGallery(final Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT restricted to the image/gif type asks any content-providing app for a
        // single GIF, again behind the chooser.
        intent.setType("image/gif");
        return Intent.createChooser(intent, context.getString(R.string.title_choose_app));
    }

    public static Intent intentPictureGallery(final Context context) {
        // ACTION_PICK on the external MediaStore images URI lists images from shared storage for
        // the user to pick one.
        return Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), context.getString(R.string.title_choose_app));
    }

    /*Others Intent*/
    public static void goToVideoCallActivity(Context context, String callId, boolean isIncoming, String numberToCall, String displayName) {
        // This method starts the activity itself; NEW_TASK is what allows that when the context is
        // not an Activity. The incoming and number keys are shared with VideoCall.setInputData,
        // which writes neither CALL_ID nor the user name.
        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("CALL_ID", callId);
        intent.putExtra("extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING", isIncoming);
        intent.putExtra("extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL", numberToCall);
        intent.putExtra("extra.alretix.com.VIDEO_CHAT_USER_NAME", displayName);

        context.startActivity(intent);
    }

    /**
     * Builds the AudioCallAndreeActivity intent; extras collect in the Bundle and are copied into
     * the intent in build(). Its constructor is package-private and no factory above creates it,
     * so instances come from inside this package.
     */
    public static class AudioCallNew {
        private Intent intent;
        private Bundle extras;

        AudioCallNew(Context context) {
            extras = new Bundle();
            intent = new Intent(context, AudioCallAndreeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        /**
         * Writes the same three keys as AudioCallCurrent's isIncoming, number and userName, but
         * stores userInput unchanged, without the phone-character cleanup that number() applies.
         */
        public AudioCallNew setInputData(final String userInput, final String userDisplayName, final boolean isIncoming) {
            //Datos de entrada
            extras.putBoolean("SipManager.isIncoming", isIncoming);
            extras.putString("address.userName", userInput);
            extras.putString("address.displayName", userDisplayName);
            return this;
        }

        public Intent build() {
            intent.putExtras(extras);
            return intent;
        }
    }

    public static class AudioCallCurrent {
        private Intent intent;
        private Bundle extras;

        /**
         * An incoming call uses NEW_TASK with CLEAR_TASK, which clears the existing task so
         * IncomingCallActivity becomes its root; an outgoing call instead reuses a CallActivity
         * already on top.
         */
        AudioCallCurrent(Context context, boolean isIncoming) {
            extras = new Bundle();
            if (isIncoming) {
                intent = new Intent(context, IncomingCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent = new Intent(context, CallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        public AudioCallCurrent number(final String phoneNumber) {
            // The number passes through Strings.clearPhoneWrongCharacters before being stored, so
            // the receiver reads the processed form, not the raw argument.
            extras.putString("address.userName", Strings.clearPhoneWrongCharacters(phoneNumber));
            return this;
        }

        public AudioCallCurrent isIncoming(final boolean isIncoming) {
            extras.putBoolean("SipManager.isIncoming", isIncoming);
            return this;
        }

        public AudioCallCurrent userName(final String userName) {
            extras.putString("address.displayName", userName);
            return this;
        }

        /**
         * Each setter in this builder overwrites any earlier value under its key, so if
         * uiIsMicEnabled is called with true and then false, the extra ends up false.
         */
        public AudioCallCurrent uiIsMicEnabled(final boolean isMicEnabled) {
            extras.putBoolean("com.alretix.gui_sipisMicEnabled", isMicEnabled);
            return this;
        }

        public AudioCallCurrent uiIsSpeakerEnabled(final boolean isSpeakerEnabled) {
            extras.putBoolean("com.alretix.gui_sipisSpeakerEnabled", isSpeakerEnabled);
            return this;
        }

        public AudioCallCurrent uiIsStartCallRequired(final boolean isStartCallRequired) {
            extras.putBoolean("com.alretix.gui_sipisStartCallRequired", isStartCallRequired);
            return this;
        }

        public Intent build() {
            // build() copies the bundle into the same Intent each time, so calling it twice
            // returns one Intent instance with later setter changes merged in.
            intent.putExtras(extras);
            return intent;
        }
    }

    /**
     * Writes extras straight onto the intent instead of a Bundle, so build() just returns it and
     * setters called after build() still change that same Intent.
     */
    public static class VideoCall {
        private Intent intent;

        VideoCall(final Context context) {
            intent = new Intent(context, VideoCallAndreeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        public VideoCall setInputData(final String numberToCall, final boolean isIncoming) {
            //Data Input
            intent.putExtra("extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING", isIncoming);
            intent.putExtra("extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL", numberToCall);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    public static class ViewerImageGif {
        private Intent intent;
        private Bundle bundle;

        /**
         * Sets no launch flags, so PreviewImageActivity opens with the caller's default behavior.
         */
        ViewerImageGif(Context context) {
            this.intent = new Intent(context, PreviewImageActivity.class);
            this.bundle = new Bundle();
        }

        public ViewerImageGif setMessageId(String messageId) {
            this.bundle.putString("com.alretix.gui_extraImageViewerId", messageId);
            return this;
        }

        public ViewerImageGif setIsGif(boolean isGif) {
            this.bundle.putBoolean("com.alretix.gui_extraImageViewerIsGif", isGif);
            return this;
        }

        public ViewerImageGif setFileId(String fileId) {
            // The file id is stored under the Url key, so PreviewImageActivity reads it from the
            // same slot in which activityPreviewVideoIntent puts a real URL.
            this.bundle.putString("com.alretix.gui_extraImageViewerUrl", fileId);
            return this;
        }

        public ViewerImageGif setTitle(String title) {
            this.bundle.putString("com.alretix.gui_extraImageViewerTitle", title);
            return this;
        }

        public ViewerImageGif setSubtitle(String subTitle) {
            this.bundle.putString("com.alretix.gui_extraImageViewerSubtitle", subTitle);
            return this;
        }

        public ViewerImageGif setUseOldUrlContent(boolean useOldUrlContent) {
            this.bundle.putBoolean("com.alretix.gui_extraImageViewerIsOldContent", useOldUrlContent);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }
    }

    public static class ChatConversation {
        private Intent intent;
        private Bundle bundle;

        ChatConversation(Context context) {
            this.intent = new Intent(context, ChatConversationActivity.class);
            // NEW_TASK joins CLEAR_TOP and SINGLE_TOP, so the conversation can be opened from a
            // non-Activity context and an instance already on top is reused.
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.bundle = new Bundle();
        }

        public ChatConversation setInputChatId(final String chatId) {
            this.bundle.putString("extra.alretix.CHAT_ID", chatId);
            return this;
        }

        public ChatConversation setInputIsFromNotification(final boolean isFromNotification) {
            this.bundle.putBoolean("extra.alretix.CHAT_IS_FROM_NOTIF", isFromNotification);
            // setFlags replaces the constructor's flags and drops SINGLE_TOP, whatever the boolean
            // is; with CLEAR_TOP alone an existing instance is typically finished and recreated,
            // not reused. Calling this setter even with false changes the launch behavior.
            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }

    }

    public static class ChatEdit {
        private Intent intent;
        private Bundle bundle;

        ChatEdit(Context context) {
            // Although the builder is named ChatEdit, it targets EditGroupActivity and carries
            // only the chat id.
            this.intent = new Intent(context, EditGroupActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.bundle = new Bundle();
        }

        public ChatEdit setInputChatId(final String chatId) {
            this.bundle.putString("extra.alretix.CHAT_ID", chatId);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }

    }

    public static class BroadcastConversation {
        private Intent intent;
        private Bundle bundle;

        BroadcastConversation(Context context) {
            this.intent = new Intent(context, BroadcastNewActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.bundle = new Bundle();
        }

        public BroadcastConversation setBroadcastId(final String broadcastId) {
            this.bundle.putString("extra.alretix.BROADCAST_ID", broadcastId);
            return this;
        }

        public BroadcastConversation setIsFromInvitation() {
            // This setter can only write true; once called, the flag stays set for this builder,
            // since no method removes it.
            this.bundle.putBoolean("extra.alretix.BROADCAST_IS_INVITATION", true);
            return this;
        }

        public BroadcastConversation setIsFromMake(boolean isFromMake) {
            this.bundle.putBoolean("extra.alretix.BROADCAST_CREATED_FROM_MAKE", isFromMake);
            return this;
        }


        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }

    }

    public static class Sms {
        private Intent intent;

        Sms(Context context) {
            // Sets no flags, and the phone extra goes directly onto the intent, so build() simply
            // returns it.
            this.intent = new Intent(context, SMSActivity.class);
        }

        public Sms setInputData(final String phone) {
            this.intent.putExtra("smsActivity_extraPhone", phone);
            return this;
        }

        public Intent build() {
            return this.intent;
        }
    }

    public static class MakeConversation {
        private Intent intent;
        private Bundle bundle;

        MakeConversation(Context context) {
            this.intent = new Intent(context, MakeActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.bundle = new Bundle();
        }

        public MakeConversation setType(final int type) {
            // If setType is never called, the "MCA_makeType" key is absent and MakeActivity gets
            // whatever default its getInt lookup uses.
            this.bundle.putInt("MCA_makeType", type);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }
    }

    public static class Report {
        private Intent intent;
        private Bundle bundle;

        Report(Context context) {
            this.intent = new Intent(context, ErrorReportActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.bundle = new Bundle();
        }

        public Report setContent(String content) {
            // The report text goes under the bare "content" key, which ErrorReportActivity must
            // read under that exact name.
            this.bundle.putString("content", content);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }
    }

    public static class Main {
        private Intent intent;
        private Bundle bundle;

        Main(Context context) {
            this.intent = new Intent(context, HomeActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.bundle = new Bundle();
        }

        public Main setScrollToHistory(final boolean scrollToHistory) {
            // Both Main flags are written only when their setters are called; otherwise
            // HomeActivity finds the keys missing and falls back to its own defaults.
            this.bundle.putBoolean("scrollToHistory", scrollToHistory);
            return this;
        }

        public Main setIsFromInitialSetup(final boolean isFromConfiguration) {
            this.bundle.putBoolean("isFromInitialSetup", isFromConfiguration);
            return this;
        }

        public Intent build() {
            this.intent.putExtras(bundle);
            return this.intent;
        }

    }

    public static class ValidatePin {
        private Intent intent;

        ValidatePin(Context context) {
            this.intent = new Intent(context, ValidatePinAndreeActivity.class);
            this.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        public ValidatePin setInputData(final EntradaRegistarUsuario datosRegistro, final String registroCodInvitacion) {
            // putExtra has no plain Object overload, so this line compiles only because
            // EntradaRegistarUsuario fits the Serializable or Parcelable form; the invitation code
            // travels beside it as a string.
            this.intent.putExtra("DATOS_REGISTRO", datosRegistro);
            this.intent.putExtra("registroCodInvitacion", registroCodInvitacion);
            return this;
        }

        public Intent build() {
            return this.intent;
        }
    }

}
