/*
 * Robolectric tests of AudioCacheService, driven both through the AudioCacheManager its binder
 * returns and through start-command intents. Each test creates a fresh service and a CacheTestKit
 * subclass. That subclass also keeps the download notification whenever a progress broadcast
 * arrives. The tests wait for broadcasts by suffix and occurrence count, such as DOWNLOADED,
 * SAVED, ERROR, DELETED and LOADED. They then check cache state, files on disk, the foreground
 * state, broadcast autoplay intents and whether any further service was started.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.MiraLor.MeganTheeStallion.latestsong.CacheItem.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra and action names are the kit's prefix plus these suffixes, and every intent in the
     * tests is built from them.
     */
    private static final String X = CacheTestKit.P + "extra.";
    private static final String A = CacheTestKit.P + "AudioCache.action.";
    /**
     * Used wherever the size limit should not come into play.
     */
    private static final int SIZE = AudioCacheService.defaultCacheSize();
    /**
     * Static, so names stay unique across every test in the run.
     */
    private static int sCaches;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheManager cache;
    private CacheTestKit kit;
    /**
     * Null until the first FileDownloader progress broadcast; afterwards it is the download
     * notification as it was then.
     */
    private Notification progressNote;

    @Before
    public void setUp() throws Exception {
        // create runs only onCreate. The unchecked cast relies on onBind returning a ServiceBinder
        // that holds an AudioCacheManager.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = ((ServiceBinder<AudioCacheManager>) controller.get().onBind(new Intent())).getService();
        kit = new CacheTestKit() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The kit's own handling runs first, so its record of the broadcast is kept.
                super.onReceive(context, intent);
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
                    progressNote = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
            }
        };
    }

    @After
    public void tearDown() {
        // The service is destroyed before the kit is closed.
        controller.destroy();
        kit.close();
    }

    /** Makes a new named cache current; the registry is static, so each name is used once. */
    private String namedCache(int size) {
        // The counter is pre-incremented, so the first name is "cache1".
        String name = "cache" + ++sCaches;
        AudioCacheService.registerMap(name, new AudioCacheMap(size, null));
        cache.switchCache(name);
        return name;
    }

    private void command(String action, String extra, String value) {
        // Delivers the intent as a start command with flags 0 and start id 1.
        controller.withIntent(new Intent(A + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    /** A downloaded item whose file (a folder holding a file, when stuck) is on disk. */
    private File cachedFile(String key, boolean stuck) throws Exception {
        // The status is set before the path is asked for, and setItemDownloaded is called only
        // after the file exists.
        cache.setItemStatus(key, DownloadState.DOWNLOADED);
        File file = new File(cache.getFilePath(key));
        // For a stuck item, the cache path becomes a folder holding a one-byte file "x".
        // File.delete fails on a non-empty folder, so deleting that path cannot succeed.
        File written = stuck ? new File(file, "x") : file;
        written.getParentFile().mkdirs();
        Files.write(written.toPath(), new byte[1]);
        cache.setItemDownloaded(key, true);
        return file;
    }

    /** A cache file holding key downloaded, saved by AudioCacheSaver and no longer in memory. */
    private String savedCache(String key) throws Exception {
        String name = "saved" + ++sCaches;
        // A map built apart from the current cache, holding only key as downloaded.
        AudioCacheMap map = new AudioCacheMap(SIZE, null);
        map.setDownloaded(key, true);
        AudioCacheService.registerMap(name, map);
        kit.app.startService(new Intent(kit.app, AudioCacheSaver.class).putExtra(X + "FILENAME", name));
        // Waits for the saver to finish writing, before the map is dropped below.
        kit.await("AudioCacheSaver.broadcast.SAVED");
        // Registering null drops the map from memory, so a later load must read it from the file.
        AudioCacheService.registerMap(name, null);
        return name;
    }

    private PendingIntent autoplay() {
        // autoplayed recognises a sent broadcast by this action.
        return PendingIntent.getBroadcast(kit.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        // Robolectric records every broadcast the application sends, so this finds the autoplay
        // intent sent by the service.
        for (Intent intent : shadowOf(kit.app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    /**
     * A DOWNLOAD command with autoplay should fetch the body and record it as downloaded at
     * getFilePath. It should then save the cache under its name, stop the foreground and send the
     * autoplay broadcast. The progress notification's maximum should equal the body length,
     * showing the content length reached it.
     */
    @Test
    public void downloadByIntentFetchesSavesAndAutoplays() throws Exception {
        String name = namedCache(SIZE);
        String url = kit.url("/audio/one.mp3");
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay())).startCommand(0, 1);

        kit.await("AudioCache.broadcast.SAVED");
        assertEquals(url, kit.last("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheTestKit.BODY.length, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = kit.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(cache.getFilePath(url), path);
        assertEquals(CacheTestKit.BODY.length, new File(path).length());
        assertEquals(DownloadState.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(cache.isDownloaded(url));
        assertTrue(kit.app.getFileStreamPath(name).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(autoplayed());
    }

    /**
     * The first download completes. A second request for the same URL only reports
     * ALREADY_IN_CACHE. Offline, download returns false and starts no service. Back online, the
     * next URL downloads whole, with the second SAVED awaited.
     */
    @Test
    public void requestsThatEndAtOnceLeaveTheNextDownloadWhole() throws Exception {
        namedCache(SIZE);
        String url = kit.url("/audio/two.mp3");
        assertTrue(cache.download(url));
        kit.await("AudioCache.broadcast.SAVED");

        assertTrue(cache.download(url));
        kit.pump();
        assertEquals(url, kit.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));

        ConnectivityManager connectivity = (ConnectivityManager) kit.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String next = kit.url("/audio/three.mp3");
        assertFalse(cache.download(next));
        assertNull(shadowOf(kit.app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Thread.sleep(2);
        assertTrue(cache.download(next));
        kit.await("AudioCache.broadcast.SAVED", 2);
        assertTrue(cache.isDownloaded(next));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // OVERWRITE fetches a cached item again over its old file.
        Files.write(new File(cache.getFilePath(next)).toPath(), "old".getBytes());
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", next).putExtra(X + "OVERWRITE", true)).startCommand(0, 1);
        kit.await("AudioCache.broadcast.DOWNLOADED", 3);
        assertEquals(CacheTestKit.BODY.length, new File(cache.getFilePath(next)).length());
    }

    @Test
    public void httpErrorsEndInError() throws Exception {
        int errors = 0;
        // The first path should fail with a 404. The second is expected to be refused because its
        // content type is text/html.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            String url = kit.url(path);
            assertTrue(cache.download(url));
            Intent error = kit.await("AudioCache.broadcast.ERROR", ++errors);
            assertEquals(url, error.getStringExtra(X + "FILE"));
            // The error counter selects the expected text: "404" for the first path and
            // "text/html" for the second.
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(errors == 1 ? "404" : "text/html"));
            assertEquals(DownloadState.ERROR, cache.getCacheItem(url).status);
            // Neither failure may leave a file at the cache path.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    /**
     * Deleting a cached file should broadcast its path, remove it and reset the item to READY. The
     * stuck folder cannot be deleted, so the service should report the unable_to_delete_file
     * message and the item should stay downloaded.
     */
    @Test
    public void deleteByIntentRemovesTheFileOrReportsWhy() throws Exception {
        String key = kit.url("/audio/del.mp3");
        File file = cachedFile(key, false);
        command("DELETE", "FROM_URI", key);
        assertEquals(file.getPath(), kit.await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(key));
        assertEquals(DownloadState.READY, cache.getCacheItem(key).status);

        String stuck = kit.url("/audio/stuck.mp3");
        File folder = cachedFile(stuck, true);
        command("DELETE", "FROM_URI", stuck);
        Intent error = kit.await("AudioCache.broadcast.ERROR");
        assertEquals(kit.app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(stuck));
    }

    /**
     * With ONLY_IF_CHANGED, the first SAVE_CACHE writes the file. The repeat starts no further
     * service because nothing has changed.
     */
    @Test
    public void saveCacheThenLoadCacheRoundTrips() throws Exception {
        String name = namedCache(SIZE);
        String key = kit.url("/audio/rt.mp3");
        cache.setItemStatus(key, DownloadState.DOWNLOADED);
        cache.setItemDownloaded(key, true);
        Intent save = new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        controller.withIntent(save).startCommand(0, 1);
        kit.await("AudioCache.broadcast.SAVED");
        controller.withIntent(save).startCommand(0, 2);
        assertNull(shadowOf(kit.app).getNextStartedService());

        // Only the in-memory status is changed; LOAD_CACHE must bring back DOWNLOADED from the
        // saved file.
        cache.setItemStatusAt(key, 0, DownloadState.ERROR);
        command("LOAD_CACHE", "FILENAME", name);
        assertEquals(name, kit.await("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(DownloadState.DOWNLOADED, cache.getCacheItem(key).status);
        assertTrue(cache.isDownloaded(key));
    }

    /**
     * A status change should reach both the STATUS_CHANGE broadcast and the listener, exactly
     * once. Switching caches should load the other file, save the current one under its name and
     * leave only the loaded map's items.
     */
    @Test
    public void switchCacheSavesTheCurrentAndLoadsTheOther() throws Exception {
        String kept = kit.url("/audio/b.mp3");
        String other = savedCache(kept);
        String name = namedCache(SIZE);
        String key = kit.url("/audio/a.mp3");
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((k, status) -> heard.add(k + " " + status));
        cache.setItemStatus(key, DownloadState.QUEUED);
        kit.pump();
        assertEquals("QUEUED", kit.last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(key, kit.last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(X + "FILE"));
        assertEquals(List.of(key + " QUEUED"), heard);

        cache.switchCache(other);
        assertEquals(other, kit.await("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(name, kit.await("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(kit.app.getFileStreamPath(name).exists());
        assertTrue(cache.isDownloaded(kept));
        assertFalse(cache.containsItem(key));
    }

    /**
     * Merging a saved cache should add its downloaded item and keep the current item's ERROR
     * status, then delete the file. A second merge, with the file gone, starts no service.
     */
    @Test
    public void mergeAndDeleteTakesInASavedCache() throws Exception {
        String kept = kit.url("/audio/m.mp3");
        String saved = savedCache(kept);
        String key = kit.url("/audio/c.mp3");
        cache.setItemStatus(key, DownloadState.ERROR);

        cache.mergeAndDelete(saved);
        assertEquals(saved, kit.await("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isDownloaded(kept));
        assertEquals(DownloadState.ERROR, cache.getCacheItem(key).status);
        kit.until(() -> !kit.app.getFileStreamPath(saved).exists());
        cache.mergeAndDelete(saved);
        assertNull(shadowOf(kit.app).getNextStartedService());
    }

    /**
     * A download from the slow path is cancelled while it is running. The test destroys the
     * FileDownloader service, counts down the kit's gate and waits for the second CANCELLED
     * broadcast. It then expects the item CANCELLED, the foreground stopped and no file at the
     * path.
     */
    @Test
    public void cancelDownloadStopsItAndTheForeground() throws Exception {
        String url = kit.url("/slow/s.mp3");
        assertTrue(cache.download(url));
        kit.await("AudioCache.broadcast.DOWNLOADING");
        cache.cancelDownload(url);
        kit.await("FileDownloader.broadcast.CANCELLED");
        kit.services.remove(FileDownloader.class.getName()).destroy();
        kit.gate.countDown();
        kit.await("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(DownloadState.CANCELLED, cache.getCacheItem(url).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    /**
     * The download is queued for the first cache, which is switched away before it finishes.
     * Reloading that cache from its file must show the item downloaded at the broadcast path,
     * while the newer cache lacks it.
     */
    @Test
    public void downloadForAnotherCacheIsRecordedThere() throws Exception {
        String first = namedCache(SIZE);
        String url = kit.url("/audio/u.mp3");
        assertTrue(cache.enqueueDownload(url, false, true, autoplay()));
        namedCache(SIZE);

        String path = kit.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(autoplayed());
        assertFalse(cache.containsItem(url));
        AudioCacheService.registerMap(first, null);
        kit.app.startService(new Intent(kit.app, AudioCacheLoader.class).putExtra(X + "FILENAME", first));
        kit.await("AudioCacheLoader.broadcast.LOADED");
        assertTrue(AudioCacheService.findMap(first).isDownloaded(url));
        assertEquals(path, AudioCacheService.findMap(first).getFilePath(url));
    }

    /**
     * With a size of 1, the second downloaded file should push out the first. The DELETED
     * broadcast should carry the first file's URL and path, its file and item should be gone, and
     * the newer item should stay.
     */
    @Test
    public void mapPastItsSizeDeletesTheOldestFile() throws Exception {
        namedCache(1);
        String old = kit.url("/audio/old.mp3");
        String young = kit.url("/audio/young.mp3");
        File oldFile = cachedFile(old, false);
        cachedFile(young, false);
        Intent deleted = kit.await("AudioCache.broadcast.DELETED");
        assertEquals(old, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(oldFile.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(oldFile.exists());
        assertFalse(cache.containsItem(old));
        assertTrue(cache.isDownloaded(young));
    }
}
