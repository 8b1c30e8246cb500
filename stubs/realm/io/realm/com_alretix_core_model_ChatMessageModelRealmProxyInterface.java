// Stands in for the interface Realm's annotation processor generates for com.alretix.core.model.ChatMessageModel.
package io.realm;

import com.alretix.core.model.ChatString;

public interface com_alretix_core_model_ChatMessageModelRealmProxyInterface {
    String realmGet$content();
    void realmSet$content(String value);
    String realmGet$contentSizeOriginal();
    void realmSet$contentSizeOriginal(String value);
    int realmGet$contentType();
    void realmSet$contentType(int value);
    long realmGet$date();
    void realmSet$date(long value);
    String realmGet$extensionOwner();
    void realmSet$extensionOwner(String value);
    String realmGet$externalStoragePath();
    void realmSet$externalStoragePath(String value);
    String realmGet$idChat();
    void realmSet$idChat(String value);
    String realmGet$idMessage();
    void realmSet$idMessage(String value);
    String realmGet$imageUrlOwner();
    void realmSet$imageUrlOwner(String value);
    Boolean realmGet$isForward();
    void realmSet$isForward(Boolean value);
    boolean realmGet$isViewed();
    void realmSet$isViewed(boolean value);
    RealmList<ChatString> realmGet$likes();
    void realmSet$likes(RealmList<ChatString> value);
    String realmGet$nameOwner();
    void realmSet$nameOwner(String value);
    String realmGet$replyMessageId();
    void realmSet$replyMessageId(String value);
}
