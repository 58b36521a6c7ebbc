/*
 * Runs a playlist-backed audio player screen whose subclasses supply the title, playlist file,
 * track arrays and playlist service. onCreate registers three local broadcast receivers, starts
 * and binds the cache service, then starts the load. Playlist broadcasts fill items through
 * showPlaylist, cache broadcasts and the cache binding refresh each item's downloaded flag and
 * path, and player broadcasts update the play button and the now-playing text. A tap hands every
 * path to AudioService; a long press goes to onTrackAction, where info reads metadata on a worker
 * thread and posts the result back through the overridable factories, and AirPlay asks once for a
 * receiver address before connecting. The info fields and airPlayError are the state these
 * callbacks share with onCreateDialog and showAirPlayError.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio player screen, shared by the three player screens. Each screen names its playlist
 * service, its playlist file and the resource arrays of its tracks. Opening a screen loads its
 * saved playlist, or expands it from the arrays and saves it; a tap plays a track through
 * AudioService, and a long press offers download, cancel, delete, info and AirPlay.
 */
public abstract class Audioplayer_Activity extends AndromoActivity {
    /**
     * Ids for managed dialogs: onCreateDialog builds each one on its first showDialog after a
     * removeDialog.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * onCreate appends six event names to this prefix for cacheReceiver's filter.
     */
    private static final String CACHE_ACTION_PREFIX = "com.MiraLor.MeganTheeStallion.latestsong.AudioCache.broadcast.";
    /**
     * Carries the text that cacheReceiver toasts for an ERROR broadcast.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.MiraLor.MeganTheeStallion.latestsong.extra.ERROR_MESSAGE";

    // The track details that the info dialog shows, filled in by TrackInfoCallback and NoTrackInfo
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to false by clearTrackInfo and to true once a handler has filled every field.
     */
    boolean trackInfoReady;
    /** The message of the last failed AirPlay connection (kept for error types -1 and -3). */
    String airPlayError;

    /**
     * The playlist last shown, passed to AudioService with the track paths; null until the first
     * playlist broadcast arrives.
     */
    Playlist playlist;
    /**
     * Backs the adapter directly, so each change must be followed by notifyDataSetChanged, which
     * refreshItems does.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Null until the cache service binds and again after it disconnects; refreshItems and
     * onTrackAction check for that.
     */
    AudioCacheManager cacheManager;
    private ArrayAdapter<AudioItem> adapter;
    private TextView nowPlaying;
    private Button playPause;
    /**
     * Index from the last player broadcast; -1 means nothing has started, which togglePlayback
     * uses to choose between resuming and starting track 0.
     */
    private int playingIndex = -1;
    private boolean playing;
    /**
     * The running metadata reader; while it is alive a second info request is ignored.
     */
    private Thread infoReader;

    protected abstract int getTitleResId();

    protected abstract String getPlaylistFilename();

    /** The files, titles, descriptions and track types arrays of the screen's tracks. */
    protected abstract int[] getTrackArrayIds();

    /**
     * onCreate and createExpandIntent append names such as "broadcast.PLAYLIST_LOADED" and
     * "action.EXPAND" to this prefix.
     */
    protected abstract String getActionPrefix();

    protected abstract Intent createLoadIntent();

    protected abstract Intent createExpandIntent();

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The four factories can be overridden; showTrackInfo and airPlay call them once per request.
     */
    protected AirPlayConnector.Listener createAirPlayListener(AudioItem item) {
        return new AirPlayListener(this, item);
    }

    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    protected Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /** An EXPAND intent for the screen's service, its extras named with the service's prefix. */
    protected Intent createExpandIntent(Class<?> service, String extraPrefix) {
        int[] arrays = getTrackArrayIds();
        // Example: with prefix P the action is P + "action.EXPAND" and FILES_RES_ID holds
        // arrays[0]; the service is named by class, so the intent is explicit.
        return new Intent(getActionPrefix() + "action.EXPAND", null, this, service)
                .putExtra(extraPrefix + "extra.FILENAME", getPlaylistFilename())
                .putExtra(extraPrefix + "extra.FILES_RES_ID", arrays[0])
                .putExtra(extraPrefix + "extra.TITLES_RES_ID", arrays[1])
                .putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true);
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both go to the else branch and show the
            // manager's current playlist.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // An empty playlist titled with the screen title is installed first; when the
                // service broadcasts PLAYLIST_EXPANDED, the else branch then shows the filled one.
                Playlist empty = new Playlist(Audioplayer_Activity.this.getClass().getSimpleName(), getString(getTitleResId()));
                setCurrentPlaylist(empty);
                startService(createExpandIntent());
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // Only an ERROR broadcast that carries a message makes a toast, but every cache event
            // refreshes the list.
            if (intent.getAction().endsWith(".ERROR") && message != null) {
                Toast.makeText(Audioplayer_Activity.this, message, Toast.LENGTH_LONG).show();
            }
            refreshItems();
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing index reads as -1 and a missing flag as false, which shows the stopped
            // state.
            playingIndex = intent.getIntExtra(AudioService.EXTRA_INDEX, -1);
            playing = intent.getBooleanExtra(AudioService.EXTRA_PLAYING, false);
            showPlayerState();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the cache manager from the service's binder with an unchecked cast.
            cacheManager = ((ServiceBinder<AudioCacheManager>) binder).getService();
            // Each screen gets its own cache, named after its playlist file, e.g. "X.playlist"
            // gives "X.playlist.cache".
            cacheManager.switchCache(getPlaylistFilename() + ".cache");
            // The items may already be listed, so they are refreshed to show which ones are
            // downloaded.
            refreshItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, refreshItems marks every item as not downloaded and points it at its
            // URL.
            cacheManager = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        setToolbarTitle(getTitleResId());

        nowPlaying = findViewById(R.id.now_playing);
        playPause = findViewById(R.id.play_pause);
        playPause.setOnClickListener(v -> togglePlayback());
        adapter = new TrackAdapter();
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press, so the item click does not also start
            // playback.
            showTrackActions(items.get(position));
            return true;
        });

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // DEFAULT is added so that broadcasts carrying that category still match the filter.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(getActionPrefix() + "broadcast." + name);
        }
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"LOADED", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            cacheFilter.addAction(CACHE_ACTION_PREFIX + name);
        }
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);
        // Player state broadcasts set playingIndex and playing and then refresh the controls.
        broadcasts.registerReceiver(playerReceiver, new IntentFilter(AudioService.BROADCAST_STATE));

        // Started as well as bound, so that a download outlives the screen
        startService(new Intent("com.MiraLor.MeganTheeStallion.latestsong.AudioCache.action.START", null, this, AudioCacheService.class));
        // Binding gives cacheConnection the manager and triggers the first refresh.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The load starts after the receivers are registered, so its result broadcast is not
        // missed.
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Each receiver registered in onCreate is unregistered here.
        broadcasts.unregisterReceiver(playlistReceiver);
        broadcasts.unregisterReceiver(cacheReceiver);
        broadcasts.unregisterReceiver(playerReceiver);
        // The cache service was also started, so unbinding leaves it running.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void showPlaylist(Playlist pl) {
        if (pl == null) {
            return;
        }
        playlist = pl;
        // Items are rebuilt from the playlist's tracks, and refreshItems then fills in their
        // download state and paths.
        items.clear();
        for (Playlist.Track track : pl.tracks) {
            items.add(new AudioItem(track.title, track.description, track.file));
        }
        refreshItems();
    }

    /** Points each downloaded track at its cached file, and the rest at their URLs. */
    void refreshItems() {
        for (AudioItem item : items) {
            // Without a bound manager, every item counts as not downloaded.
            item.downloaded = cacheManager != null && cacheManager.isDownloaded(item.url);
            // Example: a downloaded track plays from the manager's file path, and any other track
            // plays from its URL.
            item.path = item.downloaded ? cacheManager.getFilePath(item.url) : item.url;
        }
        adapter.notifyDataSetChanged();
    }

    void play(int position) {
        // Every path goes to AudioService together with the tapped index, e.g. position 2 of five
        // tracks starts at the third path.
        String[] paths = new String[items.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = items.get(i).path;
        }
        AudioService.play(this, playlist, paths, position);
    }

    private void togglePlayback() {
        // Pause while playing, resume when a track is loaded but paused, else start from track 0;
        // with an empty list nothing happens.
        if (playing) {
            AudioService.send(this, AudioService.ACTION_PAUSE);
        } else if (playingIndex >= 0) {
            AudioService.send(this, AudioService.ACTION_RESUME);
        } else if (!items.isEmpty()) {
            play(0);
        }
    }

    private void showPlayerState() {
        playPause.setText(playing ? R.string.pause : R.string.play);
        // The range check keeps an index from the player, which may refer to another list, from
        // overrunning items.
        if (playingIndex >= 0 && playingIndex < items.size()) {
            nowPlaying.setText(getString(playing ? R.string.now_playing : R.string.paused, items.get(playingIndex).title));
        }
    }

    private void showTrackActions(final AudioItem item) {
        // The index of the chosen row arrives as which and is mapped in onTrackAction.
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.audioplayer_track_actions, (dialog, which) -> onTrackAction(item, which))
                .show();
    }

    /** The actions of audioplayer_track_actions: 0 download, 1 cancel, 2 delete, 3 info, 4 AirPlay. */
    void onTrackAction(AudioItem item, int action) {
        // Info and AirPlay do not need the cache; the other actions do nothing while the cache
        // service is unbound.
        if (action == 3) {
            showTrackInfo(item);
        } else if (action == 4) {
            airPlay(item);
        } else if (cacheManager != null) {
            if (action == 0) {
                // The cache is keyed by the track's URL, not by its current path.
                cacheManager.enqueueDownload(item.url, false, false, null);
            } else if (action == 1) {
                cacheManager.cancelDownload(item.url);
            } else {
                // Any index other than 0, 1, 3 and 4, including 2, deletes the cached file.
                cacheManager.deleteCache(item.url);
            }
        }
    }

    /** Shows the progress dialog while the track's details are read off the main thread. */
    void showTrackInfo(final AudioItem item) {
        // A second request while a reader is alive is dropped, so only one progress dialog and one
        // result appear.
        if (infoReader != null && infoReader.isAlive()) {
            return;
        }
        showDialog(DIALOG_PROGRESS);
        // Results are posted to the main looper because the handlers touch dialogs and views.
        final Handler main = new Handler(Looper.getMainLooper());
        infoReader = new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A cached track is opened as a local file, and a remote one through the URL
                // overload with no extra headers.
                if (item.downloaded) {
                    retriever.setDataSource(item.path);
                } else {
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // All three null goes to NoTrackInfo; if any one is present, TrackInfoCallback
                // gets it and the missing ones stay null.
                if (artist == null && album == null && genre == null) {
                    main.post(createNoTrackInfo(item));
                } else {
                    final TrackInfo info = new TrackInfo(artist, album, genre);
                    final TrackInfoListener listener = createTrackInfoListener(item);
                    main.post(() -> listener.onTrackInfo(info));
                }
            } catch (RuntimeException e) {
                // Only RuntimeExceptions, such as an IllegalArgumentException from setDataSource,
                // are caught and turned into the failure toast.
                main.post(createTrackInfoFailure());
            } finally {
                try {
                    // The retriever is released on every path, after success or failure.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "TrackInfo");
        infoReader.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The message is built from the fields when the dialog is created after removeInfoDialog;
        // infoComment is not part of it.
        if (id == DIALOG_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_message, infoArtist, infoAlbum, infoGenre, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_PROGRESS) {
            // Indeterminate because the time the read will take is not known.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Forgets the last track's details before the new ones are filled in. */
    static void clearTrackInfo(Audioplayer_Activity activity) {
        activity.trackInfoReady = false;
        // Chained assignments null three fields per line.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = null;
        activity.infoGenre = activity.infoComment = activity.infoPath = null;
    }

    /** Drops the last info dialog, so that it is built anew from the details just set. */
    static void removeInfoDialog(Audioplayer_Activity activity) {
        activity.removeDialog(DIALOG_INFO);
    }

    /** The details have been read: the reader is done with. */
    static void trackInfoRead(Audioplayer_Activity activity) {
        activity.infoReader = null;
    }

    /** Connects to the AirPlay receiver in the settings, asking for its address once. */
    void airPlay(final AudioItem item) {
        // With no receiver saved, the user is asked for one; after OK the method retries only if a
        // non-empty address was stored, so blank input ends the flow.
        if (TextUtils.isEmpty(AirPlayConnector.getReceiver(this))) {
            final EditText address = new EditText(this);
            address.setHint("host:port");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.airplay_receiver)
                    .setView(address)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        AirPlayConnector.setReceiver(this, address.getText().toString().trim());
                        if (!TextUtils.isEmpty(AirPlayConnector.getReceiver(this))) {
                            airPlay(item);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // Cleared so that only an error from this attempt is toasted by showAirPlayError.
        airPlayError = null;
        // showAirPlayError is passed as the callback, so it toasts whatever message the listener
        // stored.
        AirPlayConnector.connect(this, createAirPlayListener(item), this::showAirPlayError);
    }

    void showAirPlayError() {
        if (airPlayError != null) {
            Toast.makeText(this, airPlayError, Toast.LENGTH_LONG).show();
        }
    }

    /** Sends the track's URL to the connected receiver and shows that it plays there. */
    static void playOnAirPlay(final Audioplayer_Activity activity, final AudioItem item, final AirPlayDevice device) {
        // device.play runs on its own thread, and the view changes are posted back to the main
        // looper.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The device gets the stream URL even when the track has a local cached path.
                device.play(item.url);
                main.post(() -> activity.nowPlaying.setText(
                        activity.getString(R.string.airplay_playing, item.title, device.getName())));
            } catch (IOException e) {
                main.post(() -> {
                    // The exception's message replaces airPlayError and is toasted only if
                    // non-null.
                    activity.airPlayError = e.getMessage();
                    activity.showAirPlayError();
                });
            }
        }, "AirPlay").start();
    }

    private class TrackAdapter extends ArrayAdapter<AudioItem> {
        TrackAdapter() {
            // Shares the items list, so changes to it need only notifyDataSetChanged.
            super(Audioplayer_Activity.this, R.layout.audioplayer_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is passed in.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.audioplayer_item, parent, false);
            // The status line shows the downloaded label for a cached track and is blank
            // otherwise.
            AudioItem item = getItem(position);
            ((TextView) view.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.track_description)).setText(item.description);
            ((TextView) view.findViewById(R.id.track_status)).setText(item.downloaded ? getString(R.string.downloaded) : "");
            return view;
        }
    }

    /**
     * Default handlers returned by the factories; each holds the activity and, where needed, the
     * item of the request that created it.
     */
    static final class AirPlayListener implements AirPlayConnector.Listener {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        AirPlayListener(Audioplayer_Activity audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onConnected(AirPlayDevice airPlay) {
            // The item captured when the listener was created is passed along together with the
            // connected device.
            Audioplayer_Activity.playOnAirPlay(this.audioplayer, this.item, airPlay);
        }

        @Override
        public final void onError(String message, int errorType) {
            // Only ERROR_REFUSED and ERROR_NOT_FOUND keep the message; all other types are ignored.
            if (errorType == AirPlayConnector.ERROR_REFUSED || errorType == AirPlayConnector.ERROR_NOT_FOUND) {
                this.audioplayer.airPlayError = message;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_Activity audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // The progress dialog is removed whether or not track details came back.
            this.audioplayer.removeDialog(DIALOG_PROGRESS);
            // Wipes the previous values and resets trackInfoReady before anything is filled in.
            Audioplayer_Activity.clearTrackInfo(this.audioplayer);
            this.audioplayer.infoTitle = this.item.title;
            // A null track leaves artist, album and genre blank, while title and path still come from
            // the item.
            if (track != null) {
                // Any of these may be null when the retriever found only some of the three.
                this.audioplayer.infoArtist = track.artist;
                this.audioplayer.infoAlbum = track.album;
                this.audioplayer.infoGenre = track.genre;
            } else {
                this.audioplayer.infoArtist = "";
                this.audioplayer.infoAlbum = "";
                this.audioplayer.infoGenre = "";
            }
            this.audioplayer.infoComment = "";
            this.audioplayer.infoPath = this.item.path;
            // Removing the old dialog makes the next showDialog rebuild it from the fields just
            // set.
            Audioplayer_Activity.removeInfoDialog(this.audioplayer);
            // All info fields are assigned before trackInfoReady becomes true and before the info
            // dialog is shown.
            this.audioplayer.trackInfoReady = true;
            // Clearing infoReader lets the next info request start a new reader.
            Audioplayer_Activity.trackInfoRead(this.audioplayer);
            this.audioplayer.showDialog(DIALOG_INFO);
        }
    }

    static final class NoTrackInfo implements Runnable {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        NoTrackInfo(Audioplayer_Activity audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        /**
         * This path has no track details, so only the item's title and path are filled and the rest
         * are blank.
         */
        @Override
        public final void run() {
            this.audioplayer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_Activity.clearTrackInfo(this.audioplayer);
            // infoReader is cleared so a later request can start a new reader.
            Audioplayer_Activity.trackInfoRead(this.audioplayer);
            this.audioplayer.infoTitle = this.item.title;
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
            this.audioplayer.infoComment = "";
            this.audioplayer.infoPath = this.item.path;
            // Removing the old dialog makes showDialog rebuild it from these fields.
            Audioplayer_Activity.removeInfoDialog(this.audioplayer);
            // The fields are set before the ready flag and before the info dialog is shown.
            this.audioplayer.trackInfoReady = true;
            this.audioplayer.showDialog(DIALOG_INFO);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_Activity audioplayer;

        TrackInfoFailure(Audioplayer_Activity audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, so it does not stay up behind the toast.
            this.audioplayer.removeDialog(DIALOG_PROGRESS);
            // infoReader is not cleared here, but showTrackInfo checks isAlive, so a new read can
            // start once this thread has ended.
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
