/*
 * Realm-persisted event record keyed by id, carrying start, end and date timestamps, a
 * last-message preview and lists of members, messages, hashtags and files.
 */
package com.alretix.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class EventModel extends RealmObject {
    @PrimaryKey
    public String id;
    public String userId;
    public String name;
    public String photo;
    public long startDate;
    public long endDate;
    public long date;
    public String lastMessage;
    public int typeLastMessage;
    public RealmList<ChatUserModel> members;
    public RealmList<ChatMessageModel> messages;
    public RealmList<ChatString> hashtags;

    /**
     * Values for the type field below; only normal and meeting types are defined here.
     */
    public static final int TYPE_EVENT_NORMAL = 4;
    public static final int TYPE_EVENT_MEETING = 5;

    public int type;

    public boolean isPublic;

    public boolean isMinutePublic;

    public RealmList<ChatString> files;

}
