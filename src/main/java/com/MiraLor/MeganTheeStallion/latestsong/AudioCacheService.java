/*
 * Runs a background service that keeps one in-memory audio cache map as the current cache, tied to
 * a cache filename. It drives downloads, deletions, saves and loads for that map by starting the
 * helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Requests arrive as onStartCommand actions or as direct calls through the bound interface.
 * Results come back as local broadcasts to four inner receivers, which update the map, the
 * pending-download set and the active-download counter, then send AudioCache events. A static
 * filename-to-map registry is shared by registerMap, findMap, the saver path and the loader path.
 * Status changes and loads stamp lastChangeTime, and a save runs on request, when the last active
 * download ends, or on destroy.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by handing item queries and updates to currentMap. The accessor and
 * setter methods below return a neutral value or do nothing when currentMap is null, which it is
 * after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Filename of the cache file the current map belongs to; empty means no cache has been
     * selected yet. In that case saveCurrentCache saves nothing, because startSaver rejects an
     * empty filename. The value is also put on every download and cancel request, so downloader
     * broadcasts can be matched back to this cache.
     */
    private String currentKey = "";
    
    /**
     * Capacity argument used for every AudioCacheMap this class creates: at field setup, in
     * onCreate and in switchToCache.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Reports the outcome of a file deletion made by a map. Success becomes a DELETED broadcast
     * with key and path; failure becomes an ERROR broadcast whose message names the path. It is
     * attached to maps created here, re-attached to maps taken from the registry, and cleared in
     * onDestroy.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an empty map with no filename, so downloads can be tracked before any cache is
     * switched to. switchToCache and the merge branch of the loader receiver replace it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);

    /**
     * Static, so it outlives a single service instance. It is created lazily by registerMap and
     * never reset to null here, so findMap returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Registers a map under a filename, or removes the entry when map is null; a null or empty
     * filename is ignored. An existing entry for the same filename is replaced.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null)
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (sCacheMaps != null) {
                if (map != null)
                    sCacheMaps.put(filename, map);
                else
                    sCacheMaps.remove(filename);
            }
        }
    }

    // Filename of the save/load in progress; a second request for the same file is ignored
    private String savingFilename;
    /**
     * Cleared on CANCELLED, FILE_NOT_FOUND or ERROR for the same filename, and on LOADED for the
     * current cache. Clearing it lets loadCache request that file again.
     */
    private String loadingFilename;

    // Cache to load once the current save has finished
    private String pendingKey = "";

    /**
     * External listener set through setStatusListener; it receives each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Attached to the current map. Each item status change is marked as a change, broadcast
     * locally as STATUS_CHANGE with the enum name and item key, then forwarded to the external
     * listener if one is set.
     */
    private AudioCacheManager.StatusListener statusChangeListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadState status) {
            // hasUnsavedChanges compares this timestamp against lastSaveTime, so without it a
            // status change would never trigger an autosave.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.STATUS", status.name());
            intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILE", key);
                
            // Sent through the local broadcast manager, so only receivers in this process see it.
            broadcastManager.sendBroadcast(intent);
            
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Looks up a registered map. Returns null for a null or empty filename, before any
     * registration, or when nothing is registered under that name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps != null)
                return sCacheMaps.get(filename);
        }
        
        return null;
    }

    /**
     * Records in private shared preferences that a cache file should not be requested for merging
     * again; mergeAndDelete reads the same notfound_ key and skips the file once it is set. The
     * preferences name used here must stay equal to NOT_FOUND_PREF_KEY, which mergeAndDelete reads
     * from.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
	        if (prefs != null) {
    	        SharedPreferences.Editor editor = prefs.edit();
    	        if (editor != null) {
		            editor.putBoolean("notfound_" + filename, true);
		            // apply updates the in-memory preferences at once and writes to disk in the
		            // background.
		            editor.apply();
		        }
            }
        }
    }

    /**
     * Local in-process broadcast channel used both to receive helper results and to publish
     * AudioCache events. It must be set in onCreate before any receiver is registered or any
     * broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Preferences file that holds the notfound_ flags written by markNotFound.
     */
    private static final String NOT_FOUND_PREF_KEY = "AudioCacheService";

    // Notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started under the foreground notification. It rises in
     * startForegroundNotification and falls when a pending item reaches DOWNLOADED, CANCELLED or
     * ERROR, clamped at zero. Reaching zero saves the cache and leaves the foreground state.
     * Example: two enqueued downloads give 2, the first DOWNLOADED gives 1, and the second gives 0
     * and triggers the save.
     */
    private int activeDownloads;
    /**
     * Keys of downloads still in flight, or null rather than empty when none remain; isPending and
     * addPendingDownload handle the null case. The ArraySet holds each key once, even when
     * enqueueDownload and the DOWNLOADING broadcast both add it.
     */
    private Set<String> pendingDownloads;

    // Declare class FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast names the current cache file; such broadcasts are handled
            // even if the current map does not yet contain the key. Broadcasts for another file
            // are handled only when the current map already contains the key.
            boolean isCurrent = (filename != null && filename.equals(currentKey));

            if ("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key))) {
                    String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH");
                    // The key is also added to pendingDownloads; the ArraySet ignores the add when
                    // enqueueDownload already made it.
                    currentMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);
                    addPendingDownload(key);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key))) {
                    String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH");
                    // Marks the item downloaded and sets its status to DOWNLOADED in the current
                    // map.
                    currentMap.setDownloaded(key, true);
                    currentMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);

                    // When autoplay was requested, the caller's PendingIntent is fired. A
                    // cancelled PendingIntent is ignored, so the rest of the completion handling
                    // still runs.
                    if (intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }

                    // If the item was pending, update notifications and broadcast
                    // DOWNLOADED regardless of whether the item is currently cached
                    boolean isPending = isCurrent || isPending(key);
                    // isPending was computed above, before this removal. Doing the removal first
                    // would make it false, and activeDownloads would never be counted down for
                    // this item.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // DOWNLOADED is broadcast for any key that passed the filter above, pending or
                    // not.
                    broadcastDownloaded(key, path);

                    // Only downloads counted by this service lower activeDownloads. When the last
                    // one ends, the cache is saved if it changed, and the foreground notification
                    // is removed with stopForeground(true).
                    if (isPending) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                
                // When the broadcast names a different cache file, AudioCacheUpdater is started to
                // record the download in that file's cache. This happens even if the current map
                // also handled the key above. Its outcome returns through
                // AudioCacheUpdaterReceiver.
                if (isCurrent == false) {
                    String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH");
                    // Filename, key and path are all required; if any is null or empty, the
                    // download is not forwarded.
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        // Let AudioCacheUpdater record the download in the other cache
                        Intent updaterIntent = new Intent("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader broadcast, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel with the request. The three extras set next
                            // override copied ones of the same name.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.KEY", key);
                        updaterIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.PATH", path);
                        // Started through ContextCompat, which uses startForegroundService on
                        // Android O and later, so the updater may run while the app is in the
                        // background.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key))) {
                    long currentBytes = intent.getLongExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH");

                    // Only the file name part of the target path is shown. Example: /cache/a.mp3
                    // gives a.mp3, x\b.mp3 gives b.mp3 through the backslash fallback, and c.mp3
                    // with no separator is used whole. A null path leaves the text empty.
                    String filePart = "";
                    if (path != null) {
                        int separator = path.lastIndexOf('/');
                        if (separator < 0)
                            separator = path.lastIndexOf('\\');

                        if (separator >= 0)
                            filePart = path.substring(separator + 1);
                        else
                            filePart = path;
                    }

                    // Reuses the single shared builder, so the text and progress set here persist
                    // until the next PROGRESS broadcast or until enqueueDownload resets the text.
                    // Both byte counts default to 0 when missing.
                    Notification notification = getNotificationBuilder()
                                            .setContentText(filePart)
                                            .setProgress((int)totalBytes, (int)currentBytes, false)
                                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key))) {
                    // Unlike the DOWNLOADED handler, this one sends no AudioCache broadcast of its
                    // own.
                    currentMap.setStatus(key, CacheItem.DownloadState.CANCELLED);

                    // If the item was pending, update notifications and broadcast
                    // CANCELLED regardless of whether the item is currently cached
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Same counting rule as for DOWNLOADED: the last finished download
                        // triggers the save and drops the foreground state.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentMap.contains(key))) {
                    currentMap.setStatus(key, CacheItem.DownloadState.ERROR);

                    // Broadcast either explicit or generic error
                    String errorMessage = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the item key; otherwise a
                    // generic ERROR with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastError = new Intent();
                        broadcastError.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.ERROR");
                        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastError.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ERROR_MESSAGE", errorMessage);
                        broadcastError.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILE", key);
                        
                        broadcastManager.sendBroadcast(broadcastError);
                    } else {
                        broadcastError();
                    }

                    // If the item was pending, update notifications and broadcast
                    // ERROR regardless of whether the item is currently cached
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    private FileDownloaderReceiver downloaderReceiver;

    // Declare class AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // If the SAVED/CANCELLED/ERROR filename doesn't match the most recent request, ignore
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is stamped only on SAVED, with the time the save started, so
                    // changes made while it ran stay unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next saveCurrentCache tries again.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    // Clearing savingFilename lets startSaver accept the same filename again;
                    // until then, a second save of it is ignored.
                    savingFilename = "";

                    // If a cache switch came in after the save request, start the load
                    if (pendingKey != null && pendingKey.length() > 0) {
                        // loadCache already clears pendingKey when it accepts the request, so the
                        // reset that follows only matters when loadCache rejected the request
                        // because that file was already loading.
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // If a cache switch came in after the save request, start the load
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // If a cache switch came in after the save request, start the load
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // Declare class AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the LOADED/CANCELLED/ERROR filename doesn't match the most recent requested cache, ignore
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load started by mergeAndDelete. The loaded cache is
                    // folded into the current one and its file is removed, instead of the loaded
                    // cache becoming current.
                    if (intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A file equal to the current cache is never merged into itself; success
                        // stays false and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // Merge the loaded map into the current one if it has been registered
                            AudioCacheMap loadedMap = AudioCacheService.findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // The loaded map takes over this service's listeners before it
                                    // replaces currentMap, so its later status changes and
                                    // deletions are reported here.
                                    loadedMap.deleteListener = mapDeleteListener;
                                    loadedMap.statusListener = statusChangeListener;

                                    // Calls merge on the loaded map with the current map as
                                    // argument. The loaded map then becomes current and is
                                    // registered under the current filename, so the current cache
                                    // keeps its name.
                                    if (loadedMap != currentMap && currentMap != null) {
                                        loadedMap.merge(currentMap);
                                    }

                                    currentMap = loadedMap;
                                    AudioCacheService.registerMap(currentKey, currentMap);
                                }

                                // The merged file is deleted in the background through
                                // FileDeleter, and its outcome is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Flags the file so mergeAndDelete will not request it again, then
                                // drops its registry entry. The map object itself is still current
                                // under the current filename.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                                    sCacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }
                        
                        // A successful merge changes the current map, so lastChangeTime is stamped
                        // to make the next autosave write it. Listeners get LOADED with the merged
                        // file's name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey) == true) {
                        // A normal LOADED only counts for the current cache; a load that finishes
                        // after a switch to another file is ignored. switchToCache with
                        // checkExisting true picks up the map now registered under the filename
                        // and, when that is a different object, calls merge on it with the current
                        // map.
                        switchToCache(filename, true);

                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        
                        broadcastLoaded(filename);

                        // Cleared only after a LOADED for the current cache; a LOADED for any
                        // other file leaves loadingFilename set.
                        loadingFilename = "";
                    }
                }
                
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                // Load results other than LOADED are matched against loadingFilename, the most
                // recent load request.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                // For a merge request, the missing file is flagged so mergeAndDelete stops asking
                // for it, and no error is broadcast. For a normal load, a generic ERROR is sent.
                if (intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast and without setting
                // the notfound flag, so mergeAndDelete may try that file again.
                if (intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.MERGE_AND_DELETE", false) == false) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    // Declare class AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.PATH");

                    // The updater result may carry the autoplay extras copied from the downloader
                    // broadcast; they are fired the same way as in the downloader receiver.
                    if (intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }
                    
                    // DOWNLOADED is broadcast in both branches. Only a pending key also leaves
                    // pendingDownloads and lowers activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);                        
                        
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);                        
                    }
                }

            } else if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.KEY");
                // Cancelled or failed updates only matter for keys still tracked as pending, and
                // they send no broadcast of their own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.KEY");
                // Same bookkeeping as CANCELLED: remove the key, count down, and after the last
                // one save and leave the foreground state.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Autosaving fields
    private long lastSaveTime;
    /**
     * hasUnsavedChanges tests lastChangeTime > lastSaveTime. Example: a save that starts at 1200
     * sets lastSaveTime to 1200 on SAVED, so a change stamped at 1300 still counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set by startSaver when a save request goes out, and copied into lastSaveTime only on the
     * matching SAVED.
     */
    private long saveStartTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is obtained first because every receiver registration and
        // broadcast below uses it. NetworkUtils is initialised here because enqueueDownload and
        // deleteCache query its online state, and maps are pointed at the app cache directory.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        AudioCacheMap.setDirectory(getCacheDir());

        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. getNotificationBuilder posts to this
        // low-importance channel "audio_cache", which has no lights, vibration or badge and is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
            
        // Replaces a missing map or the EMPTY_CACHE instance with a fresh one, so the listener
        // assignment below is never made on EMPTY_CACHE.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_CACHE) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
        }
        
        currentMap.statusListener = statusChangeListener;
        
        // Each receiver is created and registered only if not already present. onDestroy
        // unregisters and nulls them, so a later onCreate registers fresh ones.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the in-progress filenames means no save or load counts as running when
                // the service starts.
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach the service while it
        // tears down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // A final save is requested if anything changed. The saver runs as its own service, but
        // the SAVED handler is already unregistered, so lastSaveTime is not updated for this save.
        saveCurrentCache();
        
        // Detaching the listeners keeps the map, which may still be held in the static registry,
        // from calling back into the destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_NOT_STICKY for every action, so the system does not recreate the service after
        // killing it unless new start requests are pending.
        int returnValue = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache. If both are empty,
            // saveCache gets an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, a save is always requested.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name or a file already being
            // loaded.
            loadCache(filename);
        } else if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY_INTENT");

            // The result of enqueueDownload is not reported to the starter, so an offline request
            // just does nothing.
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
            deleteCache(key);
        }

        return returnValue;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void startForegroundNotification(final Notification notification) {
        // Each call counts one more active download. The receivers count it down when a pending
        // item finishes, fails or is cancelled.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so every PROGRESS update edits the same notification;
            // setOnlyAlertOnce keeps those repeated updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;        
    }

    private void addPendingDownload(String key) {
        // The set is created on demand because the receivers set it back to null when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    final void loadCache(String filename) {
        // Requests for an empty name, or for the file already being loaded, are ignored. The
        // result arrives later through AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Ask AudioCacheLoader to load the selected cache
            Intent loadCommand = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadCommand.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
            
            // Recording the name lets loader results be matched and lets duplicate requests be
            // rejected.
            loadingFilename = filename;
            startService(loadCommand);

            // Once the pending cache's load has been requested, the pending marker is cleared.
            if (filename.equals(pendingKey))
                pendingKey = "";
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    public final void setItemStatusAt(String key, int timestamp, CacheItem.DownloadState status) {
        if (currentMap != null)
            currentMap.setStatusAt(key, timestamp, status);        
    }

    public final void setItemStatus(String filename, CacheItem.DownloadState status) {
        if (currentMap != null)
            currentMap.setStatus(filename, status);
    }

    /**
     * Sent both for downloads finishing into the current cache and for downloads that
     * AudioCacheUpdater recorded into another cache.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is marked downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String filename, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloaded(filename, downloaded);
    }
    
    /**
     * Returns true when the download is already pending, already cached, or has just been started.
     * Returns false for a null map, an empty key, or when offline. Example: an item marked
     * downloaded whose file is gone falls through to a fresh download, because the existence check
     * fails.
     */
    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if already in the pipeline, return true
        if (isPending(from))
            return true;

        // isPending is checked first and handles a null key itself, so a pending key returns true
        // even if currentMap is null.
        if (currentMap == null || from == null || from.length() <= 0)
            return false;

        // Check if already cached, return true
        if (!overwrite && currentMap.isDownloaded(from)) {
            // getFilePath gives the final location. Only a file that is really there counts as
            // cached, and the item's status is reset to READY.
            String to = currentMap.getFilePath(from);
            if (new File(to).exists()) {
                currentMap.setStatus(from, CacheItem.DownloadState.READY);

                // Broadcast AlreadyInCache
                broadcastAlreadyInCache(from, to);

                return true;
            }
        }

        // Check online state, return false if offline
        if (NetworkUtils.isOnline()) {
            // Going foreground here raises activeDownloads and clears any leftover file name from
            // the previous progress text.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // Set CacheItem status to QUEUED
            currentMap.setStatus(from, CacheItem.DownloadState.QUEUED);

            // Make sure the cache directory exists
            File directory = new File(currentMap.getDirectory());
            // mkdirs returns false when the directory already exists; the result is not needed.
            directory.mkdirs();
            
            // A temp path is generated and stored on the item, while FileDownloader is given the
            // final path as TO_PATH.
            String tempFileName = currentMap.newTempPath(from);
            currentMap.setTempPath(from, tempFileName);

            // Send FileDownloader download request
            Intent download = new Intent(
                    AudioCacheService.this,
                    FileDownloader.class);

            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", from);
            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", currentMap.getFilePath(from));
            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ACCEPT_HEADER", "audio/*");
            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY", autoplay);
            // Tags the request with the current filename, which the downloader receiver compares
            // with currentKey. After a switch to another cache, the result is handed to
            // AudioCacheUpdater for this file.
            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUDIO_CACHE_FILENAME", currentKey);
            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            download.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.OVERWRITE", overwrite);
                
            // The downloader is asked to accept audio types and to reject text/html responses.
            ArrayList<String> unaccepted = new ArrayList<String>();
            unaccepted.add("text/html");
            download.putStringArrayListExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
    
            startService(download);
            // The key is added only after the request is sent. A second enqueue for the same key
            // then returns true at the first check, without a second download.
            addPendingDownload(from);
            
            return true;
        }
        
        // Offline: nothing is changed and no broadcast is sent.
        return false;
    }

    public final String getCacheDirectory() {
        // Empty string after onDestroy.
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    final void broadcastDeleted(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", key);
        deleted.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(deleted);
    }

    /**
     * Generic error with an empty FILE extra. It is used for saver errors, loader errors,
     * file-not-found results, and downloader errors without a message.
     */
    final void broadcastError() {
        // Send Error
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILE", "");
        
        broadcastManager.sendBroadcast(broadcastError);
    }
    
    public final void mergeAndDelete(String filename) {
        // Asks AudioCacheLoader to load another cache file, so the loader receiver merges it into
        // the current cache and deletes it. Skipped when the file is the current cache or has been
        // flagged by markNotFound.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences(NOT_FOUND_PREF_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentKey)) {
                Intent loadCommand = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadCommand.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
                // The loader receiver reads the same flag from the loader's broadcasts to choose
                // its merge branches. loadingFilename is not set here, so a merge load never
                // blocks a normal load.
                loadCommand.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.MERGE_AND_DELETE", true);

                startService(loadCommand);
            }
        }
    }

    private void saveCache(String filename) {
        // Always saves the current map, under whatever filename is given.
        startSaver(filename, currentMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A save of the file already being saved is ignored, as is a null or empty name or a null
        // map. Example: two SAVE_CACHE requests for the same file before SAVED arrives start only
        // one saver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveCommand = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so findMap returns
            // it for that filename.
            registerMap(filename, map);
            saveCommand.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(AudioCacheService.this, saveCommand);
        }
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ERROR_MESSAGE", errorMessage);
        broadcastError.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILE", key);
        
        broadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * Makes the requested file the current cache; asking for the current cache returns early. With
     * a current filename, the current map is saved under its name and the target is switched to
     * without merging. With no current filename, switchToCache is called with checkExisting true,
     * so the current map can be merged into the target.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                // Switching to the current cache is effectively a no-op
                if (filename.equals(currentKey))
                    return;

                // Save current cache first
                if (currentKey != null && currentKey.length() > 0) {
                    // Registering again keeps the registry pointing at the map being saved,
                    // because the save request and the later SAVED are tied only to the filename.
                    AudioCacheService.registerMap(currentKey, currentMap);
                    saveCache(currentKey);
                } else {
                    // If current cache isn't valid, only need to load target cache
                    switchToCache(filename, true);
                    return;
                }
            }                

            // Load requested cache
            switchToCache(filename, false);
        }
    }

    /**
     * Null-safe: false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void switchToCache(String key, boolean checkExisting) {
        // A map already in the registry, from an earlier load or save, is reused directly.
        // Otherwise an empty map becomes current at once and a load is requested; the LOADED
        // handler later calls this method again for the same file.
        AudioCacheMap loadedMap = findMap(key);

        if (loadedMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
            currentMap.statusListener = statusChangeListener;
            AudioCacheService.registerMap(key, currentMap);
            // loadCache sets loadingFilename. The LOADED broadcast for this file, which by then
            // equals currentKey, comes back through switchToCache with checkExisting true.
            loadCache(key);
        } else {
            loadedMap.deleteListener = mapDeleteListener;
            loadedMap.statusListener = statusChangeListener;
            // Merge the current map into the loaded one only when asked to
            if (checkExisting && currentMap != null && loadedMap != currentMap) {
                loadedMap.merge(currentMap);
            }

            currentMap = loadedMap;
        }
        
        // currentKey changes in both branches, so later saves and download tags already use the
        // new filename, even while its load is still running.
        currentKey = key;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal timestamps count as saved. Both start at 0, so a fresh
        // service has nothing to save until its first change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(loaded);
    }
   
    private void saveCurrentCache() {
        // Called when the last download ends and on destroy. With no change since the last
        // successful save, no saver is started.
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentMap);
        }
    }

    final void broadcastCancelled(String filename) {
        // Broadcast canceled
        Intent cancelled = new Intent();
        cancelled.setAction("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; for any other status, including an unknown
     * key, nothing is sent. The outcome returns as a FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.DownloadState status = currentMap.getStatus(key);
            if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
                // Cancel any pending or in-progress download for this item
                Intent cancel = new Intent("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", key);
                cancel.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TIMESTAMP", System.currentTimeMillis());
                // The current filename makes the resulting CANCELLED broadcast count as current in
                // FileDownloaderReceiver.
                cancel.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(cancel);
            }
        }
    }

    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.listener = listener;
    }

    public final boolean download(String key) {
        // Plain download, with no overwrite and no autoplay.
        return enqueueDownload(key, false, false, null);
    }

    public final boolean containsItem(String key) {
        boolean existing = false;
        if (currentMap != null)
            existing = currentMap.contains(key);
        
        return existing;
    }
    /**
     * Deletes the downloaded file of an item. Returns true when the item is marked downloaded,
     * even if its path is empty or the delete is still running. Returns false when offline, for an
     * empty key, for an item not marked downloaded, or after onDestroy. A file that is already
     * missing just resets the item to not downloaded and READY at once.
     */
    public final boolean deleteCache(String key) {
        if (currentMap != null) {
            if (key != null && key.length() > 0 && NetworkUtils.isOnline()) {
                if (currentMap.isDownloaded(key)) {
                    final String cachePath = currentMap.getFilePath(key);
                    if (cachePath != null && cachePath.length() > 0) {
                        File cacheFile = new File(cachePath);
                        if (cacheFile.exists()) {
                            // The map is held here, as the service may be destroyed before the
                            // deletion ends.
                            final AudioCacheMap map = currentMap;
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // The item is reset only after a successful delete; on
                                        // failure, its downloaded flag and status stay as they
                                        // were.
                                        map.setDownloaded(key, false);
                                        map.setStatus(key, CacheItem.DownloadState.READY);
                    
                                        broadcastDeleted(key, cachePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
                                    }
                                }
                            });
                            deleter.execute(cachePath);
                        } else {
                            currentMap.setDownloaded(key, false);
                            currentMap.setStatus(key, CacheItem.DownloadState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() after onDestroy rather than returning null.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String filename) {
        boolean downloaded = false;
        if (currentMap != null)
            downloaded = currentMap.isDownloaded(filename);

        return downloaded;
    }

    public final String getFilePath(String key) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getFilePath(key);
        
        return path;
    }

    /**
     * Temp path stored by enqueueDownload for the item, or empty when there is no current map.
     */
    public final String getTempPath(String key) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getTempPath(key);
        
        return path;
    }
}
