/*
 * Represents one chat as a Realm object keyed by chatId. It holds the chat's name, three photo
 * strings, the last message and its type, a counter, type and status codes, a date, user and
 * creator ids, notification settings, and lists of participants, requesters, messages, added and
 * deleted user pairs, and hashtags. The constructor gives every field a non-null default, so the
 * add and clear helpers work on a fresh instance. Those helpers change the stored lists in place,
 * while getRequests, getParticipants, getParticipantsIgnoreId and getMessagesAsList copy them into
 * new ArrayLists. compareTo orders chats by date, newest first.
 */
package com.alretix.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_alretix_core_model_ChatModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatModel extends RealmObject implements Serializable, Comparable<ChatModel>,
        com_alretix_core_model_ChatModelRealmProxyInterface {
    /**
     * Starting value of counter, set by the constructor.
     */
    public static final int DEFAULT_COUNTER = 0;
    /**
     * Values for type; the constructor picks TYPE_CHAT_SINGLE.
     */
    public static final int TYPE_CHAT_SINGLE = 1;
    public static final int TYPE_CHAT_GROUP = 2;
    public static final int TYPE_CHAT_BROADCAST = 3;
    /**
     * Values for status; the constructor picks STATUS_ACTIVE.
     */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_ARCHIVED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_INVITED = 3;
    public static final int STATUS_PENDING_ACCEPT = 4;
    /**
     * Each string here equals the name of a field below, so renaming a field means changing its
     * constant too. HASTAGS keeps its own spelling, but its value is "hashtags".
     */
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_ID = "chatId";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_NOTIFICATION_ID = "notificationId";
    public static final String DELETED_USERS = "deletedUsers";
    public static final String ADDED_USERS = "addedUsers";
    public static final String CREATOR_ID = "creatorId";
    public static final String IS_PUBLIC = "isPublic";
    public static final String HASTAGS = "hashtags";
    public static final String REQUESTERS = "requesters";
    public static final String ACTIVITY = "activity";
    /**
     * Realm allows only one stored object per primary key value. The constructor default is "", so
     * each stored chat needs its own chatId before it is saved.
     */
    @PrimaryKey
    public String chatId;
    public String photo;
    public String mediumPhoto;
    public String thumbnailPhoto;
    public String lastMessage;
    public String creatorId;
    public String name;
    public int counter;
    public int type;
    public int status;
    public long date;
    public String userId;
    /**
     * These lists are created empty by the constructor. They can become null only if a setter
     * stores null.
     */
    public RealmList<ChatUserModel> participants;
    public RealmList<ChatUserModel> requesters;
    public RealmList<ChatMessageModel> messages;
    public RealmList<DBPairAddDeleteUser> addedUsers;
    public RealmList<DBPairAddDeleteUser> deletedUsers;
    public RealmList<ChatString> hashtags;
    public int typeLastMessage;
    public int notificationId;
    public boolean isNotificationsEnabled;
    public boolean isPublic;
    public String activity;

    /**
     * Every field gets a default here: empty strings, zeros, empty lists, TYPE_CHAT_SINGLE,
     * STATUS_ACTIVE, and true for both isNotificationsEnabled and isPublic.
     */
    public ChatModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$chatId("");
        realmSet$photo("");
        realmSet$mediumPhoto("");
        realmSet$thumbnailPhoto("");
        realmSet$name("");
        realmSet$lastMessage("");
        realmSet$counter(DEFAULT_COUNTER);
        realmSet$type(TYPE_CHAT_SINGLE);
        realmSet$date(0);
        realmSet$typeLastMessage(0);
        realmSet$status(STATUS_ACTIVE);
        realmSet$participants(new RealmList<>());
        realmSet$messages(new RealmList<>());
        realmSet$requesters(new RealmList<>());
        realmSet$deletedUsers(new RealmList<>());
        realmSet$addedUsers(new RealmList<>());
        realmSet$userId("");
        realmSet$notificationId(0);
        realmSet$isNotificationsEnabled(true);
        realmSet$activity("");
        realmSet$isPublic(true);
        realmSet$hashtags(new RealmList<>());
        realmSet$creatorId("");
    }


    public String getChatId() {
        return realmGet$chatId();
    }

    public void setChatId(String chatId) {
        realmSet$chatId(chatId);
    }

    public String getPhoto() {
        return realmGet$photo();
    }

    public void setPhoto(String photo) {
        realmSet$photo(photo);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getLastMessage() {
        return realmGet$lastMessage();
    }

    public void setLastMessage(String lastMessage) {
        realmSet$lastMessage(lastMessage);
    }

    public int getCounter() {
        return realmGet$counter();
    }

    public void setCounter(int counter) {
        realmSet$counter(counter);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public long getDate() {
        return realmGet$date();
    }

    public void setDate(long date) {
        realmSet$date(date);
    }

    public int getTypeLastMessage() {
        return realmGet$typeLastMessage();
    }

    public void setTypeLastMessage(int typeLastMessage) {
        realmSet$typeLastMessage(typeLastMessage);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    /**
     * Returns a new ArrayList holding the same requester objects. Adding to or removing from it
     * leaves requesters unchanged, and a null requesters list gives an empty result.
     */
    public List<ChatUserModel> getRequests() {
        List<ChatUserModel> requestes = new ArrayList<>();
        if (realmGet$requesters() == null) return requestes;

        for (int i = 0; i < realmGet$requesters().size(); i++) {
            requestes.add((ChatUserModel) realmGet$requesters().get(i));
        }

        return requestes;
    }

    /**
     * Works like getRequests, but on participants: a new list of the same objects, empty when the
     * stored list is null.
     */
    public List<ChatUserModel> getParticipants() {
        List<ChatUserModel> participants = new ArrayList<>();
        if (realmGet$participants() == null) return participants;

        for (int i = 0; i < realmGet$participants().size(); i++) {
            participants.add((ChatUserModel) realmGet$participants().get(i));
        }

        return participants;
    }

    /**
     * Keeps every participant whose getId differs from id, in stored order. For ids a, b and c
     * with id "b", the result is [a, c]. A null id matches no one, so every participant is
     * returned.
     */
    public List<ChatUserModel> getParticipantsIgnoreId(String id) {
        List<ChatUserModel> participants = new ArrayList<>();
        if (realmGet$participants() == null) return participants;

        for (int i = 0; i < realmGet$participants().size(); i++) {
            if (!((ChatUserModel) realmGet$participants().get(i)).getId().equals(id))
                participants.add((ChatUserModel) realmGet$participants().get(i));
        }

        return participants;
    }

    /**
     * Replaces the stored list reference outright; the add and clear helpers then act on the new
     * list.
     */
    public void setParticipants(RealmList<ChatUserModel> participants) {
        realmSet$participants(participants);
    }

    public void addParticipants(ChatUserModel chatUserModel) {
        // Appends in place with no duplicate check, so adding the same user twice lists it twice.
        // participants must be non-null.
        realmGet$participants().add(chatUserModel);
    }

    public void addRequestUser(ChatUserModel chatUserModel) {
        // Appends to requesters in place with no duplicate check. requesters must be non-null.
        realmGet$requesters().add(chatUserModel);
    }

    public void addMessage(ChatMessageModel chatMessageModel) {
        // Appends to the stored messages list in place. Unlike getMessages, it does not create the
        // list when it is null.
        realmGet$messages().add(chatMessageModel);
    }

    public RealmList<ChatMessageModel> getMessages() {
        // Replaces a null messages list with a new empty one and stores it, so later calls return
        // that same list and callers may add to it.
        if (realmGet$messages() != null) return realmGet$messages();

        RealmList<ChatMessageModel> messages = new RealmList<>();
        realmSet$messages(messages);

        return messages;
    }

    public List<ChatMessageModel> getMessagesAsList() {
        List<ChatMessageModel> messages = new ArrayList<>();

        // Null and empty both give an empty ArrayList. Otherwise the messages are copied, in
        // stored order, into a separate list.
        if (realmGet$messages() == null || realmGet$messages().size() == 0) {
            return messages;
        }

        for (int i = 0; i < realmGet$messages().size(); i++) {
            messages.add((ChatMessageModel) realmGet$messages().get(i));
        }

        return messages;
    }

    public void setMessages(RealmList<ChatMessageModel> messages) {
        realmSet$messages(messages);
    }

    public void clearParticipants() {
        // Empties the stored list in place, so any holder of this same RealmList sees it empty.
        // Lists already returned by getParticipants are separate copies and keep their items.
        realmGet$participants().clear();
    }

    public void clearRequestUsers() {
        // Empties requesters in place. Copies already returned by getRequests keep their items.
        realmGet$requesters().clear();
    }

    // Newest chats first.
    @Override
    public int compareTo(ChatModel another) {
        // Example: with this date 100 and the other date 200, Long.compare(200, 100) is positive,
        // so this chat sorts after the other; equal dates give 0. Long.compare also avoids the
        // overflow that subtracting two longs could cause.
        return Long.compare(another.getDate(), realmGet$date());
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    @Override
    public String realmGet$activity() {
        return activity;
    }

    @Override
    public RealmList<DBPairAddDeleteUser> realmGet$addedUsers() {
        return addedUsers;
    }

    @Override
    public String realmGet$chatId() {
        return chatId;
    }

    @Override
    public int realmGet$counter() {
        return counter;
    }

    @Override
    public String realmGet$creatorId() {
        return creatorId;
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public RealmList<DBPairAddDeleteUser> realmGet$deletedUsers() {
        return deletedUsers;
    }

    @Override
    public RealmList<ChatString> realmGet$hashtags() {
        return hashtags;
    }

    @Override
    public boolean realmGet$isNotificationsEnabled() {
        return isNotificationsEnabled;
    }

    @Override
    public boolean realmGet$isPublic() {
        return isPublic;
    }

    @Override
    public String realmGet$lastMessage() {
        return lastMessage;
    }

    @Override
    public String realmGet$mediumPhoto() {
        return mediumPhoto;
    }

    @Override
    public RealmList<ChatMessageModel> realmGet$messages() {
        return messages;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$notificationId() {
        return notificationId;
    }

    @Override
    public RealmList<ChatUserModel> realmGet$participants() {
        return participants;
    }

    @Override
    public String realmGet$photo() {
        return photo;
    }

    @Override
    public RealmList<ChatUserModel> realmGet$requesters() {
        return requesters;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$thumbnailPhoto() {
        return thumbnailPhoto;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public int realmGet$typeLastMessage() {
        return typeLastMessage;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$activity(String value) {
        activity = value;
    }

    @Override
    public void realmSet$addedUsers(RealmList value) {
        addedUsers = value;
    }

    @Override
    public void realmSet$chatId(String value) {
        chatId = value;
    }

    @Override
    public void realmSet$counter(int value) {
        counter = value;
    }

    @Override
    public void realmSet$creatorId(String value) {
        creatorId = value;
    }

    @Override
    public void realmSet$date(long value) {
        date = value;
    }

    @Override
    public void realmSet$deletedUsers(RealmList value) {
        deletedUsers = value;
    }

    @Override
    public void realmSet$hashtags(RealmList value) {
        hashtags = value;
    }

    @Override
    public void realmSet$isNotificationsEnabled(boolean value) {
        isNotificationsEnabled = value;
    }

    @Override
    public void realmSet$isPublic(boolean value) {
        isPublic = value;
    }

    @Override
    public void realmSet$lastMessage(String value) {
        lastMessage = value;
    }

    @Override
    public void realmSet$mediumPhoto(String value) {
        mediumPhoto = value;
    }

    @Override
    public void realmSet$messages(RealmList value) {
        messages = value;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public void realmSet$notificationId(int value) {
        notificationId = value;
    }

    @Override
    public void realmSet$participants(RealmList value) {
        participants = value;
    }

    @Override
    public void realmSet$photo(String value) {
        photo = value;
    }

    @Override
    public void realmSet$requesters(RealmList value) {
        requesters = value;
    }

    @Override
    public void realmSet$status(int value) {
        status = value;
    }

    @Override
    public void realmSet$thumbnailPhoto(String value) {
        thumbnailPhoto = value;
    }

    @Override
    public void realmSet$type(int value) {
        type = value;
    }

    @Override
    public void realmSet$typeLastMessage(int value) {
        typeLastMessage = value;
    }

    @Override
    public void realmSet$userId(String value) {
        userId = value;
    }
}
