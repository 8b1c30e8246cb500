package com.alretix.core.model;

import io.realm.RealmObject;

public class DBTempMessage extends RealmObject {
    public String chatId;
    public long date;
    public int contentType;
    public String content;
    public String originalContent;
    public String ownerExtension;
    public String ownerName;
    public String ownerPhoto;
    public String replyMessageId;
    public Boolean isForward;

    /**
     * Every field starts non-null, so a new row has empty strings, zero date and type, and a boxed
     * isForward of false that unboxes without error.
     */
    public DBTempMessage() {
        chatId = "";
        date = 0L;
        contentType = 0;
        content = "";
        originalContent = "";
        ownerExtension = "";
        ownerName = "";
        ownerPhoto = "";
        replyMessageId = "";
        isForward = false;
    }
}
