package com.valrino.PixLib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.Arrays;

/**
 * Singleton that plays short sound effects through a SoundPool.
 * Effect i (by enum ordinal) plays the i-th raw resource given to load().
 */
public class SoundPlayer {

    private static final int MAX_STREAMS = 4;

    private static final SoundPlayer instance = new SoundPlayer();

    private SoundPool pool = null;
    private int[] sampleIds;
    // the streams started last, so stopAll() can stop them
    private final int[] streams = new int[MAX_STREAMS];
    private int nextStream = 0;
    private int volume = 0; // 0..10

    private SoundPlayer() { }

    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * @return true: SoundPool is available on every supported device
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Loads the samples on the first call (or the first after release());
     * later calls only set the volume.
     * @param resIds raw resource ids, indexed by effect ordinal
     * @param volume 0..10
     */
    public void load(Context context, int[] resIds, int volume) {
        this.volume = volume;
        if (pool != null) {
            return;
        }
        pool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        sampleIds = new int[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            sampleIds[i] = pool.load(context, resIds[i], 1);
        }
    }

    public void play(Context context, Enum<?> effect) {
        if (pool == null) {
            return;
        }
        float v = volume / 10f;
        int stream = pool.play(sampleIds[effect.ordinal()], v, v, 1, 0, 1f);
        if (stream != 0) {
            streams[nextStream] = stream;
            nextStream = (nextStream + 1) % MAX_STREAMS;
        }
    }

    public void stopAll() {
        if (pool != null) {
            for (int stream : streams) {
                if (stream != 0) {
                    pool.stop(stream);
                }
            }
        }
        Arrays.fill(streams, 0);
    }

    public void pause() {
        if (pool != null) {
            pool.autoPause();
        }
    }

    /**
     * Frees the pool; the next load() loads the samples again.
     */
    public void release() {
        if (pool != null) {
            pool.release();
            pool = null;
        }
        Arrays.fill(streams, 0);
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
