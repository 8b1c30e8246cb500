/*
 * Realm object that records a user's extension and name with a date. FIELD_ constants name these
 * fields for queries, and the realmGet$/realmSet$ pairs read and write the public fields.
 */
package com.alretix.core.model;

import io.realm.RealmObject;

public class DBPairAddDeleteUser extends RealmObject {
    public static final String FIELD_EXTENSION = "extension";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DATE = "date";

    /**
     * The date is a boxed Long with no default, so it stays null until it is set.
     */
    public Long date;
    public String extension;
    public String name;

    public DBPairAddDeleteUser() {
    }

    public Long realmGet$date() { return date; }
    public void realmSet$date(Long value) { date = value; }
    public String realmGet$extension() { return extension; }
    public void realmSet$extension(String value) { extension = value; }
    public String realmGet$name() { return name; }
    public void realmSet$name(String value) { name = value; }
}
