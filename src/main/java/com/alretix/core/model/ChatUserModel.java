/*
 * Holds one chat user that Realm persists and Gson fills from JSON, with @SerializedName mapping
 * server keys such as "_id", "photo" and "isonline" onto fields. The @Ignore fields are not stored
 * by Realm and carry only in-memory state, such as selection in a list. createCopy builds a new,
 * unmanaged instance from the persisted fields, and the realmGet$/realmSet$ methods give direct
 * access to the public persisted fields that have no getter or setter.
 */
package com.alretix.core.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class ChatUserModel extends RealmObject {

    /**
     * These constants hold field names as strings, for use in Realm queries that select by field
     * name.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_EXTENSION = "extension";

    @PrimaryKey
    @SerializedName("_id")
    private String id;
    @SerializedName("extension")
    private long extension;
    @SerializedName("name")
    private String name;
    @SerializedName("photo")
    private String photoUrl;
    @SerializedName("phone")
    private String phoneNumber;
    @SerializedName("prefix")
    public String prefix;
    public String thumbnailPhoto;
    public String mediumPhoto;

    /**
     * Because the initializer runs in the no-arg constructor, JSON without an "isonline" key
     * leaves the user online.
     */
    @Ignore
    @SerializedName("isonline")
    public boolean isOnline = true;
    @Ignore
    public boolean isChecked = false;
    @Ignore
    public boolean isParticipant = false;

    public ChatUserModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getExtension() {
        return extension;
    }

    public void setExtension(long extension) {
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photourl) {
        this.photoUrl = photourl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Copies only the persisted fields. The ignored flags are not copied, so the copy starts with
     * isOnline true and isChecked and isParticipant false, whatever the source held.
     */
    public ChatUserModel createCopy() {
        ChatUserModel copy = new ChatUserModel();
        copy.setId(getId());
        copy.setName(getName());
        copy.setExtension(getExtension());
        copy.setPhotoUrl(getPhotoUrl());
        copy.mediumPhoto = mediumPhoto;
        copy.thumbnailPhoto = thumbnailPhoto;
        copy.setPhoneNumber(getPhoneNumber());
        copy.prefix = prefix;
        return copy;
    }

    /**
     * Each pair reads or writes its public field directly, with no checks or conversion.
     */
    public String realmGet$prefix() { return prefix; }
    public void realmSet$prefix(String value) { prefix = value; }
    public String realmGet$mediumPhoto() { return mediumPhoto; }
    public void realmSet$mediumPhoto(String value) { mediumPhoto = value; }
    public String realmGet$thumbnailPhoto() { return thumbnailPhoto; }
    public void realmSet$thumbnailPhoto(String value) { thumbnailPhoto = value; }
}
