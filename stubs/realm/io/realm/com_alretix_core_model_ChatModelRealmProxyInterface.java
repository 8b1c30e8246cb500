// Stands in for the interface Realm's annotation processor generates for com.alretix.core.model.ChatModel.
package io.realm;

import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatString;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.DBPairAddDeleteUser;

public interface com_alretix_core_model_ChatModelRealmProxyInterface {
    String realmGet$activity();
    void realmSet$activity(String value);
    RealmList<DBPairAddDeleteUser> realmGet$addedUsers();
    void realmSet$addedUsers(RealmList<DBPairAddDeleteUser> value);
    String realmGet$chatId();
    void realmSet$chatId(String value);
    int realmGet$counter();
    void realmSet$counter(int value);
    String realmGet$creatorId();
    void realmSet$creatorId(String value);
    long realmGet$date();
    void realmSet$date(long value);
    RealmList<DBPairAddDeleteUser> realmGet$deletedUsers();
    void realmSet$deletedUsers(RealmList<DBPairAddDeleteUser> value);
    RealmList<ChatString> realmGet$hashtags();
    void realmSet$hashtags(RealmList<ChatString> value);
    boolean realmGet$isNotificationsEnabled();
    void realmSet$isNotificationsEnabled(boolean value);
    boolean realmGet$isPublic();
    void realmSet$isPublic(boolean value);
    String realmGet$lastMessage();
    void realmSet$lastMessage(String value);
    String realmGet$mediumPhoto();
    void realmSet$mediumPhoto(String value);
    RealmList<ChatMessageModel> realmGet$messages();
    void realmSet$messages(RealmList<ChatMessageModel> value);
    String realmGet$name();
    void realmSet$name(String value);
    int realmGet$notificationId();
    void realmSet$notificationId(int value);
    RealmList<ChatUserModel> realmGet$participants();
    void realmSet$participants(RealmList<ChatUserModel> value);
    String realmGet$photo();
    void realmSet$photo(String value);
    RealmList<ChatUserModel> realmGet$requesters();
    void realmSet$requesters(RealmList<ChatUserModel> value);
    int realmGet$status();
    void realmSet$status(int value);
    String realmGet$thumbnailPhoto();
    void realmSet$thumbnailPhoto(String value);
    int realmGet$type();
    void realmSet$type(int value);
    int realmGet$typeLastMessage();
    void realmSet$typeLastMessage(int value);
    String realmGet$userId();
    void realmSet$userId(String value);
}
