/*
 * Robolectric shadow for SoundPool. Each load gets its id from the parent shadow and then posts a
 * load-complete callback to the main looper, so the app sees a sound as ready once that looper
 * runs. An asset descriptor load is sent through the path overload, using a path built from the
 * descriptor's offset and length. On API 34 and later, every play call adds its sound id to the
 * static played list before delegating, and the tests clear that list themselves.
 */
package com.zenrenor.app.MusiCalculator;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for SoundPool: Robolectric's pool loads no asset descriptor and never reports a
 * load as complete, so this one loads every sound and reports it on the main looper, as a device
 * does.
 */
@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {
    /** The sound ids played, in order, for the tests to check what a key or playback sounded. */
    static final List<Integer> played = new ArrayList<>();
    @RealObject
    SoundPool pool;
    private SoundPool.OnLoadCompleteListener onLoadComplete;

    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        // Kept here because the runnable that load posts needs the listener; the parent call still
        // records it as well.
        onLoadComplete = listener;
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        return load("asset:" + afd.getStartOffset() + "+" + afd.getLength(), priority);
    }

    @Implementation
    protected int load(String path, int priority) {
        final int id = super.load(path, priority);
        // Posting instead of calling right away delivers the callback only after load has returned
        // the id, so a caller can store the id before completion arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, so a listener set after the load but
                // before the looper runs still gets the callback; the status passed is always 0.
                if (onLoadComplete != null) onLoadComplete.onLoadComplete(pool, id, 0);
            }
        });
        return id;
    }

    @Implementation(minSdk = 34)
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        // played is static, so it collects plays from every pool and every test until a test
        // clears it.
        played.add(soundId);
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }
}
