package com.alretix.core.model;

/**
 * model from scheduled meeting table
 */
public class DBScheduledMeeting {
    /**
     * This is a plain class, not a RealmObject, so Realm does not store it.
     */
    public String id;
    public String name;
    public String url;
    public Long date;
}
