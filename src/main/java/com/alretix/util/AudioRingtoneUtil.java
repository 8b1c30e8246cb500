/*
 * Owns at most one MediaPlayer at a time: with(context) creates an instance, setAudioFileName
 * names the asset, and start() must follow that call. start() first stops any earlier player, then
 * prepares the new one asynchronously and begins playback only when preparation completes. stop()
 * releases the player whether it is still preparing or already playing. Failures opening the asset
 * or setting the source are logged and leave no player held.
 */
package com.alretix.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Loops a sound file from the app's assets on the voice-call stream (the earpiece), e.g. the
 * waiting tone of an outgoing call, until stop().
 */
public class AudioRingtoneUtil {

    private final Context context;
    /**
     * Read on each start(), so a new name takes effect on the next start rather than on the sound
     * already playing.
     */
    private String audioFileName;
    private MediaPlayer player;

    private AudioRingtoneUtil(Context context) {
        // Keeps the application context rather than the caller's, so the instance does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
    }

    public static AudioRingtoneUtil with(Context context) {
        return new AudioRingtoneUtil(context);
    }

    public AudioRingtoneUtil setAudioFileName(String audioFileName) {
        this.audioFileName = audioFileName;
        return this;
    }

    public void start() {
        // Releases a player left from an earlier start, so two tones never play together and the
        // old one's native resources are freed.
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The descriptor is closed when this block ends, after the player has already been given
        // its offset and length.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(audioFileName)) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // An asset's descriptor can point into the packaged archive, so the offset and length
            // pick out just this file's bytes.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // prepareAsync returns at once and the prepared listener starts playback later, so the
            // field holds a player that may still be preparing.
            mediaPlayer.prepareAsync();
            player = mediaPlayer;
        } catch (IOException | RuntimeException e) {
            Log.e("#Ringtone", "cannot play asset " + audioFileName, e);
            // The field is assigned only on success, so after a failure it stays null, as stop()
            // left it.
            mediaPlayer.release();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // Still preparing: release() is enough.
            }
            // Nulling after release makes repeated stop() calls harmless and lets start() tell
            // there is nothing to free.
            player.release();
            player = null;
        }
    }
}
