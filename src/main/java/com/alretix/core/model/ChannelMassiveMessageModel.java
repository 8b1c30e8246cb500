/*
 * Holds one channel-wide message as a Realm object: the message text, further language versions as
 * a list of DBPair entries, an alternate text, a date as a long and an external link. Every field
 * is read and written through its realmGet$/realmSet$ pair. The constructor gives each field a
 * non-null default: empty strings, an empty list and date 0.
 */
package com.alretix.core.model;

import com.alretix.core.model.realm.AutoMigration;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ChannelMassiveMessageModel extends RealmObject
        implements com_alretix_core_model_ChannelMassiveMessageModelRealmProxyInterface {
    public String message;

    /**
     * The annotation passes DBPair to AutoMigration as the element type of this list.
     */
    @AutoMigration.MigratedList(listType = DBPair.class)
    public RealmList<DBPair> otherLanguages;
    public String messageOther;
    public long date;
    public String externalLink;


    public ChannelMassiveMessageModel() {
        // For a Realm proxy, the object context is injected before the default setters below run,
        // so those setter calls already have a context to act on.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults keep every string non-null and the list present, so readers of a fresh instance
        // need no null checks.
        realmSet$message("");
        realmSet$otherLanguages(new RealmList<>());
        realmSet$messageOther("");
        realmSet$date(0);
        realmSet$externalLink("");
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$externalLink() {
        return externalLink;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public String realmGet$messageOther() {
        return messageOther;
    }

    @Override
    public RealmList<DBPair> realmGet$otherLanguages() {
        return otherLanguages;
    }

    @Override
    public void realmSet$date(long value) {
        date = value;
    }

    @Override
    public void realmSet$externalLink(String value) {
        externalLink = value;
    }

    @Override
    public void realmSet$message(String value) {
        message = value;
    }

    @Override
    public void realmSet$messageOther(String value) {
        messageOther = value;
    }

    @Override
    public void realmSet$otherLanguages(RealmList value) {
        otherLanguages = value;
    }
}
