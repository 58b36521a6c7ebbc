package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerMap) to that
 * file in the app's files folder, and answers AudioCacheSaver.broadcast.SAVED, CANCELLED or
 * ERROR with the request's extras. Started with ContextCompat.startForegroundService.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            if (cancelled) {
                result = "CANCELLED";
            } else if (map != null) {
                map.save(new AtomicFile(getFileStreamPath(filename)));
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        reply(intent, result);
    }
}
