package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerMap) to that
 * file in the app's files folder, and answers AudioCacheSaver.broadcast.SAVED, CANCELLED or
 * ERROR with the request's extras. Started with ContextCompat.startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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

        Intent reply = new Intent("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
