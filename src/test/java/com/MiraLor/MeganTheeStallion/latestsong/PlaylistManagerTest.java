/*
 * Robolectric tests drive three playlist-manager IntentServices through expand, save and load, and
 * check the local broadcasts they send, the status they keep in shared preferences and the current
 * playlist they share with AudioService. listen collects every broadcast under a service's action
 * prefix into received, and await and last idle the main looper so those broadcasts are delivered
 * before they are read. roundTrip starts a service with an EXPAND that also saves, then clears the
 * current playlist, starts a LOAD and compares the result with the screen's string arrays. The
 * other tests call onHandleIntent directly so that failure, cancel and status paths run
 * synchronously on the test thread.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** The extra keys of the two ...c24 and ...bed1 services, and of Audioplayer_PlaylistManager. */
    private static final String EXTRA = "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.extra.";
    /**
     * Prefix that the tests use for extra keys whenever they build intents for
     * Audioplayer_PlaylistManager; it differs from EXTRA only in its package segment.
     */
    private static final String EXTRA_332 = "com.example.MeganTheeStallion.latestsong.PlaylistManager.extra.";

    /**
     * Shared by every helper for resources, shared preferences and private files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast delivered to a receiver from listen, in arrival order; last reads its end,
     * while await scans from the start, so an earlier broadcast with the same action also
     * satisfies await.
     */
    private final List<Intent> received = new ArrayList<>();

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if each of its categories is in the filter, so adding
        // DEFAULT lets intents carrying CATEGORY_DEFAULT through as well as intents with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The prefix must end with a dot, e.g. "x." gives "x.broadcast.PLAYLIST_LOADED".
            filter.addAction(prefix + "broadcast." + name);
        }
        // LocalBroadcastManager hands broadcasts to receivers on the main looper, so received only
        // grows when a test idles that looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Idles the main looper until a broadcast with this action has arrived from the worker. */
    private Intent await(String action) throws InterruptedException {
        // The worker thread that IntentService starts does the work, so this loop polls every 10
        // ms and fails through assertTrue once ten seconds have passed without the action.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            assertTrue("no broadcast " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Used after direct onHandleIntent calls, whose broadcasts are already queued; it throws
     * IndexOutOfBoundsException if nothing has arrived.
     */
    private Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * For example, screen "s" and name "files" look up "Audioplayer_s_files"; getIdentifier
     * returns 0 when no such array resource exists.
     */
    private int array(String screen, String name) {
        return app.getResources().getIdentifier("Audioplayer_" + screen + "_" + name, "array", app.getPackageName());
    }

    /**
     * No target class is set here; roundTrip adds one before starting the service, while direct
     * onHandleIntent calls need none.
     */
    private Intent expandIntent(String prefix, String extra, String screen) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", array(screen, "files"))
                .putExtra(extra + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", array(screen, "track_types"));
    }

    /**
     * The screen's way: set a playlist current, EXPAND it from the screen's arrays and save it,
     * then LOAD the file back; AudioService, playing a playlist of that id, follows each step.
     */
    private void roundTrip(Class<? extends IntentService> service, String prefix, String extra, String screen,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent, Intent load) throws Exception {
        listen(prefix);
        // The id comes from the screen name, so each round trip uses its own id.
        Playlist original = new Playlist("id-" + screen, "Songs");
        original.description = "description";
        original.artwork = "artwork";
        original.creator = "creator";
        original.category = "category";
        setCurrent.accept(original);
        // A different object with the same id, so the assertSame after the expand shows the
        // service swapped in its own current playlist.
        AudioService.playlist = new Playlist(original.id, "playing");
        Intent expand = expandIntent(prefix, extra, screen).setClass(app, service)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true).putExtra(extra + "FILENAME", screen + ".json");
        // Flags 0 and start id 1; the work then runs on the service's worker, so results arrive
        // only through broadcasts.
        Robolectric.buildService(service, expand).create().startCommand(0, 1);
        assertEquals(original.id, await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(screen + ".json", await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        assertSame(getCurrent.get(), AudioService.playlist);

        // With the current playlist cleared, the checks after the LOAD show that the LOAD set it.
        setCurrent.accept(null);
        Robolectric.buildService(service, load).create().startCommand(0, 1);
        assertEquals(original.id, await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Songs", loaded.name);
        // Joining the four fields lets one assertion check them all.
        assertEquals("description artwork creator category",
                loaded.description + " " + loaded.artwork + " " + loaded.creator + " " + loaded.category);
        String[] files = app.getResources().getStringArray(array(screen, "files"));
        String[] titles = app.getResources().getStringArray(array(screen, "titles"));
        String[] descriptions = app.getResources().getStringArray(array(screen, "descriptions"));
        // titles and descriptions are read at the same index as files, so they must hold at least
        // as many entries.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = loaded.tracks.get(i);
            // Every expanded track is expected to carry the track type "audio".
            assertEquals(files[i] + titles[i] + descriptions[i] + "audio", track.file + track.title + track.description + track.trackType);
        }
    }

    @Test
    public void playlistManagerExpandsSavesAndLoads() throws Exception {
        roundTrip(Audioplayer_PlaylistManager.class, Audioplayer_PlaylistManager.getActionPrefix(), EXTRA_332,
                "1588227332_ea9dc96a6c", Audioplayer_PlaylistManager::setCurrentPlaylist,
                Audioplayer_PlaylistManager::getCurrentPlaylist,
                Audioplayer_PlaylistManager.createLoadIntent(app, "1588227332_ea9dc96a6c.json"));
    }

    @Test
    public void playlistManager0df4718c24ExpandsSavesAndLoads() throws Exception {
        roundTrip(Audioplayer_1588227094_0df4718c24_PlaylistManager.class,
                Audioplayer_1588227094_0df4718c24_PlaylistManager.getActionPrefix(), EXTRA, "1588227094_0df4718c24",
                Audioplayer_1588227094_0df4718c24_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588227094_0df4718c24_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588227094_0df4718c24_PlaylistManager.createLoadIntent(app, "1588227094_0df4718c24.json"));
    }

    @Test
    public void playlistManagerC43d89bed1ExpandsSavesAndLoads() throws Exception {
        // This class builds its load intent with buildLoadIntent, where the other two use
        // createLoadIntent.
        roundTrip(Audioplayer_1588227739_c43d89bed1_PlaylistManager.class,
                Audioplayer_1588227739_c43d89bed1_PlaylistManager.getActionPrefix(), EXTRA, "1588227739_c43d89bed1",
                Audioplayer_1588227739_c43d89bed1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1588227739_c43d89bed1_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588227739_c43d89bed1_PlaylistManager.buildLoadIntent(app, "1588227739_c43d89bed1.json"));
    }

    @Test
    public void failedLoadsSavesAndExpandsAnswerTheirStatus() throws Exception {
        listen(Audioplayer_1588227739_c43d89bed1_PlaylistManager.getActionPrefix());
        Audioplayer_1588227739_c43d89bed1_PlaylistManager.setCurrentPlaylist(null);
        Playlist playlist = new Playlist("old", "Old songs");
        playlist.tracks.add(new Playlist.Track("/data/old.mp3", "Old", "An old song", "audio"));
        Playlist.PlaylistStorage old = new Playlist.PlaylistStorage(playlist);
        old.timestamp -= 25 * 60 * 60 * 1000L; // older than the default max age of one day
        old.save(app, "old.json");
        // A truncated JSON object, so parsing fails and the load reports ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes());
        }
        Audioplayer_1588227739_c43d89bed1_PlaylistManager service =
                Robolectric.buildService(Audioplayer_1588227739_c43d89bed1_PlaylistManager.class).create().get();
        // Each pair is a file name and the status expected both in the NOT_LOADED broadcast and in
        // the status that readStatus returns afterwards.
        String[][] cases = {{"missing.json", "NOT_FOUND"}, {"old.json", "STALE"}, {"corrupt.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            // A direct call runs synchronously on the test thread, so last only has to idle the
            // looper to see its broadcast.
            service.onHandleIntent(new Intent(Audioplayer_1588227739_c43d89bed1_PlaylistManager.ACTION_LOAD)
                    .putExtra(Audioplayer_1588227739_c43d89bed1_PlaylistManager.EXTRA_FILENAME, c[0]));
            assertEquals(Audioplayer_1588227739_c43d89bed1_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
            assertEquals(c[1], last().getStringExtra(Audioplayer_1588227739_c43d89bed1_PlaylistManager.EXTRA_STATUS));
            assertEquals(LoadStatus.valueOf(c[1]), Audioplayer_1588227739_c43d89bed1_PlaylistManager.readStatus(app));
        }
        // These intents carry no extras at all, and each action is expected to answer with
        // BROADCAST_ERROR and its own error status.
        String[][] errors = {{"action.LOAD", "ERROR_LOADING"}, {"action.SAVE", "ERROR_SAVING"}, {"action.EXPAND", "ERROR_EXPANDING"}};
        for (String[] e : errors) {
            service.onHandleIntent(new Intent(Audioplayer_1588227739_c43d89bed1_PlaylistManager.getActionPrefix() + e[0]));
            assertEquals(Audioplayer_1588227739_c43d89bed1_PlaylistManager.BROADCAST_ERROR, last().getAction());
            assertEquals(e[1], last().getStringExtra(Audioplayer_1588227739_c43d89bed1_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    public void cancelEndsTheLoadAndTheExpandUnderWay() throws Exception {
        listen(Audioplayer_PlaylistManager.getActionPrefix());
        Playlist current = new Playlist("current", "Current");
        Audioplayer_PlaylistManager.setCurrentPlaylist(current);
        new Playlist.PlaylistStorage(new Playlist("saved", "Saved")).save(app, "saved.json");
        // create().get() starts no command, so no intent is worked until the test hands one to
        // onHandleIntent.
        Audioplayer_PlaylistManager service = Robolectric.buildService(Audioplayer_PlaylistManager.class).create().get();
        // The CANCEL reaches onStartCommand while the LOAD and the EXPAND are still to be worked.
        service.onStartCommand(new Intent(Audioplayer_PlaylistManager.ACTION_CANCEL), 0, 1);

        service.onHandleIntent(Audioplayer_PlaylistManager.createLoadIntent(app, "saved.json"));
        assertEquals(Audioplayer_PlaylistManager.BROADCAST_ERROR, last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(Audioplayer_PlaylistManager.EXTRA_STATUS));
        // Recording the count lets the next checks prove that the cancelled EXPAND sent exactly
        // one broadcast.
        int errors = received.size();
        service.onHandleIntent(expandIntent(Audioplayer_PlaylistManager.getActionPrefix(), EXTRA_332, "1588227332_ea9dc96a6c"));
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(Audioplayer_PlaylistManager.EXTRA_STATUS));
        assertEquals(errors + 1, received.size());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audioplayer_PlaylistManager.readStatus(app));
        // Neither the cancelled LOAD nor the cancelled EXPAND replaced the current playlist.
        assertSame(current, Audioplayer_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void isCallsFollowTheSavedStatus() {
        // Before any status has been written, readStatus returns UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, Audioplayer_PlaylistManager.readStatus(app));
        // The preferences file is named after the action prefix without its trailing dot, e.g.
        // "a.b." becomes "a.b".
        String prefs = Audioplayer_PlaylistManager.getActionPrefix().replaceAll("\\.$", "");
        String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each entry gives isLoading, isSaving and isExpanding for the status at the same index,
        // e.g. LOADING gives "true false false".
        String[] expected = {"true true true", "true false false", "false true false", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so readStatus sees the new value at once.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(LoadStatus.valueOf(statuses[i]), Audioplayer_PlaylistManager.readStatus(app));
            assertEquals(expected[i], Audioplayer_PlaylistManager.isLoading(app) + " "
                    + Audioplayer_PlaylistManager.isSaving(app) + " " + Audioplayer_PlaylistManager.isExpanding(app));
        }
    }
}
