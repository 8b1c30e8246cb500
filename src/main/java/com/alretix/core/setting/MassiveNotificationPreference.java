package com.alretix.core.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.alretix.core.Logic;

/**
 * Counter of service ("massive") messages not yet seen, kept in the notification preferences
 * file. Each new one adds one; opening the service messages screen sets it back to 0.
 */
public class MassiveNotificationPreference {

    private static final String KEY_MASSIVE_UNREAD = "massiveUnread";

    private final Context context;

    public MassiveNotificationPreference(Context context) {
        this.context = context;
    }

    private SharedPreferences from() {
        return Logic.getNotificationPreference(context);
    }

    public int getMassiveUnread() {
        return from().getInt(KEY_MASSIVE_UNREAD, 0);
    }

    public void setMassiveCounter(int value) {
        from().edit().putInt(KEY_MASSIVE_UNREAD, value).apply();
    }

    public void plusMassiveCounter() {
        setMassiveCounter(getMassiveUnread() + 1);
    }
}
