/*
 * Describes one conversation thread as a plain record with public fields, and orders threads
 * newest first by date.
 */
package com.alretix.gui.entity;

public class ThreadsItem implements Comparable<ThreadsItem> {
    public static final int ALL_TYPE = 0;
    public static final int SINGLE_CHAT = 1;
    public static final int GROUP_CHAT = 2;
    public static final int BROADCAST = 3;
    public static final int EVENT = 4;
    public static final int MEETING = 5;
    public static final int ALL_TYPE_EXCEPT_MASSIVE_CHANNEL = 6;
    public static final int MASSIVE_CHANNEL = 7;

    public String title;
    public String subtitle;
    public String id;
    public String photo;
    public String photoThumbnail;
    public String photoMedium;
    public String idOwner;
    public int status;
    public int type;
    public String lastMessage;
    public int typeLastMessage;
    public int counter;
    public boolean isNotificationEnabled;
    public long date;
    public boolean isPublic;
    public String extension;

    // orden descendente por fecha
    @Override
    public int compareTo(ThreadsItem another) {
        // The arguments are swapped so that larger dates sort first: with dates 100 and 200, the
        // item dated 200 compares as smaller and comes first. Long.compare avoids the overflow
        // that subtracting two longs could cause.
        return Long.compare(another.date, date);
    }
}
