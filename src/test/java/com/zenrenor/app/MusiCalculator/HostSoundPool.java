package com.zenrenor.app.MusiCalculator;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's part for SoundPool: Robolectric's pool loads no asset descriptor and never reports a
 * load as complete, so this one loads every sound and reports it on the main looper, as a device
 * does.
 */
@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {
    @RealObject
    SoundPool pool;
    private SoundPool.OnLoadCompleteListener onLoadComplete;

    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        onLoadComplete = listener;
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        return load("asset:" + afd.getStartOffset() + "+" + afd.getLength(), priority);
    }

    @Implementation
    protected int load(String path, int priority) {
        final int id = super.load(path, priority);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onLoadComplete != null) onLoadComplete.onLoadComplete(pool, id, 0);
            }
        });
        return id;
    }
}
