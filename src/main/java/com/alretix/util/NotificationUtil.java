/*
 * Creates the app's Android notification channels and posts its notifications: chat messages with
 * mark-as-read and inline-reply actions, missed calls, mass messages, invitations, logout notices,
 * meeting alarms and an error report gated by a setting. On Android 8.0+ buildChannels has to run
 * before any post, because every builder here names one of the channel id constants. Each public
 * generator prepares a PendingIntent, fills a NotificationCompat.Builder and posts it through
 * NotificationManagerCompat under a fixed id or one derived from the caller's id, so posting again
 * with the same id replaces what is shown. A chat post runs from the public push entry, through
 * the private builder, to prepareDirectReplyAndLaunch, which attaches the actions and posts.
 */
package com.alretix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.alretix.core.Logic;
import com.alretix.core.image.ImageLoaderManager;
import com.alretix.core.model.ChannelMassiveMessageModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.DBPair;
import com.alretix.core.model.PushModel;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.salidas.OutputUnreadedMessages;
import com.alretix.core.setting.MassiveNotificationPreference;
import com.alretix.core.setting.SettingsPreference;
import com.alretix.gui.R;
import com.alretix.gui.activity.ServiceNotificationsActivity;
import com.alretix.gui.activity.SplashActivity;
import com.alretix.gui.utility.Navigator;
import com.alretix.receiver.DirectReplyReceiver;
import com.alretix.receiver.MarkAsReadReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and keeps no state of its own; the lasting state is in the system
 * notification manager and in the preference counter that generateMassive touches.
 */
public class NotificationUtil {

    /**
     * Channel ids passed to NotificationCompat.Builder; on Android 8.0+ a notification on a
     * channel that buildChannels never created is not shown.
     */
    public final static String CHANNEL_ID_GENERAL = "com.alretix.gui_channelGeneral";
    public final static String CHANNEL_ID_CHAT = "com.alretix.gui_channelChat";
    public final static String CHANNEL_ID_CALL = "com.alretix.gui_channelCall";
    public final static String CHANNEL_ID_INVITATION = "com.alretix.gui_channelInvitation";
    public final static String CHANNEL_ID_BROADCAST = "com.alretix.gui_channelBroadcast";
    public final static String CHANNEL_ID_SYNC = "com.alretix.gui_channelSync";
    public final static String CHANNEL_ID_INCOMING_CALL = "com.alretix.gui_channelIncomingCall";
    public final static String CHANNEL_ALARM = "com.alretix.gui_channelAlarm";

    /**
     * Chat notifications post under 500 + the caller's notifId, e.g. notifId 3 posts as 503, which
     * keeps them above the fixed ids 236 to 239, 401 and 402 for any notifId of zero or more; the
     * same sum is the request code of the chat's content PendingIntent.
     */
    public static final int ROOT_ID_NOTIFICATION_CHAT = 500;
    /**
     * Fixed ids: posting again with one of these replaces the notification already shown under it
     * rather than adding a second one.
     */
    public static final int ID_NOTIFICATION_MISSED_CALL = 401;
    public static final int ID_NOTIFICATION_INCOMING_VIDEO_CALL = 402;
    public static final int ID_NOTIFICATION_BROADCAST = 236;
    public static final int ID_NOTIFICATION_INVITATION = 237;
    public static final int ID_NOTIFICATION_MASIVE = 238;
    public static final int ID_NOTIFICATION_LOGOUT = 239;

    /**
     * Registers all eight channels, and does nothing below Android 8.0, where channels do not
     * exist. Creating a channel whose id already exists does not change its importance, sound or
     * vibration on the device, so edits to these settings only reach fresh installs or channels
     * that were deleted first.
     */
    public static void buildChannels(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // When the service is unavailable, no channel is created and the method returns
            // without error.
            if (notificationManager != null) {
                // The chat channel is built inline rather than through _buildChannel because it
                // turns lights on, which the helper turns off.
                NotificationChannel chatChannel = new NotificationChannel(CHANNEL_ID_CHAT, "Chat", NotificationManager.IMPORTANCE_HIGH);
                chatChannel.enableLights(true);
                chatChannel.enableVibration(false);
                chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(chatChannel);

                // Resource URI of the bundled ringtone, built from the package name and the raw
                // resource id; only the incoming-call channel uses it.
                Uri soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.sound_incoming_ringtone);
                // Alarm usage plays the channel's sound on the alarm audio stream instead of the
                // notification stream.
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // The variable is reused for the incoming-call channel, the only channel here with
                // vibration and a custom sound; channels without setSound keep the system default
                // notification sound.
                chatChannel = new NotificationChannel(CHANNEL_ID_INCOMING_CALL, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
                chatChannel.enableLights(true);
                chatChannel.enableVibration(true);
                chatChannel.setSound(soundUri, audioAttributes);
                chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(chatChannel);

                // The remaining five channels take _buildChannel's defaults and differ only in id,
                // name and importance: Call and Alarm are high, Broadcast, Invitation and General
                // default, Sync low.
                chatChannel = _buildChannel(CHANNEL_ID_CALL, "Call", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(chatChannel);

                chatChannel = _buildChannel(CHANNEL_ID_BROADCAST, "Broadcast", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(chatChannel);

                chatChannel = _buildChannel(CHANNEL_ID_INVITATION, "Invitation", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(chatChannel);

                chatChannel = _buildChannel(CHANNEL_ID_GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(chatChannel);

                chatChannel = _buildChannel(CHANNEL_ID_SYNC, "Sync", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(chatChannel);

                chatChannel = _buildChannel(CHANNEL_ALARM, "Alarm", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(chatChannel);
            }
        }
    }

    /**
     * Shared channel setup: lights and vibration off, and private lockscreen visibility, which
     * hides the content on a secure lockscreen.
     */
    private static NotificationChannel _buildChannel(final String id, final String name, final int importance) {
        final NotificationChannel chatChannel = new NotificationChannel(id, name, importance);
        chatChannel.enableLights(false);
        chatChannel.enableVibration(false);
        chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return chatChannel;
    }

    /**
     * Builds and posts one chat notification. It first reads the stored unread messages for the
     * chat and extension. If any exist, they all become a MessagingStyle history; otherwise only
     * lastMessage is shown, so lastMessage must be non-null whenever the query can come back
     * empty. Both branches finish in prepareDirectReplyAndLaunch with the same builder.
     */
    private static void generateNotificationChatMessage(final Context context,
                                                        final String chatId, final String chatName, final int chatType,
                                                        final String ownerName,
                                                        final int notifId, final String extension,
                                                        final OutputUnreadedMessages lastMessage) {
        // A tap opens the conversation for chatId, marked as coming from a notification.
        final Intent intentNotification = Navigator.activityChatConversationIntent(context)
                .setInputChatId(chatId)
                .setInputIsFromNotification(true)
                .build();
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so a tap
        // always carries the latest extras; the code 500 + notifId keeps chats with different
        // notifId apart.
        final PendingIntent pendingIntentNotification = PendingIntent.getActivity(
                context,
                ROOT_ID_NOTIFICATION_CHAT + notifId,
                intentNotification,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Queried on every post, so each repost rebuilds the whole history from the database.
        final List<OutputUnreadedMessages> unreadedMessages = Logic.getDatabase().getNotificationUnreadedMessages(chatId, extension);
        final List<NotificationCompat.MessagingStyle.Message> messages = new ArrayList<>();
        // The labels are read once here and then swapped in for media messages inside the loop.
        final String messageImage = context.getString(R.string.label_image);
        final String messageVoice = context.getString(R.string.label_voice_message);
        final String messageVideo = context.getString(R.string.label_video);
        final String messageFile = context.getString(R.string.label_file);

        // Screen on gives PRIORITY_HIGH and screen off gives PRIORITY_MAX; on Android 8.0+ the
        // chat channel's importance takes over from this value.
        int priority = AppUtil.checkScreenOn(context) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MAX;

        Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // chat type 2 is a group conversation: show the chat name instead of the sender
        final String chatNameFinal = chatType == 2 ? chatName : ownerName;

        // Content text is only the app name; the visible body comes from the MessagingStyle set
        // below, and the title is the chat name for groups or the sender name otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_CHAT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntentNotification)
                .setContentTitle(chatNameFinal)
                .setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_nuevo))
                .setContentText(context.getString(R.string.app_name))
                .setWhen(TimeUtil.now())
                .setLights(ContextCompat.getColor(context, R.color.colorPrimary), 500, 2000)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(priority)
                .setSound(soundNotification);

        if (!unreadedMessages.isEmpty()) {
            // Walks the query result backwards, so the messages list holds the rows in the reverse
            // of the database order; e.g. rows A, B, C are added as C, B, A.
            for (int i = unreadedMessages.size()-1; i >= 0; i--) {
                final OutputUnreadedMessages message = unreadedMessages.get(i);
                String text = message.ownerContent;
                // Content types 1 and 5 show the image label, 7 the file label, 4 the video label
                // and 6 the voice label; any other type keeps ownerContent as the text.
                switch (message.ownerContentType) {
                    case 1:
                    case 5:
                        text = messageImage;
                        break;
                    case 7:
                        text = messageFile;
                        break;
                    case 4:
                        text = messageVideo;
                        break;
                    case 6:
                        text = messageVoice;
                        break;
                }

                final Person.Builder personBuilder = new Person.Builder();
                personBuilder.setName(message.ownerName);
                // loadImageSync is called once per message with the sender's photo source, so a
                // long unread list means that many loads before the post; a null bitmap leaves the
                // person without an icon.
                final Bitmap bitmap = new ImageLoaderManager(context)
                        .setSource(message.ownerPhoto)
                        .loadImageSync();

                if (bitmap != null)
                    personBuilder.setIcon(IconCompat.createWithBitmap(bitmap));

                messages.add(new NotificationCompat.MessagingStyle.Message(text,
                        message.ownerDate,
                        personBuilder.build()));
            }
            // The user person of the style is named after the chat or sender, and group mode is on
            // only for chat type 2.
            final NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(new Person.Builder()
                    .setName(chatNameFinal).build())
                    .setGroupConversation(chatType == 2)
                    .setConversationTitle(new Strings.CharSequenceStyle().addBold(chatNameFinal).build());

            // Adds the messages in list order, which is already reversed from the query.
            for (int i = 0; i < messages.size(); i++) {
                messageStyle.addMessage(messages.get(i));
            }
            builder.setStyle(messageStyle);

            // Passes the raw chatName, not chatNameFinal, so the reply label names the chat even
            // in one-to-one chats.
            prepareDirectReplyAndLaunch(context, builder, notifId, chatId, chatName);
        }
        else {
            // Fallback when the database has no unread rows: one message built from lastMessage
            // with the same content-type mapping as the loop, and no sender photo.
            String text = lastMessage.ownerContent;
            switch (lastMessage.ownerContentType) {
                case 7:
                    text = messageFile;
                    break;
                case 1:
                case 5:
                    text = messageImage;
                    break;
                case 4:
                    text = messageVideo;
                    break;
                case 6:
                    text = messageVoice;
                    break;
            }
            // Title and group flag match the branch above; the sender person only gets a name.
            builder.setStyle(new NotificationCompat.MessagingStyle(new Person.Builder()
                    .setName(chatNameFinal).build())
                    .setConversationTitle(new Strings.CharSequenceStyle().addBold(chatNameFinal).build())
                    .setGroupConversation(chatType == 2)
                    .addMessage(text,
                            lastMessage.ownerDate,
                            new Person.Builder().setName(lastMessage.ownerName).build()));

            prepareDirectReplyAndLaunch(context, builder, notifId, chatId, chatName);

        }
    }

    /**
     * Adds the mark-as-read action on every version and the inline reply action on Android 7.0+,
     * then posts under 500 + notifId. Both broadcasts carry notifId and chatId as extras to their
     * receivers.
     */
    private static void prepareDirectReplyAndLaunch(final Context context,
                                                    final NotificationCompat.Builder builder,
                                                    final int notifId,
                                                    final String chatId,
                                                    final String chatName) {
        final String titleActionMarkAsRead = context.getString(R.string.action_mark_as_read);
        // Uses the same request code as the reply intent, but its different receiver class makes
        // it a separate PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras when a notifId
        // repeats.
        PendingIntent pendingIntentMarkAsRead =
                PendingIntent.getBroadcast(context, notifId,
                        createMarkAsReadIntent(context, notifId, chatId), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action markAsReadAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_check_white_andree,
                        titleActionMarkAsRead, pendingIntentMarkAsRead)
                        .build();

        builder.addAction(markAsReadAction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Hint shown in the reply field: the reply-to label, a space, then the chat name.
            String replyLabel = context.getString(R.string.indicator_reply_to) + " " + chatName;
            // The typed reply is stored under key_text_reply in the RemoteInput results, and
            // reading it back needs that same key.
            RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                    .setLabel(replyLabel)
                    .build();
            String actionReplyTitle = context.getString(R.string.action_reply_chat);
            PendingIntent replyPendingIntent =
                    PendingIntent.getBroadcast(context,
                            notifId,
                            createReplyMessageIntent(context, notifId, chatId),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // setAllowGeneratedReplies lets the system offer suggested replies for this action.
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat,
                            actionReplyTitle, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true)
                            .build();
            builder.addAction(action);
        }
        // Posting under an id already in use replaces that chat's notification, which is how new
        // messages update it.
        NotificationManagerCompat.from(context).notify(ROOT_ID_NOTIFICATION_CHAT + notifId, builder.build());
    }

    /**
     * Extras use the keys inputNotificationId and inputChatId; they carry the raw notifId, not the
     * posted 500 + notifId.
     */
    private static Intent createMarkAsReadIntent(final Context context, final int notificationId, final String chatId) {
        final Intent intent = new Intent(context, MarkAsReadReceiver.class);
        final Bundle args = new Bundle();
        args.putInt("inputNotificationId", notificationId);
        args.putString("inputChatId", chatId);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Same extras as the mark-as-read intent, aimed at the reply receiver.
     */
    private static Intent createReplyMessageIntent(final Context context, final int notificationId, final String chatId) {
        final Intent intent = new Intent(context, DirectReplyReceiver.class);
        final Bundle args = new Bundle();
        args.putInt("inputNotificationId", notificationId);
        args.putString("inputChatId", chatId);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Push entry point that does nothing unless isVisible is true. Otherwise it finds the sender's
     * display name and packs the pushed message into an OutputUnreadedMessages, which the private
     * builder uses as a fallback when the database has no unread rows.
     */
    public static void generateNotificationChatMessage(final Context context, final PushModel pushModel,
                                                       final int notificationId, final UserModel userModel,
                                                       final boolean isVisible) {
        final Context endContext = context.getApplicationContext();
        if (isVisible) {
            // The default sender name is the app name, kept when no new user matches senderId.
            String ownerName = endContext.getString(R.string.app_name);
            // The first user whose id equals senderId wins, and the loop stops there.
            for (int i = 0; i < pushModel.newUsers.size(); i++) {
                final ChatUserModel chatUserModel = pushModel.newUsers.get(i);
                if (chatUserModel.getId().equals(pushModel.senderId)) {
                    ownerName = chatUserModel.getName();
                    break;
                }
            }
            // Only content type, content, date and sender name are copied; ownerPhoto stays unset,
            // and the fallback branch does not read it.
            OutputUnreadedMessages unreadedMessages = new OutputUnreadedMessages();
            unreadedMessages.ownerContentType = pushModel.newMessage.realmGet$contentType();
            unreadedMessages.ownerContent = pushModel.newMessage.realmGet$content();
            unreadedMessages.ownerDate = pushModel.newMessage.realmGet$date();
            unreadedMessages.ownerName = pushModel.newMessage.realmGet$nameOwner();
            generateNotificationChatMessage(
                    context,
                    pushModel.newChat.realmGet$chatId(),
                    pushModel.newChat.realmGet$name(),
                    pushModel.newChat.realmGet$type(),
                    ownerName,
                    notificationId,
                    userModel.extension,
                    unreadedMessages);
        }
    }

    /**
     * Shows a missed-call text from the given string resource; a tap opens the main screen
     * scrolled to the history. The fixed id makes a new missed call replace the previous one
     * instead of stacking.
     */
    public static void createMissedCallNotification(final Context context, final int stringId) {
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, ID_NOTIFICATION_MISSED_CALL,
                Navigator.activityMainIntent(context).setScrollToHistory(true).build(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_CALL);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado);
        builder.setContentText(context.getString(stringId));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(ID_NOTIFICATION_MISSED_CALL, builder.build());
    }

    /**
     * Raises the stored mass-message counter first, then shows the message in another language
     * when a matching entry exists.
     */
    public static void generateMassive(final Context context,
                                       final ChannelMassiveMessageModel channelMassiveMessageModel) {
        final Context endContext = context.getApplicationContext();
        new MassiveNotificationPreference(endContext).plusMassiveCounter();

        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP clears
        // any activities above an existing instance of the target.
        final Intent intentNotification = new Intent(endContext, ServiceNotificationsActivity.class);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.putExtra("com.alretix.gui_extraServiceNotifIsFromNotif", true);
        // The request code is ID_NOTIFICATION_BROADCAST while the notification posts as
        // ID_NOTIFICATION_MASIVE; request codes and notification ids are separate number spaces.
        final PendingIntent pendingIntentNotification =
                PendingIntent.getActivity(endContext, ID_NOTIFICATION_BROADCAST, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT);

        final Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String title = endContext.getString(R.string.app_name);
        // Starts from the main message. The first otherLanguages entry, in list order, whose key
        // passes AppUtil.isLanguageCorrect replaces it and ends the search.
        String message = channelMassiveMessageModel.realmGet$message();
        if (!channelMassiveMessageModel.realmGet$otherLanguages().isEmpty()) {
            for (int i = 0; i < channelMassiveMessageModel.realmGet$otherLanguages().size(); i++) {
                DBPair pair = channelMassiveMessageModel.realmGet$otherLanguages().get(i);
                // A null entry is swapped for an empty DBPair, so realmGet$first is called on an
                // object and not on null.
                if (pair == null)
                    pair = new DBPair();
                if (AppUtil.isLanguageCorrect(pair.realmGet$first())) {
                    message = pair.realmGet$second();
                    break;
                }
            }
        }
        // An empty final text falls back to the app name.
        if (message.isEmpty())
            message = endContext.getString(R.string.app_name);

        // Posts on the invitation channel, so that channel's user settings also apply to these
        // messages.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(endContext, CHANNEL_ID_INVITATION);
        // setWhen is called twice, and the later TimeUtil.now() value is the one kept;
        // BigTextStyle shows the full text when expanded.
        builder.setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(pendingIntentNotification)
                .setContentTitle(title)
                .setLargeIcon(BitmapFactory.decodeResource(endContext.getResources(), R.mipmap.ic_launcher))
                .setContentText(message)
                .setSound(soundNotification)
                .setWhen(TimeUtil.now())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat.from(endContext).notify(ID_NOTIFICATION_MASIVE, builder.build());
    }

    /**
     * Shows an error notification only while the error-notification setting is on; the passed
     * message appears only in the expanded big text, and the collapsed line is fixed.
     */
    public static void generateDebugAndree(final Context context, final String message) {
        if (new SettingsPreference(context).getSettingNotifErrorMessage()) {
            final Intent intentNotification = new Intent(context, SplashActivity.class);
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Uses ID_NOTIFICATION_INVITATION as both request code and notification id, so this
            // and generateBroadcastInvitation replace each other's notification and content
            // intent.
            final PendingIntent pendingIntentNotification =
                    PendingIntent.getActivity(context, ID_NOTIFICATION_INVITATION, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT);

            final Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final String title = context.getString(R.string.app_name);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_INVITATION);
            builder.setSmallIcon(R.drawable.ic_baseline_bug_report_24)
                    .setTicker(title)
                    .setContentIntent(pendingIntentNotification)
                    .setContentTitle(title)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentText("Error in message process")
                    .setSound(soundNotification)
                    .setWhen(TimeUtil.now())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            NotificationManagerCompat.from(context).notify(ID_NOTIFICATION_INVITATION, builder.build());
        }
    }

    /**
     * Posts the invitation text with the annex appended after a space; a tap opens the invitations
     * screen.
     */
    public static void generateBroadcastInvitation(final Context context,
                                                   final String annex) {
        // FLAG_CANCEL_CURRENT replaces any earlier content intent under this code.
        final PendingIntent pendingIntentNotification =
                PendingIntent.getActivity(context,
                        ID_NOTIFICATION_INVITATION, Navigator.activityInvitationsIntent(context, true), PendingIntent.FLAG_CANCEL_CURRENT);

        final Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String title = context.getString(R.string.app_name);
        final String message = context.getString(R.string.notification_invitation_part_one) + " " + annex;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_INVITATION);
        builder.setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado)
                .setTicker(title)
                .setContentIntent(pendingIntentNotification)
                .setContentTitle(title)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentText(message)
                .setSound(soundNotification)
                .setWhen(TimeUtil.now())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(context).notify(ID_NOTIFICATION_INVITATION, builder.build());
    }

    /**
     * Posts the logout message resource filled with the annex as formatted by AppUtil.formatAnnex;
     * a tap opens the splash screen.
     */
    public static void generateNotificationLogout(final Context context, final String annex) {
        final PendingIntent pendingIntentNotification = PendingIntent.getActivity(context, ID_NOTIFICATION_LOGOUT,
                Navigator.activitySplashIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        final String message = context.getString(R.string.message_logout_other_phone,
                AppUtil.formatAnnex(annex));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_GENERAL);
        builder.setContentIntent(pendingIntentNotification);
        builder.setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado);
        builder.setContentText(message);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        // PRIORITY_MAX only counts before Android 8.0; from then on the general channel's default
        // importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationManagerCompat.from(context).notify(ID_NOTIFICATION_LOGOUT, builder.build());
    }

    /**
     * The caller's idNotification is both request code and notification id, so distinct ids keep
     * several meeting alarms on screen and reusing one replaces it. A tap opens
     * meetingProviderAddress through the browser intent.
     */
    public static void generateNotificationMeetingAlarm(final Context context,
                                                        int idNotification,
                                                        String meetingTitle,
                                                        String meetingProviderAddress) {

        final PendingIntent pendingIntentNotification =
                PendingIntent.getActivity(context, idNotification,
                        Navigator.intentOpenBrowser(context, meetingProviderAddress), PendingIntent.FLAG_CANCEL_CURRENT);

        final Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String message = context.getString(R.string.indicator_meeting_start_before);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALARM)
                .setSmallIcon(R.drawable.ic_notificacion_blanco_vectorizado)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntentNotification)
                .setContentTitle(meetingTitle)
                .setContentText(message)
                .setSound(soundNotification)
                .setWhen(TimeUtil.now())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(context).notify(idNotification, builder.build());
    }


}
