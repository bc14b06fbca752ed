/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server, covering downloads,
 * refusals, deletion, and the saving, loading and merging of cache files, as seen through the
 * local broadcasts it sends. setUp resets shared statics through Host and starts collecting
 * broadcasts into received. It also serves a 20000-byte audio body and an HTML page. Each test
 * calls the service, then runs the intent services it started with Host.runStartedServices,
 * because Robolectric runs none itself. Assertions mostly read the newest broadcast through
 * last().
 */
package com.evsalix.wimbojuxsumaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.evsalix.wimbojuxsumaku.AudioCache.broadcast.";
    private static final String EXTRA = "com.evsalix.wimbojuxsumaku.extra.";

    private HttpServer server;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Must follow Host.reset, which replaces the LocalBroadcastManager singleton; a receiver
        // registered earlier would sit on the discarded instance and hear nothing.
        received = Host.receive(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes; the file length and the progress assertions compare against this size.
        serve("/track.mp3", "audio/mpeg", new byte[20000]);
        serve("/page.mp3", "text/html", "<html>a page</html>".getBytes("UTF-8"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing the body length sends a Content-Length header, so the client knows the full
            // size in advance.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : received) {
            // Each entry is the action suffix, the FILE extra and, only when present, the
            // ERROR_MESSAGE extra; a missing FILE extra prints as "null", as in "DOWNLOADED null".
            seen.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "FILE")
                    + (intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : ""));
        }
        return seen;
    }

    private String last() {
        // Throws rather than returning null when no broadcast has arrived yet.
        return seen().get(received.size() - 1);
    }

    private static AudioCacheService create() {
        // The service is created but not started or bound, so the tests call its methods directly.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadFetchesIntoTheCache() throws Exception {
        AudioCacheService service = create();
        final List<Notification> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.PROGRESS");
        // An IntentFilter matches only if it holds every category on the intent, so the default
        // category is added to accept intents that carry it.
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification at each progress broadcast, so the last entry
                // shows the final state.
                progress.add(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        Intent autoPlay = new Intent("autoplay");
        String uri = url("/track.mp3");

        // The PendingIntent wraps the "autoplay" broadcast, which the test later expects to have
        // been sent.
        assertTrue(service.download(uri, false, true, PendingIntent.getBroadcast(Host.app(), 0, autoPlay, PendingIntent.FLAG_IMMUTABLE)));
        // Runs the downloader service that download started; nothing is fetched until then.
        Host.runStartedServices();

        assertEquals("DOWNLOADED null", last());
        assertTrue(service.isCached(uri));
        assertEquals(20000, new File(service.getFilePath(uri)).length());
        // The autoplay intent being the first plain broadcast shows the pending intent fired after
        // the download.
        assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        Notification notification = progress.get(progress.size() - 1);
        assertEquals(20000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20000, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification names the file by the last segment of its URI.
        assertEquals("track.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertTrue(service.downloadDefault(uri));
        // Idling the main looper alone is enough here: an already cached URI is answered without
        // running any downloader.
        Host.idle();
        assertEquals("ALREADY_IN_CACHE null", last());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final AudioCacheService service = create();
        final String uri = url("/track.mp3");
        service.downloadDefault(uri);
        Host.runStartedServices();
        File file = new File(service.getFilePath(uri));
        // Going offline after the download shows that delete still succeeds without a network.
        offline();

        assertTrue(service.delete(uri));
        // DELETED arrives from other threads, so the test polls instead of checking once.
        Host.idleUntil(() -> last().startsWith("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadRefusals() throws Exception {
        AudioCacheService service = create();
        String page = url("/page.mp3");
        assertTrue(service.downloadDefault(page));
        Host.runStartedServices();
        assertEquals("ERROR " + page + " Unacceptable content type text/html", last());
        // The refused HTML body leaves no file at the cache path.
        assertFalse(new File(service.getFilePath(page)).exists());

        service.downloadDefault(url("/missing.mp3"));
        Host.runStartedServices();
        // No context prefix matches /missing.mp3, so the JDK server answers 404 Not Found.
        assertEquals("ERROR " + url("/missing.mp3") + " HTTP 404 Not Found", last());

        offline();
        // Offline, downloadDefault refuses at once and leaves the foreground state, with no
        // service started.
        assertFalse(service.downloadDefault(url("/track.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the service sees as being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().switchToFile("saved", false);
        first.get().cacheMap.setPath("http://a/1.mp3", "/music/1.mp3");
        first.get().setDownloadedFlag("http://a/1.mp3", true);
        // SAVE_CACHE is delivered through onStartCommand, as the system would deliver it, to write
        // the "saved" file.
        first.get().onStartCommand(new Intent("com.evsalix.wimbojuxsumaku.AudioCache.action.SAVE_CACHE"), 0, 1);
        Host.runStartedServices();
        assertEquals("SAVED null", last());
        first.destroy();
        // After the first service is destroyed and null is registered for "saved", the fresh
        // service below must report LOADED and find the entry that was written.
        AudioCacheService.registerCacheMap("saved", null);

        AudioCacheService service = create();
        service.switchToFile("saved", false);
        Host.runStartedServices();
        assertEquals("LOADED null", last());
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals("/music/1.mp3", service.getFilePath("http://a/1.mp3"));

        service.onStartCommand(new Intent("com.evsalix.wimbojuxsumaku.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "missing"), 0, 1);
        Host.runStartedServices();
        // "ERROR " means the FILE extra was empty and no ERROR_MESSAGE was sent, because seen()
        // appends both with nothing between them.
        assertEquals("ERROR ", last());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        AudioCacheService service = create();
        String uri = url("/track.mp3");
        service.switchToFile("other", false);
        service.downloadDefault(uri);
        // The download was queued while "other" was current, and the switch happens before the
        // downloader runs.
        service.switchToFile("current", false);
        Host.runStartedServices();

        assertTrue(seen().contains("DOWNLOADED null"));
        assertFalse(service.isCached(uri));
        // The entry lands in the "other" file, read here straight from disk, and not in the
        // current map.
        assertTrue(AudioCacheLoader.read(Host.app(), "other").isCached(uri));
    }

    @Test
    public void mergeAndDeleteTakesOverTheOldFile() throws Exception {
        AudioCacheService service = create();
        service.switchToFile("old", false);
        service.cacheMap.setPath("http://a/1.mp3", "/music/1.mp3");
        service.setDownloadedFlag("http://a/1.mp3", true);
        service.saveCache("old");
        Host.runStartedServices();
        // "old" now exists only on disk, holding 1.mp3, while the current map gets 2.mp3 below.
        AudioCacheService.registerCacheMap("old", null);
        service.switchToFile("current", false);
        service.cacheMap.setPath("http://a/2.mp3", "/music/2.mp3");
        service.setDownloadedFlag("http://a/2.mp3", true);

        // MERGE_AND_DELETE asks the loader to add the old file's entries to the current map and
        // then remove the file.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();

        assertEquals("LOADED null", last());
        assertTrue(service.isCached("http://a/1.mp3"));
        assertTrue(service.isCached("http://a/2.mp3"));
        // The file is removed after LOADED and off the main thread, so the test polls for it.
        Host.idleUntil(() -> !Host.app().getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(Host.app(), "old"));
    }
}
