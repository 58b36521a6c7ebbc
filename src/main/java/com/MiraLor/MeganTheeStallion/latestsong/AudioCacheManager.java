/*
 * Lets a bound component read and change the track cache by key: start, queue or cancel downloads,
 * ask whether an item exists or is downloaded, read its paths and directory, and set its status,
 * progress and downloaded flag. switchCache and mergeAndDelete take the name of a cache file
 * instead of a key.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.PendingIntent;

/**
 * The calls of AudioCacheService that other components make through its binder:
 * ((ServiceBinder<AudioCacheManager>) binder).getService(). Keys are track URLs. Results arrive
 * as local broadcasts "com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.*".
 */
public interface AudioCacheManager {
    /**
     * AudioCacheMap calls this only when setStatusAt actually changes an item's status, and it
     * calls it while holding the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String key);

    boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.DownloadState status);

    void setItemStatusAt(String key, int timestamp, CacheItem.DownloadState status);

    void setItemProgress(String key, int progress);

    void setItemDownloaded(String key, boolean downloaded);

    void switchCache(String filename);

    void mergeAndDelete(String filename);
}
