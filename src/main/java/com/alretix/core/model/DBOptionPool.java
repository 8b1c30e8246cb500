/*
 * Realm-stored option with a name and its votes held as ChatString entries.
 */
package com.alretix.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class DBOptionPool extends RealmObject {

    public String name;
    public RealmList<ChatString> votes;

    public DBOptionPool() {
    }
}
