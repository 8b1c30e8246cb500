package com.alretix.core.model;

import io.realm.RealmObject;

/**
 * Has no primary key. date may be null, and extension is a String here.
 */
public class DBPairAddDeleteUser extends RealmObject {
    public static final String FIELD_EXTENSION = "extension";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DATE = "date";

    public Long date;
    public String extension;
    public String name;

    public DBPairAddDeleteUser() {
    }
}
