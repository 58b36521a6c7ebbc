/*
 * Exercises the three player screens end to end: each is opened by tapping its dashboard entry.
 * AudioCacheService is created up front in the kit and wired for bindService, FileDownloader runs
 * through the kit's pump, and ShadowMediaPlayer records every data source it plays as a one-second
 * track. Playlists are written with Playlist.PlaylistStorage under a screen's name before it
 * opens, so the screen shows saved tracks instead of its resource arrays. Tests drive long-press
 * actions, play and pause, and wait on the now_playing text or broadcasts through kit.until.
 * tearDown closes each screen, the kit and the receiver stub, and clears each playlist cache key.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.GlideAccess;

import stubs.AirPlayReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The three player screens, opened from the dashboard and used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Screen names in dashboard order; each also prefixes its playlist file and its cache key.
     */
    private static final String[] SCREENS = {"Audioplayer_1588227094_0df4718c24", "Audioplayer_1588227332_ea9dc96a6c",
            "Audioplayer_1588227739_c43d89bed1"};

    private CacheTestKit kit;
    private AirPlayReceiver receiver;
    /**
     * Every data source handed to a media player, newest last.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final List<ActivityController<? extends Audioplayer_Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        kit = new CacheTestKit();
        // Created up front and stored in the kit, so pump reuses this instance for started intents
        // while bindService returns its binder.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        kit.services.put(AudioCacheService.class.getName(), cache);
        shadowOf(kit.app).setComponentNameAndServiceForBindService(
                new ComponentName(kit.app, AudioCacheService.class), cache.get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A 1000 ms duration, so idling just over a second plays a track to its end.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void tearDown() {
        // A screen left open would answer the next test's playlist broadcasts, as no device would
        for (ActivityController<? extends Audioplayer_Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        kit.close();
        if (receiver != null) {
            receiver.stop();
        }
        for (String screen : SCREENS) {
            // Registers null under each screen's playlist cache key so a map left by this test is
            // not found by the next.
            AudioCacheService.registerMap(screen + ".playlist.cache", null);
        }
        GlideAccess.tearDown();
    }

    /** Taps entry n of the dashboard and opens the screen it starts, once its tracks are listed. */
    @SuppressWarnings("unchecked")
    private Audioplayer_Activity open(int n) throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView list = dashboard.findViewById(R.id.list);
        // Measuring and laying out at 1080x1920 creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Class<? extends Audioplayer_Activity> screen =
                (Class<? extends Audioplayer_Activity>) Class.forName(intent.getComponent().getClassName());
        // Built with the dashboard's own intent, so the screen receives the same extras the tap
        // produced.
        ActivityController<? extends Audioplayer_Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        Audioplayer_Activity activity = controller.get();
        // Waits for both the track list and the cache manager, which is set only once the screen
        // has bound to the service.
        kit.until(() -> !activity.items.isEmpty() && activity.cacheManager != null);
        return activity;
    }

    /** Saves a playlist of local tracks ("audio/one" is /audio/one.mp3, titled one) where screen n keeps it. */
    private void savePlaylist(int n, String... tracks) throws Exception {
        Playlist playlist = new Playlist(SCREENS[n], "Local");
        for (String track : tracks) {
            // The title is the part after the first slash: "slow/two" gives the title two and the
            // URL /slow/two.mp3.
            String title = track.substring(track.indexOf('/') + 1);
            playlist.tracks.add(new Playlist.Track(kit.url("/" + track + ".mp3"), title, "about " + title, "audio"));
        }
        new Playlist.PlaylistStorage(playlist).save(kit.app, SCREENS[n] + ".playlist");
    }

    /** Whether the playlist file has been saved whole. */
    private boolean saved(String filename) {
        try {
            // A failed load throws IOException, so an absent or partly written file counts as not
            // saved.
            new Playlist.PlaylistStorage().load(kit.app, filename);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private ListView tracks(Audioplayer_Activity activity) {
        ListView list = activity.findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String text(Audioplayer_Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses track i and picks an action: 0 download, 1 cancel, 2 delete, 3 info, 4 AirPlay. */
    private void trackAction(Audioplayer_Activity activity, int i, int action) throws Exception {
        ListView list = tracks(activity);
        // Calls the listener directly, with i as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        // The item index chosen in the latest dialog selects the action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
    }

    @Test
    public void eachScreenListsItsTracksFromItsArraysThenFromItsSavedPlaylist() throws Exception {
        for (int n = 0; n < SCREENS.length; n++) {
            Audioplayer_Activity activity = open(n);
            // Index 1 of getTrackArrayIds holds the titles array.
            String[] titles = activity.getResources().getStringArray(activity.getTrackArrayIds()[1]);
            assertEquals(titles.length, tracks(activity).getAdapter().getCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], activity.items.get(i).title);
            }
            assertEquals(activity.getString(activity.getTitleResId()), activity.getSupportActionBar().getTitle());
            // Opening without a saved playlist writes one from the arrays; waiting for it keeps
            // the save below from racing that write.
            kit.until(() -> saved(activity.getPlaylistFilename()));

            savePlaylist(n, "audio/saved");
            // A second screen for the same n now reads the saved one-track playlist.
            Audioplayer_Activity later = open(n);
            assertEquals(1, later.items.size());
            assertEquals("saved", later.items.get(0).title);
            TextView description = tracks(later).getChildAt(0).findViewById(R.id.track_description);
            assertEquals("about saved", description.getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItPausesResumesAndTheNextFollows() throws Exception {
        savePlaylist(0, "audio/one", "audio/two");
        Audioplayer_Activity activity = open(0);
        ListView list = tracks(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        kit.until(() -> text(activity, R.id.now_playing).equals("Playing: one"));

        activity.findViewById(R.id.play_pause).performClick();
        kit.until(() -> text(activity, R.id.now_playing).equals("Paused: one"));
        activity.findViewById(R.id.play_pause).performClick();
        kit.until(() -> text(activity, R.id.now_playing).equals("Playing: one"));

        // Advancing past the 1000 ms track length lets completion move playback on to the next
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        kit.until(() -> text(activity, R.id.now_playing).equals("Playing: two"));
    }

    @Test
    public void downloadPlaysFromTheFileThenDeleteAndCancel() throws Exception {
        // The track under slow/ stalls at the gate, which gives the cancel time to arrive.
        savePlaylist(0, "audio/one", "slow/two");
        Audioplayer_Activity activity = open(0);
        AudioItem one = activity.items.get(0);
        trackAction(activity, 0, 0);
        kit.until(() -> one.downloaded);
        assertEquals("Downloaded", ((TextView) tracks(activity).getChildAt(0).findViewById(R.id.track_status)).getText().toString());
        assertTrue(new File(one.path).isFile());

        ListView list = tracks(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        kit.until(() -> text(activity, R.id.now_playing).equals("Playing: one"));
        // After the download, the player is given the local file rather than the URL.
        assertEquals(DataSource.toDataSource(one.path), played.get(played.size() - 1));

        String file = one.path;
        // Action 2 deletes the file; afterwards the item's path falls back to its URL.
        trackAction(activity, 0, 2);
        kit.await("AudioCache.broadcast.DELETED");
        kit.until(() -> !one.downloaded);
        assertFalse(new File(file).exists());
        assertEquals(one.url, one.path);

        AudioItem slow = activity.items.get(1);
        trackAction(activity, 1, 0);
        kit.await("AudioCache.broadcast.DOWNLOADING");
        trackAction(activity, 1, 1);
        kit.await("FileDownloader.broadcast.CANCELLED");
        // On a device the cancelled downloader stops before it takes up the queued CANCEL intent
        kit.services.remove(FileDownloader.class.getName()).destroy();
        // The gate opens only after the service is gone, so the held transfer ends as cancelled.
        kit.gate.countDown();
        kit.until(() -> activity.cacheManager.getCacheItem(slow.url).status == CacheItem.DownloadState.CANCELLED);
        assertFalse(slow.downloaded);
    }

    @Test
    public void infoShowsTheDetailsTheNoDetailsPathAndTheFailure() throws Exception {
        savePlaylist(1, "audio/tagged", "audio/plain", "audio/broken");
        Audioplayer_Activity activity = open(1);
        String tagged = activity.items.get(0).url;
        // Fake metadata is keyed to the URL with an empty header map; only artist and genre are
        // set, so album prints as null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Rap");
        // The third track's retriever throws, which drives the failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.items.get(2).url, new HashMap<>()),
                new IllegalArgumentException("unreadable"));

        trackAction(activity, 0, 3);
        // A progress dialog shows while the info loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        kit.until(() -> activity.trackInfoReady);
        assertNull(shadowOf(activity).getDialogById(Audioplayer_Activity.DIALOG_PROGRESS));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("tagged", shadowOf((AlertDialog) info).getTitle().toString());
        assertEquals("Artist: The Artist\nAlbum: null\nGenre: Rap\nPath: " + tagged,
                shadowOf((AlertDialog) info).getMessage().toString());

        trackAction(activity, 1, 3);
        kit.until(() -> activity.trackInfoReady && "plain".equals(activity.infoTitle));
        // With no metadata, the artist becomes the empty string and the path is the URL.
        assertEquals("", activity.infoArtist);
        assertEquals(activity.items.get(1).url, activity.infoPath);

        trackAction(activity, 2, 3);
        kit.until(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(Audioplayer_Activity.DIALOG_PROGRESS));
    }

    @Test
    public void airPlayAsksForTheReceiverSendsTheTrackAndShowsTheError() throws Exception {
        // Port 0 lets the stub pick a free port, which getPort reads back.
        receiver = new AirPlayReceiver(0);
        savePlaylist(2, "audio/one");
        Audioplayer_Activity activity = open(2);
        trackAction(activity, 0, 4);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("127.0.0.1:" + receiver.getPort());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        kit.until(() -> !receiver.played.isEmpty() && text(activity, R.id.now_playing).startsWith("Playing one on"));
        assertEquals(activity.items.get(0).url, receiver.played.get(0));

        // Stopping the receiver makes the second send fail, which exercises the error path.
        receiver.stop();
        receiver = null;
        trackAction(activity, 0, 4);
        kit.until(() -> activity.airPlayError != null);
        assertTrue(activity.airPlayError.startsWith("No AirPlay receiver answers"));
        assertEquals(activity.airPlayError, ShadowToast.getTextOfLatestToast());
    }
}
