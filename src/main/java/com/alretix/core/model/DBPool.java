/*
 * Realm-stored poll with an id, name, creator id, start and end dates as Long, its options and a
 * hasVoted flag.
 */
package com.alretix.core.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class DBPool extends RealmObject {

    public String id;
    public String name;
    public String creatorId;
    public Long startDate;
    public Long endDate;
    public RealmList<DBOptionPool> options;
    public Boolean hasVoted;

    public DBPool() {
    }
}
