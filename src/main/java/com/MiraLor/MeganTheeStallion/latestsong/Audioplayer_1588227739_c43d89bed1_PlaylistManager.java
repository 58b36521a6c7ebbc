/*
 * Loads, expands and saves a playlist on the service's worker thread, recording each stage as a
 * LoadStatus both in a field and in private SharedPreferences, which the static readStatus helpers
 * read back without needing the service. onHandleIntent picks the work by action: load reads a
 * stored playlist and checks its age, expand builds a larger playlist from string-array resources
 * around the current one, and save writes the current playlist to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in a static field that later expand and save requests read. Cancel is handled in
 * onStartCommand on the main thread, setting flags and cancelling the storage or expander that the
 * worker checks after its long steps.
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

public class Audioplayer_1588227739_c43d89bed1_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.MiraLor.MeganTheeStallion.latestsong.Audioplayer_1588227739_c43d89bed1.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day, 86,400,000 ms, used only when a load intent has no max-age extra; buildLoadIntent
     * puts 0, which turns the age check in loadPlaylist off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.STATUS";
    /**
     * Key of the status entry in the preferences file shared by saveStatus and readStatus.
     */
    private static final String STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Static, so it outlives one service instance and is shared with callers; it is replaced after
     * each successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile LoadStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three are written by onStartCommand on the main thread while onHandleIntent may be
     * running on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audioplayer_1588227739_c43d89bed1_PlaylistManager()
    {
        super("Audioplayer_1588227739_c43d89bed1_PlaylistManager");
        // UNKNOWN is held only in memory here; the preferences keep their previous value until the
        // first setStatus.
        status = LoadStatus.UNKNOWN;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent loadIntent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1588227739_c43d89bed1_PlaylistManager
                .class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than a service field, so any component with a context
        // can ask.
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);

        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static LoadStatus readStatus(ContextWrapper context)
    {
        // Must match the preferences name in saveStatus, or the persisted status would never be
        // found.
        String PREF_KEY = "com.MiraLor.MeganTheeStallion.latestsong.Audioplayer_1588227739_c43d89bed1.PlaylistManager";
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // With no saved entry the result stays UNKNOWN.
            if (preferences.contains(STATUS))
            {
                String savedStatus = preferences.getString(STATUS, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so cancel takes
        // effect while another intent is still being handled; the cancel intent is still passed on
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (storage != null)
                    storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A storage that is saving is left to finish; otherwise a running or pending storage, and
        // in every case a running or pending expander, is cancelled.
        if (status != LoadStatus.SAVING)
        {
            if (storage != null)
            {
                if (storage.isRunning() || storage.isPending())
                    storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // if we've been cancelled, just get out
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is tested before the playlist, so a playlist read just
                        // before a cancel is dropped and never becomes current.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else if (playlist != null)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename ends the load here with ERROR_LOADING and no
                    // storage is created.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                setStatus(LoadStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or expand; without one the
                // request ends in the ERROR_EXPANDING branch below.
                Playlist original = Audioplayer_1588227739_c43d89bed1_PlaylistManager.getCurrentPlaylist();
                if (original != null)
                {
                    String playlistId = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // if we've been cancelled, just get out
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id, name and
                                // metadata; only the tracks come from the resource arrays.
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.category = original.category;
                                expander.creator = original.creator;
                                playlist =
                                    expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // if we've been cancelled, just get out
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set and AudioService told before the broadcast, so receivers
                        // find both the status and the service up to date.
                        setStatus(LoadStatus.EXPANDED);

                        // Receives the expanded playlist, which keeps the original id.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set first; savePlaylist then checks that a current playlist and
                // filename exist.
                setStatus(LoadStatus.SAVING);
                savePlaylist(Audioplayer_1588227739_c43d89bed1_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it was read and is fresh; every other outcome returns null and
     * leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // A new storage replaces the previous one in the field so a cancel reaches the load in
        // progress.
        storage = new Playlist.PlaylistStorage();
        if (storage != null)
        {
            try
            {
                // The time is taken before the load, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.isFailed())
                {
                    // cancelled or an error; an error is reported as ERROR_LOADING
                    if (storage.isFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                }
                else
                {
                    long age = now - storage.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp after now
                    // gives a negative age and is also STALE, and a max age of 0 or less skips the
                    // check.
                    if((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds))
                    {
                        setStatus(LoadStatus.STALE);
                    }
                    else
                    {
                        playlist = storage.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Validation failures are broadcast as errors here, so callers need not check arguments
        // themselves.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(LoadStatus.SAVING);
        // Replaces the load storage; onDestroy leaves this one running because status is SAVING.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage != null)
        {
            try
            {
                storage.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(LoadStatus status)
    {
        // The field is updated before the preferences, so broadcastError, which reads the field,
        // reports the new value.
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String name)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so setStatus must run before each call, as every
        // caller does.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(String name, LoadStatus status)
    {
        String PREF_KEY = "com.MiraLor.MeganTheeStallion.latestsong.Audioplayer_1588227739_c43d89bed1.PlaylistManager";
        SharedPreferences preferences =
            this.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so the status is persisted before the next step;
                // readStatus in another component sees it once this returns.
                prefsEditor.commit();
            }
        }
    }
}
