/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name. Each step records a LoadStatus both in a volatile field and in private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read progress from any context
 * without a service instance. A loaded or expanded playlist is kept in the static currentPlaylist,
 * and later EXPAND and SAVE requests work on it. A CANCEL request is seen on the main thread and
 * flags the running storage or expander, which the worker checks once loading or expanding
 * returns.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_PlaylistManager extends IntentService {
    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.action.SAVE";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    public static final String BROADCAST_ERROR = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 86400000 ms is 24 hours; used only when a LOAD intent has no max-age extra, which
     * createLoadIntent never produces because it sets 0.
     */
    private static final long MAX_AGE_MILLISECS = 86400000;
    private static final String PREFS_PLAYLIST_MANAGER = "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager";
    /**
     * Key under which setStatus stores the LoadStatus constant's name.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set only in onStartCommand and never cleared, so every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * In-memory copy of the last status, read by broadcastError for EXTRA_STATUS and by onDestroy
     * to spare a running save.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistStore = null;
    /**
     * Shared across service instances; replaced on a successful load or expand and used as the
     * input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588227332_ea9dc96a6c_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age of 0 makes loadPlaylist accept a stored playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. The stale,
     * missing, failed and I/O error cases set a status here; a cancelled store leaves the status
     * as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistStore = new Playlist.PlaylistStorage();
        Playlist pl = null;
        if (this.playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    long age = now - this.playlistStore.timestamp;
                    // Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
                    // maxAge, so STALE and null; a timestamp in the future gives age < 0 and is
                    // also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        pl = this.playlistStore.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (this.playlistStore.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static LoadStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        // No stored key means UNKNOWN; a stored name that is not a LoadStatus constant makes
        // valueOf throw IllegalArgumentException.
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? LoadStatus.UNKNOWN : LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
    }

    /**
     * The four ACTION_ and five BROADCAST_ constants all start with this string; the EXTRA_ keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.example.MeganTheeStallion.latestsong.Audioplayer_1588227332_ea9dc96a6c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // storage.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the store exists so that onDestroy, which skips cancelling
        // while the status is SAVING, lets the write finish.
        setStatus(LoadStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStorage(pl);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes to both the field and the preferences, so in-process and
     * cross-component readers agree.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, which the service lifecycle runs before any intent
        // reaches these methods.
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the status first; the error broadcast then
        // carries the reason, e.g. CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expansion shows up in
     * both checks.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts need an instance tied to this context before onHandleIntent can send
        // anything.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent only runs once the current work is done
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside load or addTracks; setting
            // CANCELLED mode and calling cancel lets those calls see it.
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service after the cancel; onDestroy then cancels whatever is still pending
            // or running.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so only loads are cut short when the
        // service is destroyed.
        if (this.status != LoadStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load, including
                // the filename check below.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent always sends 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even when a playlist came back, a cancel during
                // the load reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (pl != null) {
                    if (pl != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later EXPAND and SAVE requests
                        // before listeners are told.
                        currentPlaylist = pl;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier load or setCurrentPlaylist; without one
                // it falls through to ERROR_EXPANDING below.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String originalId = original.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so callers supply all four arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing one does not: with the
                    // flag set and no filename, savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the original's id and name and copies its
                            // description, artwork, creator and category, so the expanded playlist
                            // keeps them.
                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (this.expander != null) {
                                // The four arrays are passed to addTracks together.
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                this.expander.description = original.description;
                                this.expander.artwork = original.artwork;
                                this.expander.creator = original.creator;
                                this.expander.category = original.category;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled mid-build discards the expanded playlist, even if build
                    // returned one.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    } else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which keeps the original id.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist only after
                            // AudioService has it, so a later SAVE writes the expanded version.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // When saving follows, the status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING, with a separate saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                }
                // Reached only when currentPlaylist was null, so the error carries neither
                // filename nor playlist id.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
