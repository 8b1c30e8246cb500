/*
 * Models one chat message as a Realm object that can also be passed between Android components as
 * a Parcelable. It holds the owner's name, image URL and extension, the date, a content type taken
 * from the CONTENT_* codes, the content, the message, chat and reply ids, likes as ChatString
 * entries, and viewed and forward flags. Both constructors set defaults first, and the Parcel
 * constructor then reads fields in exactly the order that writeToParcel writes them. createCopy
 * builds an unmanaged duplicate, and helpers derive the like list, the forward flag and whether
 * the message is still queued.
 */
package com.alretix.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alretix.util.Strings;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_alretix_core_model_ChatMessageModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageModel extends RealmObject implements Parcelable,
        com_alretix_core_model_ChatMessageModelRealmProxyInterface {
    /**
     * Each of these three strings equals the name of a field below, so renaming a field means
     * changing its constant too.
     */
    public static final String ID = "idMessage";
    public static final String FIELD_DATE = "date";
    public static final String LIKES = "likes";
    /**
     * These codes are stored in contentType. The values do not follow declaration order: removed
     * user is 2 and added user is 3.
     */
    public static final int CONTENT_TEXT = 0;
    public static final int CONTENT_IMAGE = 1;
    public static final int CONTENT_ADDED_USER = 3;
    public static final int CONTENT_REMOVED_USER = 2;
    public static final int CONTENT_VIDEO = 4;
    public static final int CONTENT_GIF = 5;
    public static final int CONTENT_AUDIO = 6;
    public static final int CONTENT_FILE = 7;
    public static final int CONTENT_DELETED_MESSAGE = 8;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;
    public static final int STATUS_READED = 3;
    public static final int STATUS_DELETED = 4;
    /**
     * createFromParcel rebuilds a message through the Parcel constructor, and newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Creator<ChatMessageModel> CREATOR = new Creator<ChatMessageModel>() {
        @Override
        public ChatMessageModel createFromParcel(Parcel in) {
            return new ChatMessageModel(in);
        }

        @Override
        public ChatMessageModel[] newArray(int size) {
            return new ChatMessageModel[size];
        }
    };
    public String nameOwner;
    public String imageUrlOwner;
    public String extensionOwner;
    public long date;
    public int contentType;
    public String content;
    public String contentSizeOriginal;
    public String externalStoragePath;
    public String idMessage;
    public String idChat;
    public RealmList<ChatString> likes;
    public boolean isViewed;

    public String replyMessageId;

    /**
     * This is a boxed Boolean, so it can hold null; getForward and writeToParcel both treat null
     * as false.
     */
    private Boolean isForward;


    public ChatMessageModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // isViewed, likes and externalStoragePath get no default here, so on a new instance they
        // stay false, null and null.
        realmSet$nameOwner("");
        realmSet$imageUrlOwner("");
        realmSet$extensionOwner("");
        realmSet$date(0);
        realmSet$contentType(CONTENT_TEXT);
        realmSet$content("");
        realmSet$contentSizeOriginal("");
        realmSet$idMessage("");
        realmSet$idChat("");
        realmSet$replyMessageId("");
        realmSet$isForward(false);

        setContentTypeDefault();
    }

    private void setContentTypeDefault() {
        realmSet$contentType(CONTENT_TEXT);
    }


    /**
     * Rebuilds a message from a parcel written by writeToParcel. Defaults are set first and then
     * overwritten in the writer's order.
     */
    protected ChatMessageModel(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$nameOwner("");
        realmSet$imageUrlOwner("");
        realmSet$extensionOwner("");
        realmSet$date(0);
        realmSet$contentType(CONTENT_TEXT);
        realmSet$content("");
        realmSet$contentSizeOriginal("");
        realmSet$idMessage("");
        realmSet$idChat("");
        realmSet$replyMessageId("");
        realmSet$isForward(false);

        // Reads must match writeToParcel exactly: three strings, a long, an int, three strings,
        // then two bytes; any mismatch shifts every later field. contentSizeOriginal and
        // replyMessageId are not in the parcel, so they keep "" from above, and likes and
        // externalStoragePath stay null.
        realmSet$nameOwner(in.readString());
        realmSet$imageUrlOwner(in.readString());
        realmSet$extensionOwner(in.readString());
        realmSet$date(in.readLong());
        realmSet$contentType(in.readInt());
        realmSet$content(in.readString());
        realmSet$idMessage(in.readString());
        realmSet$idChat(in.readString());
        // A byte of 0 means false and any other value means true.
        realmSet$isViewed(in.readByte() != 0);
        realmSet$isForward(in.readByte() != 0);
    }

    public Boolean getForward() {
        // Maps a stored null to false, so callers always get a non-null Boolean.
        return realmGet$isForward() != null ? realmGet$isForward() : false;
    }

    public void setForward(Boolean forward) {
        realmSet$isForward(forward);
    }

    public boolean hasUserImageUrl() {
        // The check on the owner's image URL is delegated to Strings.isStringImageUrl.
        return Strings.isStringImageUrl(realmGet$imageUrlOwner());
    }


    // A message that is still queued carries its date as its id.
    public boolean isEnqueuedMessage() {
        // Example: a message with date 42 and idMessage "42" counts as queued; once the id differs
        // from the decimal date, the check fails. equals is called on idMessage, so the id must be
        // non-null.
        return realmGet$idMessage().equals(String.valueOf(realmGet$date()));
    }

    public List<String> getUserIdLikes() {
        List<String> likesIdList = new ArrayList<>();

        // Both a null list and an empty list give an empty, modifiable ArrayList rather than null.
        if (realmGet$likes() == null || realmGet$likes().size() == 0) {
            return likesIdList;
        }

        // Collects the text of each ChatString in list order, duplicates included. The result is a
        // separate ArrayList, so changing it leaves likes untouched.
        for (int i = 0; i < realmGet$likes().size(); i++) {
            likesIdList.add(((ChatString) realmGet$likes().get(i)).realmGet$text());
        }

        return likesIdList;
    }

    /**
     * Creates the copy with new, which Realm treats as unmanaged, and copies the scalar and string
     * fields one by one. likes and externalStoragePath are not copied and remain null in the copy.
     */
    public ChatMessageModel createCopy() {
        ChatMessageModel chatMessageModel = new ChatMessageModel();

        chatMessageModel.realmSet$nameOwner(realmGet$nameOwner());
        chatMessageModel.realmSet$imageUrlOwner(realmGet$imageUrlOwner());
        chatMessageModel.realmSet$extensionOwner(realmGet$extensionOwner());
        chatMessageModel.realmSet$date(realmGet$date());
        chatMessageModel.realmSet$contentType(realmGet$contentType());
        chatMessageModel.realmSet$content(realmGet$content());

        // Falls back to content when contentSizeOriginal is null or empty. Example: with "" here
        // and content "img.jpg", the copy gets "img.jpg" in both fields.
        if (realmGet$contentSizeOriginal() != null && !realmGet$contentSizeOriginal().isEmpty()) {
            chatMessageModel.realmSet$contentSizeOriginal(realmGet$contentSizeOriginal());
        } else {
            chatMessageModel.realmSet$contentSizeOriginal(realmGet$content());
        }

        chatMessageModel.realmSet$idMessage(realmGet$idMessage());
        chatMessageModel.realmSet$idChat(realmGet$idChat());
        chatMessageModel.realmSet$isViewed(realmGet$isViewed());
        chatMessageModel.realmSet$replyMessageId(realmGet$replyMessageId());
        // Passes the raw value through setForward, so a null isForward stays null in the copy
        // instead of becoming false.
        chatMessageModel.setForward(realmGet$isForward());

        return chatMessageModel;
    }

    public boolean isOfflineMessage() {
        // Same test as isEnqueuedMessage: true only while idMessage equals the date written as a
        // decimal string, and idMessage must be non-null.
        return realmGet$idMessage().equals(String.valueOf(realmGet$date()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$nameOwner());
        dest.writeString(realmGet$imageUrlOwner());
        dest.writeString(realmGet$extensionOwner());
        dest.writeLong(realmGet$date());
        dest.writeInt(realmGet$contentType());
        dest.writeString(realmGet$content());
        dest.writeString(realmGet$idMessage());
        dest.writeString(realmGet$idChat());
        dest.writeByte((byte) (realmGet$isViewed() ? 1 : 0));
        // getForward maps a null isForward to false, so null is written as 0.
        dest.writeByte((byte) (getForward() ? 1 : 0));
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public String realmGet$contentSizeOriginal() {
        return contentSizeOriginal;
    }

    @Override
    public int realmGet$contentType() {
        return contentType;
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$extensionOwner() {
        return extensionOwner;
    }

    @Override
    public String realmGet$externalStoragePath() {
        return externalStoragePath;
    }

    @Override
    public String realmGet$idChat() {
        return idChat;
    }

    @Override
    public String realmGet$idMessage() {
        return idMessage;
    }

    @Override
    public String realmGet$imageUrlOwner() {
        return imageUrlOwner;
    }

    @Override
    public Boolean realmGet$isForward() {
        return isForward;
    }

    @Override
    public boolean realmGet$isViewed() {
        return isViewed;
    }

    @Override
    public RealmList realmGet$likes() {
        return likes;
    }

    @Override
    public String realmGet$nameOwner() {
        return nameOwner;
    }

    @Override
    public String realmGet$replyMessageId() {
        return replyMessageId;
    }

    @Override
    public void realmSet$content(String value) {
        content = value;
    }

    @Override
    public void realmSet$contentSizeOriginal(String value) {
        contentSizeOriginal = value;
    }

    @Override
    public void realmSet$contentType(int value) {
        contentType = value;
    }

    @Override
    public void realmSet$date(long value) {
        date = value;
    }

    @Override
    public void realmSet$extensionOwner(String value) {
        extensionOwner = value;
    }

    @Override
    public void realmSet$externalStoragePath(String value) {
        externalStoragePath = value;
    }

    @Override
    public void realmSet$idChat(String value) {
        idChat = value;
    }

    @Override
    public void realmSet$idMessage(String value) {
        idMessage = value;
    }

    @Override
    public void realmSet$imageUrlOwner(String value) {
        imageUrlOwner = value;
    }

    @Override
    public void realmSet$isForward(Boolean value) {
        isForward = value;
    }

    @Override
    public void realmSet$isViewed(boolean value) {
        isViewed = value;
    }

    @Override
    public void realmSet$likes(RealmList value) {
        likes = value;
    }

    @Override
    public void realmSet$nameOwner(String value) {
        nameOwner = value;
    }

    @Override
    public void realmSet$replyMessageId(String value) {
        replyMessageId = value;
    }
}
