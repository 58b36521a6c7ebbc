/*
 * Drives FileDownloader through CacheTestKit: each request carries FROM_URI, TO_PATH and
 * ACCEPT_HEADER extras under the shared prefix, the kit pumps the service, and the tests read the
 * outcome broadcasts and the files on disk. The cases are a complete download with its progress
 * and Accept header, invalid parameters, an existing file kept when OVERWRITE is false, a folder
 * target named from the URL path, and cancellation by timestamp of a download held open at the
 * server's gate.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extra names add "extra." to the shared action prefix.
     */
    private static final String X = CacheTestKit.P + "extra.";
    private CacheTestKit kit;
    private File dir;

    @Before
    public void setUp() throws Exception {
        kit = new CacheTestKit();
        dir = kit.app.getCacheDir();
    }

    @After
    public void tearDown() {
        kit.close();
    }

    private Intent request(String from, File to) {
        Intent intent = new Intent(kit.app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", from);
        intent.putExtra(X + "TO_PATH", to.getPath());
        // The server records the last Accept header, which the first test checks.
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        return intent;
    }

    @Test
    public void downloadsToPathWithBroadcasts() throws Exception {
        File to = new File(dir, "a.mp3");
        kit.app.startService(request(kit.url("/audio/a.mp3"), to));

        Intent downloaded = kit.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(1, kit.count("FileDownloader.broadcast.DOWNLOADING"));
        Intent progress = kit.last("FileDownloader.broadcast.PROGRESS");
        // The final progress broadcast reports both counters at the full 5000 bytes.
        assertEquals(CacheTestKit.BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(CacheTestKit.BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(CacheTestKit.BODY, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", kit.accept);
    }

    @Test
    public void missingParametersExistingFilesAndFolders() throws Exception {
        // A null source is enough to trigger the invalid-parameters error.
        kit.app.startService(request(null, new File(dir, "x.mp3")));
        Intent error = kit.await("FileDownloader.broadcast.ERROR");
        assertEquals(kit.app.getString(R.string.error_invalid_parameters), error.getStringExtra(X + "ERROR_MESSAGE"));

        File existing = new File(dir, "old.mp3");
        Files.write(existing.toPath(), "old".getBytes());
        // With OVERWRITE false and an existing target, the service reports DOWNLOADED without
        // DOWNLOADING, and the file keeps its "old" content.
        kit.app.startService(request(kit.url("/audio/old.mp3"), existing).putExtra(X + "OVERWRITE", false));
        kit.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
        assertEquals(0, kit.count("FileDownloader.broadcast.DOWNLOADING"));

        // The target is a folder here, so the file is named from the URL path with the query
        // dropped: track.mp3.
        kit.app.startService(request(kit.url("/audio/track.mp3?x=1"), dir));
        // This is the second DOWNLOADED overall, because the skipped download above already sent
        // one.
        Intent downloaded = kit.await("FileDownloader.broadcast.DOWNLOADED", 2);
        assertEquals(new File(dir, "track.mp3").getAbsolutePath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertTrue(new File(dir, "track.mp3").exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(dir, "slow.mp3");
        String from = kit.url("/slow/slow.mp3");
        // Start timestamp 200 orders this request against the two cancels below.
        kit.app.startService(request(from, to).putExtra(X + "TIMESTAMP", 200L));
        kit.await("FileDownloader.broadcast.DOWNLOADING");

        Intent cancel = new Intent(CacheTestKit.P + "FileDownloader.action.CANCEL", null, kit.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", from).putExtra(X + "TIMESTAMP", 100L);
        // A cancel stamped 100 predates the start at 200 and is ignored, so no CANCELLED appears
        // after a pump.
        kit.app.startService(cancel);
        kit.pump();
        assertEquals(0, kit.count("FileDownloader.broadcast.CANCELLED"));

        // A copy stamped 300, later than the start, cancels the running download.
        kit.app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 300L));
        assertEquals(from, kit.await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        // The service is destroyed before the gate opens; once the held transfer is released, the
        // test expects a second CANCELLED rather than DOWNLOADED or ERROR.
        kit.services.remove(FileDownloader.class.getName()).destroy();
        kit.gate.countDown();
        kit.await("FileDownloader.broadcast.CANCELLED", 2);
        assertFalse(to.exists());
        // Neither the target nor its .part file may remain after the cancel.
        assertFalse(new File(to.getPath() + ".part").exists());
        assertEquals(0, kit.count("FileDownloader.broadcast.DOWNLOADED") + kit.count("FileDownloader.broadcast.ERROR"));
    }
}
