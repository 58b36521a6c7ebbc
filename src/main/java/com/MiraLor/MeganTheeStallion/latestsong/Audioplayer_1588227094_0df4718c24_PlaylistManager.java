/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService. Work
 * arrives as intents whose action is one of LOAD, EXPAND, SAVE or CANCEL. Results go out as local
 * broadcasts. The static currentPlaylist carries the result of a load or expansion to later expand
 * and save requests. Each step records its LoadStatus both in a field and in private shared
 * preferences, so the static query methods can report progress. CANCEL is handled in
 * onStartCommand as soon as it arrives rather than waiting in the queue. It flags the running
 * store or expander so the worker thread can stop and report cancellation.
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

/**
 * Service that loads, expands and saves playlists in the background
 */
public class Audioplayer_1588227094_0df4718c24_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and preference name below is built from this prefix, so changing it
     * changes all of them together. It is static so that it can initialise ACTION_PREFIX during
     * class loading.
     */
    public static String getActionPrefix() {
        return "com.MiraLor.MeganTheeStallion.latestsong.Audioplayer_1588227094_0df4718c24.PlaylistManager."; }
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFERENCES_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * Extras use their own prefix, which differs from the action prefix, so a receiver must use
     * these exact constants to read them.
     */
    private static final String EXTRA_PREFIX = "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.";

    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX
           + "extra.SAVE_AFTER_EXPANDING";

    private static final String MAX_AGE_MS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
       + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
       + "PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on another thread to cancel work.
     */
    private volatile Playlist.PlaylistStorage store;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Static, so a playlist loaded or expanded by one service instance is still there for a later
     * EXPAND or SAVE after the service has been destroyed and recreated.
     */
    private static Playlist currentPlaylist;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * This flag is only ever set to true. After one CANCEL, every later load or expand handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * A maximum age of 0 turns off the freshness check in loadPlaylist, so a playlist file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
           Audioplayer_1588227094_0df4718c24_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return intent;
    }

    /**
     * This and the next two queries read the persisted status, not a field. They therefore work
     * from any ContextWrapper, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the status key has never been written. Otherwise it converts the stored
     * enum name, which setStatus writes, back to a LoadStatus.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY,
           Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String status = sharedPreferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());
                result = LoadStatus.valueOf(status);
            }
        }
        return result;
    }

    public Audioplayer_1588227094_0df4718c24_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1588227094_0df4718c24_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before onHandleIntent, because every broadcast path uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone so the file is not abandoned halfway. Loading is
        // cancelled through the store's mode, which loadPlaylist checks after load returns.
        if(status != LoadStatus.SAVING) {
            // Not saving, so we could be loading
            if (store != null && (store.isLoading() || store.isSaving())) {
                // Loading is about to be cancelled
                store.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
            }
        }

        if (builder != null && (builder.isRunning() || builder.isDone())) {
            // Expansion is about to be cancelled
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            // The LOAD path first marks LOADING. It then rejects a missing name, loads the file
            // and checks for cancellation. Finally it sends exactly one broadcast: an error,
            // loaded, or not loaded.
            if(ACTION_LOAD.equals(action)) {
                // Save the status in shared preferences

                setStatus(LoadStatus.LOADING);

                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // With no max-age extra the limit is 86400000 ms, which is one day.
                // createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(
                   MAX_AGE_MS_EXTRA,
                   86400000L);

                if (fileName == null || "".equals(fileName)) {
                    // No file name given, notify output the intent was not handled
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the result, so a playlist returned just before a
                // CANCEL is still reported as cancelled. This check also looks at a builder left
                // from an earlier expansion in this instance.
                if(cancelled || (store != null && store.isCancelled())
                   || (builder != null && builder.isCancelled())) {
                    // Cancel the load operation and notify output the intent was not handled
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else if (playlist != null) {
                    // The playlist was loaded from storage, notify output

                    if (playlist != null) {
                        // currentPlaylist is replaced only on this success path, so a failed load
                        // keeps the previous playlist available for EXPAND and SAVE.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        loadIntent.putExtra(FILENAME_EXTRA, fileName);
                        loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }

                } else {
                    // The playlist could not be loaded from storage, notify output

                    Intent loadIntent = new Intent();
                    loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING. It lets receivers tell why no playlist arrived.
                    loadIntent.putExtra(STATUS_EXTRA, status.name());
                    loadIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(loadIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Save the status in shared preferences

                setStatus(LoadStatus.EXPANDING);

                Playlist playlist = null;

                if (currentPlaylist != null) {

                    // The id is captured before expansion so the error broadcasts further down can
                    // name the playlist even if expansion produces nothing.
                    final String playlistId = currentPlaylist.id;

                    // Read the extras from the intent
                    int fileNamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);

                    // A null file name still passes the empty-string test. For example, with the
                    // flag true and no name, saveAfterExpanding is true and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                       SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        // No builder created, notify output the intent was not handled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else {

                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();

                            if (resources != null) {

                                // Expand the playlist
                                builder = new Playlist.PlaylistExpander(
                                   currentPlaylist.id,
                                   currentPlaylist.name);

                                // The four arrays are passed in parallel to addTracks. The
                                // playlist's descriptive metadata is copied onto the expander
                                // first, so the built playlist keeps it alongside its id and name.
                                if (builder != null) {

                                    // Read the resources
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                       resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy metadata from the playlist
                                    builder.description = currentPlaylist.description;
                                    builder.artwork = currentPlaylist.artwork;
                                    builder.creator = currentPlaylist.creator;
                                    builder.category = currentPlaylist.category;

                                    playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes)
                                       .build();
                                }
                            }
                        }
                    }

                    // This catches a CANCEL or onDestroy that arrived during addTracks or build.
                    // In that case the expanded playlist is discarded and currentPlaylist is not
                    // replaced.
                    if (builder != null && builder.isCancelled()) {
                        // Cancel the expansion operation and notify output the intent was not handled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // The playlist was successfully expanded, notify output
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which keeps the original id.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a following SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;

                            expandIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // Saving here moves the status from EXPANDED on to SAVING and then to
                        // SAVED or ERROR_SAVING. Callers polling isExpanding see the expansion as
                        // finished once this starts.
                        if (saveAfterExpanding) {
                            // Immediately save the expanded playlist to persistent storage
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        // Expansion was unsuccessful, notify output the intent was not handled
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand and no id to report.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the status in shared preferences,
                // save the playlist and notify output of the result

                setStatus(LoadStatus.SAVING);

                String fileName = intent.getStringExtra(FILENAME_EXTRA);

                // SAVE always writes currentPlaylist. A playlist must first be loaded, expanded or
                // set with setCurrentPlaylist, or the save fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is already handled in onStartCommand()
            }
        }
    }

    /**
     * Both a null playlist and a null or empty name end as ERROR_SAVING with an error broadcast,
     * not an exception. Only an IOException from store.save is caught.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {
            setStatus(LoadStatus.SAVING);
            // A new store bound to this playlist replaces any previous one, so CANCEL and
            // onDestroy act on the save in progress.
            store = new Playlist.PlaylistStorage(playlist);

            if(store != null) {
                try {
                    // write the playlist to storage
                    store.save(this, fileName);
                    setStatus(LoadStatus.SAVED);

                    // notify output that the playlist was saved
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Returns the stored playlist only when the file loads, is not cancelled or failed, and is
     * young enough. In every other case it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // A fresh store is assigned before load starts, so a concurrent CANCEL can set its mode
        // while loading runs.
        store = new Playlist.PlaylistStorage();

        if(store != null) {

            try {
                // The time is taken before loading, so a slow load does not add to the file's
                // measured age.
                long createdAt = System.currentTimeMillis();
                store.load(this, filename);

                // A cancelled store returns null and leaves the status unchanged here; a failed
                // one reports ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {

                    // Check the age of the file
                    long ageMillis = createdAt - store.timestamp;

                    // Example: with createdAt 1,000,000 and a stored timestamp of 400,000, the age
                    // is 600,000 ms, which is within a one-day limit, so the result is FRESH. A
                    // timestamp later than the clock gives a negative age, which counts as STALE
                    // unless the limit is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // Read the playlist from storage
                        loadedPlaylist = store.getPlaylist(this);

                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);

                    } else {
                        // The stored playlist is too old

                        setStatus(LoadStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException notFound) {
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and the
     * next step begins.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY,
           Context.MODE_PRIVATE);

        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * This is the one place status changes. It keeps the field used in broadcasts and the
     * persisted value read by readStatus in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        // Also save the status in shared preferences so it can be read globally for the app
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Each error broadcast carries the current status name so receivers can tell cancellation from
     * failure. The file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {

        // Notify the output the intent to load/save/expand the playlist was not handled
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if(fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }

        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after store.save returns without an IOException and the status is SAVED.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued. A CANCEL can
     * therefore interrupt work that the worker thread is in the middle of.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                // Interrupt loading or saving the playlist if necessary
                cancelled = true;

                if(store != null) {
                    store.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // This requests that the service stop once the flags are set. The CANCEL intent is
                // still passed on below and reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        // Call onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }
}
