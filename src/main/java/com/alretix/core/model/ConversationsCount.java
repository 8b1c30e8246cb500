/*
 * Realm object holding a single count, records, read and written through its getter and setter.
 */
package com.alretix.core.model;

import io.realm.RealmObject;

public class ConversationsCount extends RealmObject {

    private long records;

    public ConversationsCount() {
    }

    public long getRecords() {
        return records;
    }

    public void setRecords(long records) {
        this.records = records;
    }
}
