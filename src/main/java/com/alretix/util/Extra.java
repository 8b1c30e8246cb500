/*
 * String keys for Intent extras and action names for local broadcasts, shared by the component
 * that writes a value and the one that reads it. Keys match only as exact strings, so both sides
 * must use these constants rather than retype the values. The values do not share one prefix
 * style: some are dotted, some underscored, some package-style and some bare camel-case. The
 * groups cover chat screens, call state, broadcasts, landing registration, the image viewer, file
 * upload, the background service, sharing, push data, date redirection, thread updates, inbox and
 * chat events, and video chat.
 */
package com.alretix.util;

public class Extra {

    // *** CHAT ***
    public static final String CHAT_ID = "extra.alretix.CHAT_ID";
    /**
     * Uses an underscore after the prefix, unlike its dotted neighbours; senders and readers must
     * share this exact string.
     */
    public static final String CHAT_TYPE = "extra.alretix_CHAT_TYPE";
    public static final String CHAT_USER_NAME = "extra.alretix.CHAT_USER_NAME";
    public static final String CHAT_USER_EXTENSION = "extra.alretix.CHAT_USER_EXTENSION";
    public static final String CHAT_USER_THUMBNAIL = "extra.alretix.CHAT_USER_THUMBNAIL";
    public static final String CHAT_NOTIFICATION_ID = "extra.alretix.CHAT_NOTIFICATION_ID";
    /**
     * The value ends in FROM_NOTIF, which is shorter than the constant name.
     */
    public static final String CHAT_IS_FROM_NOTIFICATION = "extra.alretix.CHAT_IS_FROM_NOTIF";
    public static final String CHAT_LAST_MESSAGE_ID = "extra.alretix.CHAT_LAST_MESSAGE_ID";


    /**
     * Call-screen keys without the shared prefix, named after the address fields they carry.
     */
    public static final String SIP_IS_INCOMING = "SipManager.isIncoming";
    public static final String SIP_NUMBER_TO_CALL = "address.userName";
    public static final String SIP_DISPLAY_NAME = "address.displayName";
    public static final String SIP_DISPLAY_PHOTO = "address.displayPhoto";
    /**
     * Group call keys share the "com.alretix.gui_sip" prefix. Keep new ones unique within it.
     */
    public static final String SIP_GROUP_SIZE = "com.alretix.gui_sipGroupSize";
    /**
     * This value is the leading part of SIP_GROUP_SIZE's value; as exact keys the two remain
     * distinct.
     */
    public static final String SIP_GROUP_MEMBER = "com.alretix.gui_sipGroup";
    public static final String SIP_DURATION_CALL = "com.alretix.gui_sipisStartCallDurationCall";
    public static final String SIP_IS_SPEAKER_ENABLED = "com.alretix.gui_sipisSpeakerEnabled";
    public static final String SIP_IS_BT_ENABLED = "com.alretix.gui_sipisBtEnabled";
    public static final String SIP_IS_GROUP_CALL = "com.alretix.gui_sipIsGroupCall";
    public static final String SIP_IS_MIC_ENABLED = "com.alretix.gui_sipisMicEnabled";
    public static final String SIP_IS_START_CALL_REQUIRED = "com.alretix.gui_sipisStartCallRequired";

    /**
     * Keys describing a broadcast: whether it came from an invitation, whether it was just
     * created, and its id.
     */
    public static final String BROADCAST_IS_FROM_INVITATION = "extra.alretix.BROADCAST_IS_INVITATION";
    public static final String BROADCAST_CREATED_FROM_MAKE = "extra.alretix.BROADCAST_CREATED_FROM_MAKE";
    public static final String BROADCAST_ID = "extra.alretix.BROADCAST_ID";

    public static final String INVITATION_CODE = "extra.alretix.INVITATION_CODE";

    /**
     * LANDING
     */
    public static final String WELCOME_EXTENSION = "extra.alretix_welcomeExtension";
    public static final String WELCOME_PASSWORD = "extra.alretix_welcomePassword";
    public static final String WELCOME_INVITATION_CODE = "extra.alretix_welcomeInvitationCode";


    /**
     * NOMENCLATURA DE LOS CODIGOS PARA LOS NUEVOS EXTRA. *************************
     * *****GUI****** *extra.alretix
     */

    public static final String ALARM_MEETING_NAME = "com.alretix.gui_alarmMeetingName";
    public static final String ALARM_MEETING_URL = "com.alretix.gui_alarmMeetingUrl";


    /**
     * Image viewer keys for confirm mode, the GIF flag, title, subtitle, URL, whether the content
     * is old, and the item id, all under one prefix.
     */
    public static final String EXTRA_IS_CONFIRM_MODE = "com.alretix.gui_extraImageViewerIsConfirmMode";
    public static final String EXTRA_IS_GIF = "com.alretix.gui_extraImageViewerIsGif";
    public static final String EXTRA_TITLE = "com.alretix.gui_extraImageViewerTitle";
    public static final String EXTRA_SUBTITLE = "com.alretix.gui_extraImageViewerSubtitle";
    public static final String EXTRA_URL = "com.alretix.gui_extraImageViewerUrl";
    public static final String EXTRA_IS_OLD_CONTENT = "com.alretix.gui_extraImageViewerIsOldContent";
    public static final String EXTRA_ID = "com.alretix.gui_extraImageViewerId";


    /**
     * The values start with "con.alretix.gui_" as written. Upload code on both sides must use
     * exactly these constants.
     */
    public static final String UPLOAD_FILE_PATH = "con.alretix.gui_uploadFilePath";
    public static final String UPLOAD_FILE_MIME_TYPE = "con.alretix.gui_uploadFileMimeType";
    public static final String UPLOAD_FILE_NAME = "con.alretix.gui_uploadFileName";
    public static final String UPLOAD_FILE_ORIGINAL_NAME = "con.alretix.gui_uploadFileOriginalName";

    /**
     * SERVICE BACKGROUND
     */
    public static final String ACTION_LOCAL_NEW_CALL_HISTORY = "com.alretix.gui.ACTION_LOCAL_NEW_CALL_HISTORY";
    public static final String ACTION_LOCAL_NEW_MASSIVE_NOTIFICATION = "com.alretix.gui.ACTION_LOCAL_NEW_MASS_NOTIF";
    /**
     * The value leaves out the word LOCAL that appears in the constant name.
     */
    public static final String ACTION_LOCAL_CHANGE_CHAT_STYLE = "com.alretix.gui.ACTION_CHANGE_CHAT_STYLE";
    public static final String SERVICE_NOTIFICATION_IS_FROM_NOTIF = "com.alretix.gui_extraServiceNotifIsFromNotif";


    /**
     * For chat
     */
    public static final String AM_I_REMOVED = "extra.alretix_amIRemoved";
    /**
     * Prefixed with threads instead of extra, unlike the chat key beside it.
     */
    public static final String IS_PRIVATE_CHAT = "threads.alretix_isPrivateChat";

    /**
     * About Sent share
     */
    public static final String EXTRA_SHARE_CONTENT = "extra.alretix.SHARE_CONTENT";
    public static final String EXTRA_SHARE_TYPE = "extra.alretix.SHARE_TYPE";
    public static final String EXTRA_SHARE_IS_SHARING = "extra.alretix.SHARE_IS_SHARING";
    public static final String EXTRA_SHARE_MUST_FORWARD = "extra.alretix.SHARE_MUST_FORWARD";

    /**
     * Broadcast
     */
    public static final String ACTION_BROADCAST_MESSAGE_INSERTED = "actionBroadMessageInserted";

    /**
     * PUSH
     */
    public static final String EXTRA_PUSH_DATA = "extra.alretix.PUSH_MESSAGE_DATA";
    /**
     * The suffixes MID, SID and BID separate the message, sender and broadcast ids within push
     * data.
     */
    public static final String EXTRA_PUSH_DATA_MESSAGE_ID = "extra.alretix.PUSH_MESSAGE_DATA_MID";
    public static final String EXTRA_PUSH_DATA_SENDER_ID = "extra.alretix.PUSH_MESSAGE_DATA_SID";
    public static final String EXTRA_PUSH_DATA_BROADCAST_ID = "extra.alretix.PUSH_MESSAGE_DATA_BID";
    public static final String ACTION_PUSH_IS_TYPING = "com.alretix.gui.ACTION_PUSH_IS_TYPING";
    public static final String ACTION_PUSH_USER_CHAT_UPDATED = "com.alretix.gui.ACTION_PUSH_USER_CHAT_UPDATED";

    /**
     * Paired keys holding the type of a redirection date and its value.
     */
    public static final String REDIRECCIONAR_FECHA_TIPO = "extra.alretix.REDIRECCIONAR_FECHA_TIPO";
    public static final String REDIRECCIONAR_FECHA_VALOR = "extra.alretix.REDIRECCIONAR_FECHA_VALOR";

    /**
     * Thread item parameters: the item id, the old and new message ids, and the delete-logic flag.
     */
    public static final String PARAM_UI_THREADS_ITEM_ID = "paramUiThreadsItemId";
    public static final String PARAM_UI_THREADS_ITEM_OLD_MESSAGE_ID = "paramUiThreadsItemOldMessageId";
    public static final String PARAM_UI_THREADS_ITEM_NEW_MESSAGE_ID = "paramUiThreadsItemNewMessageId";
    public static final String PARAM_UI_THREADS_ITEM_DELETE_LOGIC = "paramUiThreadsItemDelLogic";

    /**
     * ********** INBOX **********
     */
    public static final String ACTION_BROADCAST_CONVERSATION_REMOVED = "actionBroadConvRemoved";
    public static final String ACTION_BROADCAST_CONVERSATION_UPDATED = "actionBroadConvUpdated";

    /**
     * ********** CHAT **********
     */
    public static final String ACTION_CHAT_MESSAGE_INSERTED = "actionChatMessageInserted";
    public static final String ACTION_CHAT_MESSAGE_DELETED = "actionChatMessageDeleted";
    public static final String ACTION_CHAT_MESSAGE_UPDATED = "actionChatMessageUpdated";

    public static final String ACTION_CHAT_CONVERSATION_REMOVED = "actionChatConvRemoved";
    public static final String ACTION_CHAT_CONVERSATION_UPDATED = "actionChatConvUpdated";

    public static final String ACTION_CHAT_READ = "actionChatRead";

    public static final String ACTION_INBOX_ITEM_REMOVED = "actionInboxItemRemoved";
    public static final String ACTION_INBOX_ITEM_UPDATED = "actionInboxItemUpdated";

    /**
     * Session logout action, another bare camel-case name like the chat events above.
     */
    public static final String ACTION_SESSION_LOGOUT = "actionSessionLogout";

    /**
     * These use the "extra.alretix.com." prefix, unlike the chat keys above.
     */
    public static final String VIDEO_CHAT_ME_NUMBER = "extra.alretix.com.VIDEO_CHAT_ME_NUMBER";
    public static final String VIDEO_CHAT_NUMBER_TO_CALL = "extra.alretix.com.VIDEO_CHAT_NUMBER_TO_CALL";
    public static final String VIDEO_CHAT_USER_NAME = "extra.alretix.com.VIDEO_CHAT_USER_NAME";
    public static final String VIDEO_CHAT_ROOM_IS_INCOMING = "extra.alretix.com.VIDEO_CHAT_ROOM_IS_INCOMING";
}
