/*
 * Supports the service tests with three parts that share one object: a loopback HTTP server that
 * serves a fixed 5000-byte body, a local-broadcast receiver that records matching intents in
 * arrival order, and a pump. The pump turns intents queued by startService into onStartCommand
 * calls on one controller per service class, then idles the main looper. Tests start services on
 * app, then call await or until, which loop over pump and count recorded broadcasts until the
 * wanted one arrives or 10 s pass. close must run after each test to release the gate, stop the
 * server, unregister the receiver and destroy the services.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a loopback HTTP server, a recorder of local broadcasts, and a pump that runs the
 * services the code starts (one live instance per class, as the system keeps) until a broadcast
 * arrives.
 */
class CacheTestKit extends BroadcastReceiver {
    /**
     * Prefix shared by every action and extra name; count and last prepend it, so callers pass
     * only the tail, such as "FileDownloader.broadcast.DOWNLOADED".
     */
    static final String P = "com.MiraLor.MeganTheeStallion.latestsong.";
    /**
     * Body served for every matched path; tests compare downloaded files and progress counts
     * against its 5000 bytes, which the handler sends in two halves of 2500.
     */
    static final byte[] BODY = new byte[5000];

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class name, created on first start and reused, so later intents
     * reach the same instance. Tests may remove and destroy an entry to end a service early.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Opened only once; it holds back the second half of /slow/ responses so a download stays in
     * flight until a test counts it down or close runs.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Accept header of the most recent request, written on a server thread and read by the test
     * thread, hence volatile.
     */
    volatile String accept;
    private final HttpServer server;
    /**
     * Incremented for each delivered intent so every onStartCommand call sees a distinct start id.
     */
    private int startId;

    /** /audio/*: BODY as audio/mpeg; /slow/*: half of BODY, then the rest once gate opens; /page.html; else 404. */
    CacheTestKit() throws Exception {
        // Port 0 picks a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = path.endsWith(".html");
            // Any path ending in .html is served too, with the same body labelled as HTML.
            if (!html && !path.startsWith("/audio/") && !path.startsWith("/slow/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any byte is sent, so on /slow/ the client
            // receives 2500 of 5000 bytes and then blocks until the gate opens.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                // The flush pushes the first half out before the wait, so the client can report
                // progress while the transfer is held.
                out.flush();
                if (path.startsWith("/slow/"))
                    gate.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (InterruptedException e) {
                // An interrupted gate wait surfaces as an unchecked failure of this exchange.
                throw new RuntimeException(e);
            }
        });
        // A cached pool lets a request blocked at the gate run beside others instead of stalling
        // the server's single dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers every pairing of five sources with eleven actions, 55 names in all; a
        // broadcast outside this set is not recorded.
        for (String source : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"})
            for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "CANCELLED",
                    "STATUS_CHANGE", "SAVED", "LOADED", "FILE_NOT_FOUND"})
                filter.addAction(P + source + ".broadcast." + action);
        // Broadcasts that carry CATEGORY_DEFAULT still match, since a filter must list every
        // category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** LocalBroadcastManager outlives a test, so every receiver leaves with it. */
    void close() {
        // Releases any handler still waiting at the gate before the server stops, so no thread
        // sits out the 10 s wait.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Counts by exact action; with one SAVED already recorded, await(..., 2) keeps pumping until a
     * second arrives.
     */
    int count(String action) {
        int n = 0;
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                n++;
        return n;
    }

    /**
     * Scans the whole list so the newest match wins; returns null when none has arrived.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                found = intent;
        return found;
    }

    /** Pumps until count broadcasts of action (e.g. "AudioCache.broadcast.SAVED") have arrived. */
    Intent await(String action, int count) throws Exception {
        until(() -> count(action) >= count);
        return last(action);
    }

    Intent await(String action) throws Exception {
        return await(action, 1);
    }

    /** Pumps until the condition holds, for at most 10 s. */
    void until(BooleanSupplier condition) throws Exception {
        // Checks the condition before each pump and sleeps 5 ms after it, giving server and worker
        // threads time to progress; on timeout, fail lists every recorded intent.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out; received " + received);
            pump();
        }
    }

    /** Runs the services started so far, then the main looper. */
    void pump() throws Exception {
        Intent started;
        // Pops started intents until none remain, so services started by other services during
        // this pass also run before the looper idles.
        while ((started = shadowOf(app).getNextStartedService()) != null)
            run(started);
        // Idling the main looper then delivers the local broadcasts and the posted work that the
        // services queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // Robolectric lists the screens' bindService intent (no action) among the started ones
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName()))
            return;
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // create runs onCreate only on the first start of a class.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // withIntent swaps in this intent, so startCommand delivers it rather than the intent the
        // controller was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
