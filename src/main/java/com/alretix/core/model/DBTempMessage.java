/*
 * Realm-persisted message record whose fields start as empty strings, zero and false rather than
 * null. Each field has a paired realmGet$/realmSet$ accessor that reads or writes the public field
 * directly.
 */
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
    /**
     * A boxed Boolean, unlike the primitive date and contentType, so it can hold null through
     * realmSet$isForward even though the constructor sets false.
     */
    public Boolean isForward;

    /**
     * Defaults every field, so a new instance never returns null strings; date and contentType
     * start at 0.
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

    /**
     * Each getter returns its field and each setter assigns the value unchanged, with no null or
     * range checks.
     */
    public String realmGet$chatId() { return chatId; }
    public void realmSet$chatId(String value) { chatId = value; }
    public String realmGet$content() { return content; }
    public void realmSet$content(String value) { content = value; }
    public int realmGet$contentType() { return contentType; }
    public void realmSet$contentType(int value) { contentType = value; }
    public long realmGet$date() { return date; }
    public void realmSet$date(long value) { date = value; }
    public Boolean realmGet$isForward() { return isForward; }
    public void realmSet$isForward(Boolean value) { isForward = value; }
    public String realmGet$ownerExtension() { return ownerExtension; }
    public void realmSet$ownerExtension(String value) { ownerExtension = value; }
    public String realmGet$ownerName() { return ownerName; }
    public void realmSet$ownerName(String value) { ownerName = value; }
    public String realmGet$ownerPhoto() { return ownerPhoto; }
    public void realmSet$ownerPhoto(String value) { ownerPhoto = value; }
    public String realmGet$replyMessageId() { return replyMessageId; }
    public void realmSet$replyMessageId(String value) { replyMessageId = value; }
}
