package com.alretix.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alretix.core.model.beans.salidas.OutputGetRedirect;
import com.google.gson.Gson;

/**
 * App settings kept in their own preferences file, "settingsPreference". The keys of the settings
 * screen (xml/settings_app) are reused as names; the screen itself stores its list values
 * elsewhere and hands the choice over through the setters here. Int switches use 1 = enabled and
 * 2 = disabled.
 */
public class SettingsPreference {

    private static final String FILE_NAME = "settingsPreference";

    private static final String KEY_RINGTONE = "setting_general_ringtone";
    private static final String KEY_DATA_DOWNLOAD_WIFI = "setting_data_auto_download_wifi";
    private static final String KEY_CHAT_STYLE = "setting_ui_chat_style";
    private static final String KEY_NIGHT_MODE = "setting_ui_night_mode";
    private static final String KEY_ALLOW_SCREEN_CAPTURES = "setting_allow_screen_captures";
    private static final String KEY_VOICE_RECORDER = "setting_voice_recorder";
    private static final String KEY_NEW_DATE_FORMAT = "setting_new_date_format";
    private static final String KEY_TABS_TOOLBAR = "setting_tabs_toolbar";
    private static final String KEY_ALLOW_IMAGE_KEYBOARD = "setting_allow_image_keyboard";
    private static final String KEY_NEW_CHAT_UI = "setting_new_chat_ui";
    private static final String KEY_NOTIF_ERROR_MESSAGE = "setting_notif_error_message";
    private static final String KEY_PREVIOUS_EXTENSION = "setting_previous_extension";
    private static final String KEY_FORWARD = "setting_forward";

    /** Ringtone codes: "1" sound and vibration, "2" vibration only, "3" silent. */
    public static final String DEFAULT_RINGTONE = "1";
    /** Types downloaded on their own while on Wi-Fi, comma separated. */
    public static final String DEFAULT_DATA_DOWNLOAD_WIFI = "image,gif";
    /** Chat list style: 1 inbox, 2 mini. */
    public static final int DEFAULT_CHAT_STYLE = 1;
    /** Night mode: 2 yes, 3 no; 1 leaves the system's choice. */
    public static final int DEFAULT_NIGHT_MODE = 1;

    private final Context context;

    public SettingsPreference(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences from() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private int getInt(String key, int defaultValue) {
        return from().getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        from().edit().putInt(key, value).apply();
    }

    public String getSettingRingtone() {
        return from().getString(KEY_RINGTONE, DEFAULT_RINGTONE);
    }

    public void setSettingRingtone(String uriRing) {
        from().edit().putString(KEY_RINGTONE, uriRing).apply();
    }

    public String getSettingDataDownloadWifi() {
        return from().getString(KEY_DATA_DOWNLOAD_WIFI, DEFAULT_DATA_DOWNLOAD_WIFI);
    }

    public void setSettingDataDownloadWifi(String value) {
        from().edit().putString(KEY_DATA_DOWNLOAD_WIFI, value).apply();
    }

    /**
     * True when the device is on Wi-Fi and the type ("image", "gif" or "audio") is one of the
     * types chosen for automatic download. On any other connection nothing downloads on its own.
     */
    public boolean isTypeAvailableForAutoDownload(String type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        for (String item : getSettingDataDownloadWifi().split(",")) {
            if (item.trim().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int getSettingChatStyle() {
        return getInt(KEY_CHAT_STYLE, DEFAULT_CHAT_STYLE);
    }

    public void setSettingChatStyle(int value) {
        putInt(KEY_CHAT_STYLE, value);
    }

    public int getSettingNightMode() {
        return getInt(KEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
    }

    public void setSettingNightMode(int value) {
        putInt(KEY_NIGHT_MODE, value);
    }

    public int getSettingAllowScreenCaptures() {
        return getInt(KEY_ALLOW_SCREEN_CAPTURES, 2);
    }

    public void setSettingAllowScreenCaptures(int value) {
        putInt(KEY_ALLOW_SCREEN_CAPTURES, value);
    }

    public int getSettingVoiceRecorder() {
        return getInt(KEY_VOICE_RECORDER, 1);
    }

    public void setSettingVoiceRecorder(int value) {
        putInt(KEY_VOICE_RECORDER, value);
    }

    public int getSettingNewDateFormat() {
        return getInt(KEY_NEW_DATE_FORMAT, 1);
    }

    public void setSettingNewDateFormat(int value) {
        putInt(KEY_NEW_DATE_FORMAT, value);
    }

    public int getSettingTabsToolbar() {
        return getInt(KEY_TABS_TOOLBAR, 1);
    }

    public void setSettingTabsToolbar(int value) {
        putInt(KEY_TABS_TOOLBAR, value);
    }

    public int getSettingAllowImageKeyboard() {
        return getInt(KEY_ALLOW_IMAGE_KEYBOARD, 1);
    }

    public void setSettingAllowImageKeyboard(int value) {
        putInt(KEY_ALLOW_IMAGE_KEYBOARD, value);
    }

    public int getSettingNewChatUi() {
        return getInt(KEY_NEW_CHAT_UI, 2);
    }

    public void setSettingNewChatUi(int value) {
        putInt(KEY_NEW_CHAT_UI, value);
    }

    public boolean getSettingNotifErrorMessage() {
        return from().getBoolean(KEY_NOTIF_ERROR_MESSAGE, false);
    }

    public void setSettingNotifErrorMessage(boolean value) {
        from().edit().putBoolean(KEY_NOTIF_ERROR_MESSAGE, value).apply();
    }

    /** The extension of the last successful sign-in; it outlives logout so the form can prefill it. */
    public String getPreviousExtension() {
        return from().getString(KEY_PREVIOUS_EXTENSION, "");
    }

    public void setPreviousExtension(String extension) {
        from().edit().putString(KEY_PREVIOUS_EXTENSION, extension).apply();
    }

    /** The last forwarding set accepted by the server, kept as JSON for offline use. */
    public OutputGetRedirect getForward() {
        String json = from().getString(KEY_FORWARD, "");
        OutputGetRedirect forward = null;
        if (json != null && !json.isEmpty()) {
            forward = new Gson().fromJson(json, OutputGetRedirect.class);
        }
        return forward != null ? forward : new OutputGetRedirect();
    }

    public void setForward(OutputGetRedirect forward) {
        from().edit().putString(KEY_FORWARD, new Gson().toJson(forward)).apply();
    }
}
