package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder into a new AudioCacheMap, registers it
 * with AudioCacheService.registerMap, and answers AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(new AtomicFile(getFileStreamPath(filename)));
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        reply(intent, result);
    }
}
