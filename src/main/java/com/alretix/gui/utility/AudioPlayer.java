package com.alretix.gui.utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

/**
 * Sounds of the video call screens: the incoming-call ringtone (the phone's default ringtone,
 * looped on the ring stream, only when the ringer is in normal mode).
 */
public class AudioPlayer {

    private final Context context;
    private MediaPlayer ringtone;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void playRingtone() {
        stopRingtone();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = Settings.System.DEFAULT_RINGTONE_URI;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
            ringtone = player;
        } catch (IOException | RuntimeException e) {
            Log.e("#AudioPlayer", "cannot play ringtone " + uri, e);
            player.release();
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (IllegalStateException ignored) {
                // Not started: nothing to stop.
            }
            ringtone.release();
            ringtone = null;
        }
    }

    /**
     * Nothing in the app starts a progress tone (the outgoing video call plays its waiting tone
     * through AudioRingtoneUtil), so there is nothing to stop.
     */
    public void stopProgressTone() {
    }
}
