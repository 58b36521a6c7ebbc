/*
 * Runs one request at a time on the IntentService worker thread. The map used is the one
 * registered for the file, or otherwise a fresh map loaded from that file and then discarded after
 * saving. The key's path, flag and status are set in memory first; the whole map is then written
 * atomically unless the service is being destroyed. A reply is always sent.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.IOException;

/**
 * For action SET_DOWNLOADED, marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME
 * (in its registered map too, when there is one) and answers AudioCacheUpdater.broadcast.SAVED,
 * CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY...). Started with
 * ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        // Any other action, or a missing action, goes straight to an ERROR reply.
        if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.KEY");
            String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.PATH");
            try {
                AtomicFile file = new AtomicFile(getFileStreamPath(filename));
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // A cache file that does not exist yet is not an error: the map starts empty.
                    // A load failure is caught below, and nothing is saved.
                    if (file.getBaseFile().exists())
                        map.load(file);
                }
                // setFilePath creates the item, so the path given wins over the derived one.
                // setDownloaded may evict an older item. setStatus comes last, so the item ends up
                // with the newest timestamp and a registered map's listener hears DOWNLOADED.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                // The check comes after the in-memory changes, so after a cancel a registered map
                // still holds them; only the file write is skipped.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.save(file);
                    result = "SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        reply(intent, result);
    }
}
