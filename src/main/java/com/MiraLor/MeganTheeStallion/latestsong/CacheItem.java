package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * One track in an AudioCacheMap. timestamp is the time of its last change; merging keeps the
 * newer item.
 */
public class CacheItem {
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    DownloadState status = DownloadState.READY;
    boolean downloaded;
    String filePath = "";
    String tempPath = "";
    int progress;
    long timestamp;

    /** A fresh READY item that is not downloaded and has no paths. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
