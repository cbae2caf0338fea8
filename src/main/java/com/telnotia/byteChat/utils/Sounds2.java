/*
 * Keeps one lazily built SoundPool behind a synchronized singleton and plays sounds named by
 * Sound2Type resource ids. A sound's first request loads it, and the load-complete listener plays
 * it. The id stays in soundIds, so later requests play at once.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.telnotia.byteChat.audio.Sound2Type;

import java.util.EnumMap;
import java.util.Map;

/** Plays the short UI sounds through one shared SoundPool. */
public class Sounds2 {
    private static Sounds2 instance;
    private SoundPool soundPool;
    private final Map<Sound2Type, Integer> soundIds = new EnumMap<>(Sound2Type.class);

    public static synchronized Sounds2 getInstance() {
        if (instance == null) instance = new Sounds2();
        return instance;
    }

    public synchronized void playSound(Context context, Sound2Type type) {
        if (context == null) return;
        if (soundPool == null) {
            // At most four sounds play together, and they are marked as UI feedback for the audio
            // system.
            soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
                // Status 0 means the load succeeded; a failed load plays nothing, though its id
                // stays in the map.
                if (status == 0) pool.play(soundId, 1f, 1f, 1, 0, 1f);
            });
        }
        // each sound is loaded once and played when its load completes; later calls play it
        Integer soundId = soundIds.get(type);
        // The application context is used, so loading holds no activity.
        if (soundId == null) soundIds.put(type, soundPool.load(context.getApplicationContext(), type.resId, 1));
        else soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
