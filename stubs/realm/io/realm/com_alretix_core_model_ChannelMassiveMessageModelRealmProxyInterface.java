// Stands in for the interface Realm's annotation processor generates for com.alretix.core.model.ChannelMassiveMessageModel.
package io.realm;

import com.alretix.core.model.DBPair;

public interface com_alretix_core_model_ChannelMassiveMessageModelRealmProxyInterface {
    long realmGet$date();
    void realmSet$date(long value);
    String realmGet$externalLink();
    void realmSet$externalLink(String value);
    String realmGet$message();
    void realmSet$message(String value);
    String realmGet$messageOther();
    void realmSet$messageOther(String value);
    RealmList<DBPair> realmGet$otherLanguages();
    void realmSet$otherLanguages(RealmList<DBPair> value);
}
