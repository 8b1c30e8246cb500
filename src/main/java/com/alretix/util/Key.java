/*
 * Holds shared string constants used as key names, with no state or behaviour of its own. Each is
 * a compile-time constant, so its value is copied into the code that uses it, and changing a value
 * means recompiling every user of it. Some constants share a value and can't be told apart once
 * written: USER_PHONE and PHONE are both "phone", USER_NAME and NAME are both "name", and
 * CHAT_NAME and NAME_CHAT are both "name_chat".
 */
package com.alretix.util;

/**
 * Applies to the whole class, so a constant that nothing refers to produces no warning.
 */
@SuppressWarnings("unused")
public class Key {

    public static final String USER = "user";
    public static final String ACTIVITY = "activity";
    public static final String BROADCAST_ID = "broadcast_id";
    public static final String FORWARD = "forward";
    public static final String CALL_TYPE = "call_type";
    /**
     * Unlike most keys here, these two values carry a "KEY." prefix; the stored or passed value,
     * not the constant name, is what has to match when data is read back.
     */
    public static final String CONTACT_PREFERENCE = "KEY.CONTACT_PREFERENCE";
    public static final String IS_ITY_CHECKED = "KEY.IS_ITY_CHECKED";
    public static final String ACTION_TYPE = "action_type";

    public static final String BROADCAST_NAME = "name_broadcast";
    public static final String REQUEST_USERS = "request_users";

    public static final String CHAT_IMAGE = "chat_image";

    public static final String MEMBERS = "members";
    public static final String CHAT_NAME = "name_chat";
    public static final String CHAT_ID = "chat_id";
    public static final String CHAT_FLAG_IMAGE = "flag_image";
    public static final String CHAT_TYPE_CHAT = "type_chat";
    public static final String TYPE = "type";

    public static final String ID_SUSCRIBER = "id_suscriber";
    public static final String ID_DEVICE = "id_device";

    public static final String TYPE_FORMAT_FILE = "type_format_file";
    public static final String DATE_SEND = "date_send";
    public static final String PUSH_SENDER_ID = "user_sender_id";

    public static final String TYPE_EVENTS = "type_events";


    public static final String EXTENSION = "extension";

    // Mensajes
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String DATE = "date";

    /**
     * The leading underscore is part of the value, so "_id" stays distinct from USER_ID "user_id"
     * and CHAT_ID "chat_id".
     */
    public static final String _ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String USER_PHONE = "phone";
    public static final String USER_PREFIX = "prefix";
    public static final String USER_NAME = "name";
    public static final String USER_EMAIL = "mail";
    public static final String IS_SYNC = "is_sync";
    public static final String IS_PUBLIC = "is_public";
    public static final String IS_TYPING = "is_typing";
    public static final String IS_CLOSED = "is_closed";
    public static final String IS_UNSUSCRIBED = "is_unsuscribed";
    public static final String CREATOR_ID = "creator_id";
    public static final String UPDATED_AT = "updated_at";
    public static final String PHOTO = "photo";
    public static final String USER_TYPING = "user_typing";
    public static final String HASHTAGS = "hashtags";
    public static final String PHONE = "phone";
    public static final String NAME = "name";
    public static final String QUERY = "query";
    public static final String NAME_CHAT = "name_chat";

    /**
     * These three values stand for photo sizes rather than field names and are meant to be
     * compared with each other, not with the keys above.
     */
    public static final String PHOTO_SIZE_THUMBNAIL = "thumb";
    public static final String PHOTO_SIZE_MEDIUM = "medium";
    public static final String PHOTO_SIZE_ORIGINAL = "original";

}
