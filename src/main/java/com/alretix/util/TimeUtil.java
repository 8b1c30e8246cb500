package com.alretix.util;

import java.util.Calendar;

/**
 * Times in this app are epoch milliseconds. Threads (the chat backend) stores and sends its dates
 * as epoch milliseconds too, which carry no zone, so converting between the two keeps the value;
 * the zone only matters when a date is shown, and the formatters use the device's zone.
 * A queued message's id is its date as text, which relies on these conversions keeping the value.
 */
public class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    /** A device time (epoch milliseconds) as Threads stores it. */
    public static long setTimeInThreads(long time) {
        return time;
    }

    /** A date received from Threads as a device time (epoch milliseconds). */
    public static long parseThreadsToJavaDate(long threadsDate) {
        return threadsDate;
    }

    /** A date stored from Threads as a time to show on this device. */
    public static long getTimeInMyZone(long threadsDate) {
        return threadsDate;
    }

    /** Label for the date button ("dd/MM/yyyy") when isDate, else for the time button ("HH:mm"). */
    public static String textButtonDateTime(long time, boolean isDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return Strings.formatDateTimeEvent(calendar, isDate);
    }
}
