/*
 * Realm-stored pair of strings. create builds a pair from two values, and createCopy builds a new
 * pair holding the same two strings.
 */
package com.alretix.core.model;

import io.realm.RealmObject;

public class DBPair extends RealmObject {
    public String first;
    public String second;

    /**
     * Both fields start as empty strings, so a pair made this way never holds null until one is
     * assigned.
     */
    public DBPair() {
        first = "";
        second = "";
    }

    public static DBPair create(String first, String second) {
        DBPair pair = new DBPair();
        pair.first = first;
        pair.second = second;
        return pair;
    }

    public DBPair createCopy() {
        DBPair pair = new DBPair();
        pair.first = first;
        pair.second = second;
        return pair;
    }

    public String realmGet$first() { return first; }
    public String realmGet$second() { return second; }
}
