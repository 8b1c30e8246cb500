/*
 * Builds the app's LogicAlreTix by wiring a Realm-backed database, a SharedPreferences-backed user
 * session, a network object and a SettingsPreference into LogicAlreTixImpl. It also opens the
 * private preferences file used for notification settings.
 */
package com.alretix.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.alretix.core.model.conexion.LogicNetwork;
import com.alretix.core.model.conexion.LogicNetworkImpl;
import com.alretix.core.model.controladores.LogicUser;
import com.alretix.core.model.controladores.LogicUserSharedPreference;
import com.alretix.core.model.realm.LogicDatabase;
import com.alretix.core.model.realm.LogicDatabaseRealm;
import com.alretix.core.setting.SettingsPreference;

public class Logic {

    /**
     * Each call runs all four factories again; nothing is cached here. Only the database factory
     * works without a Context.
     */
    public static LogicAlreTix get(Context context) {
        return LogicAlreTixImpl.newInstance(getDatabase(), getSession(context), getNetwork(context), new SettingsPreference(context));
    }

    public static LogicDatabase getDatabase() {
        return LogicDatabaseRealm.newInstance();
    }

    private static LogicUser getSession(Context context) {
        return LogicUserSharedPreference.newInstance(context);
    }

    private static LogicNetwork getNetwork(Context context) {
        return LogicNetworkImpl.newInstance(context);
    }

    /**
     * Any code reading or writing notification settings must use this same file name to reach the
     * same data.
     */
    public static SharedPreferences getNotificationPreference(Context context) {
        return context.getSharedPreferences("notificationSharedPreferences", Context.MODE_PRIVATE);
    }
}
