/*
 * Exercises AudioCacheService through Robolectric, calling onStartCommand, onBind and the
 * service's own methods. Downloads come from a local HttpServer on a port the system picks. Its
 * three paths serve a full audio body, an HTML page, and a body that stalls after 1000 bytes until
 * the test releases it. Every cache broadcast is recorded in received, and each progress broadcast
 * records the progress value of the download notification at that moment. The tests then assert on
 * the status changes, files, notifications and broadcasts produced. mapRules tests AudioCacheMap
 * directly, without the service.
 */
package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renvolor.djvitaalviaakuramundur.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService and the services it drives, each started as Android starts it; downloads
 * come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the local broadcast actions the service sends; the receiver and the count and only
     * helpers add a suffix such as "DOWNLOADED".
     */
    private static final String CACHE = "com.renvolor.djvitaalviaakuramundur.AudioCache.broadcast.";
    private static final String EXTRA = "com.renvolor.djvitaalviaakuramundur.extra.";
    /**
     * 200000 bytes, filled in setUp with a repeating byte pattern so a truncated or shifted copy
     * fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[200000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<Integer> progressShown = new ArrayList<>();
    /**
     * Counted down by the slow handler once its first 1000 bytes are flushed, so a test knows that
     * download has started.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow handler until a test or tearDown counts it down, with a 10-second cap.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private ServiceRunner services;
    private AudioCacheService service;
    /**
     * Incremented for every onStartCommand call so each start gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // An HTML content type on a .mp3 path, to check that the service rejects a response by
            // its type, not by its name.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends part of the declared length and flushes it, so the client sees the
                // download in progress while the rest is held back.
                out.write(AUDIO, 0, 1000);
                out.flush();
                slowRequested.countDown();
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();

        services = new ServiceRunner(context);
        // Runs AsyncTasks on the calling thread, so their work is done by the time the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache("a", null);
        AudioCacheService.putCache("b", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(CACHE + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Created after the cache receiver is registered, so broadcasts sent during onCreate are
        // recorded too.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter progress = new IntentFilter("com.renvolor.djvitaalviaakuramundur.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receiver, so it sees the notification just posted.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);
    }

    @After
    public void tearDown() {
        // Frees any slow handler still waiting, so stopping the server is not held up by its
        // 10-second wait.
        releaseSlow.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileOnceAndAutoplays() throws Exception {
        String url = url("/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        CacheApi api = bind();

        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // The download runs in the foreground under the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // Exactly one pass through QUEUED, DOWNLOADING and DOWNLOADED for this url, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));
        assertEquals(1, count("DOWNLOADING"));
        assertEquals(1, count("DOWNLOADED"));
        String path = api.getFilePath(url);
        assertEquals(new File(api.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The download goes to path plus ".part"; the next line checks that this temporary file is
        // gone once the download ends.
        assertEquals(path + ".part", api.getTempPath(url));
        assertFalse(new File(api.getTempPath(url)).exists());
        assertTrue(api.isCached(url));
        assertEquals(Status.DOWNLOADED, service.getCacheItem(url).status);
        // The last progress shown equals the full 200000 bytes.
        assertEquals(AUDIO.length, (int) progressShown.get(progressShown.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // The autoplay PendingIntent was sent when the download finished.
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        received.clear();
        // A second request for a cached url still returns true, but only answers with
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(api.downloadFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, only("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndNeedsANetwork() throws Exception {
        String url = url("/page.mp3");
        // Returns true because the request is accepted; the HTML body then fails in the service
        // run that follows.
        assertTrue(service.download(url, false, false, null));
        services.runStartedServices();
        assertEquals(Status.ERROR, service.getCacheItem(url).status);
        assertTrue(only("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());

        // With no active network, download refuses at once, returns false and starts nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/track.mp3"), false, false, null));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsQueuedAndRunningDownloads() throws Exception {
        String running = url("/slow.mp3");
        String queued = url("/track.mp3");
        service.download(running, false, false, null);
        service.download(queued, false, false, null);
        // Two starts, one per queued download; the slow one then blocks the server until
        // releaseSlow.
        services.startNext();
        services.startNext();
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        // Delivers the status broadcasts posted while the slow download began.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.DOWNLOADING, service.getCacheItem(running).status);
        assertEquals(Status.QUEUED, service.getCacheItem(queued).status);

        service.cancelDownload(queued);
        service.cancelDownload(running);
        // Two more starts, for the work queued by the two cancels, before the slow body is
        // released.
        services.startNext();
        services.startNext();
        releaseSlow.countDown();
        ServiceRunner.idleAll();

        assertEquals(Status.CANCELLED, service.getCacheItem(running).status);
        assertEquals(Status.CANCELLED, service.getCacheItem(queued).status);
        // A cancelled running download leaves neither the final file nor its ".part" file.
        assertFalse(new File(service.getFilePath(running)).exists());
        assertFalse(new File(service.getTempPath(running)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndEvictionDeletesTheLeastRecentlyUsed() throws Exception {
        String url = url("/track.mp3");
        service.download(url, false, false, null);
        services.runStartedServices();
        String path = service.getFilePath(url);
        received.clear();

        // ACTION_DELETE for a cached url broadcasts DELETED with the file's path and removes the
        // file.
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", url));

        assertEquals(path, only("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        service.download(url, false, false, null);
        services.runStartedServices();
        path = service.getFilePath(url);
        received.clear();
        // Adding defaultCacheSize() new READY entries fills the cache, so the least recently used
        // entry, the downloaded url, is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("https://example.com/" + i, Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Eviction broadcasts DELETED by url, deletes the file and drops the entry.
        assertEquals(url, only("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(url));

        service.download(url, false, false, null);
        services.runStartedServices();
        path = service.getFilePath(url);
        assertTrue(service.removeCachedFile(url));
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After removeCachedFile, onDestroy and a looper idle, the downloaded file no longer
        // exists.
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveWritesTheCacheAndLoadReadsItBack() throws Exception {
        service.switchCache("a");
        services.runStartedServices();
        // Switching to "a" before any file of that name exists gives exactly one ERROR broadcast.
        assertEquals("", only("ERROR").getStringExtra(EXTRA + "FILE"));

        service.setSizeAndStatus("https://example.com/x.mp3", 42, Status.READY);
        received.clear();
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals("a", only("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(context.getFileStreamPath("a").exists());

        context.getFileStreamPath("a").delete();
        // With EXTRA_ONLY_IF_CHANGED and nothing changed since the last save, the deleted file is
        // not written again; the plain save on the next line writes it back.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertFalse(context.getFileStreamPath("a").exists());
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));

        service.setStatus("https://example.com/x.mp3", Status.ERROR);
        received.clear();
        // Loading "a" restores the saved READY status and size 42 over the ERROR set just before.
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a"));
        assertEquals("a", only("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(Status.READY, service.getCacheItem("https://example.com/x.mp3").status);
        assertEquals(42, service.getCacheItem("https://example.com/x.mp3").size);
    }

    @Test
    public void switchSavesAndActivatesAndMergeAddsAndDeletesTheFile() throws Exception {
        writeCache("b", "https://example.com/b.mp3");
        writeCache("m", "https://example.com/m.mp3");
        service.switchCache("a");
        service.setStatus("https://example.com/a.mp3", Status.READY);
        services.runStartedServices();

        // Switching away from "a" saves it to its file first, then loads "b" in its place.
        service.switchCache("b");
        services.runStartedServices();
        assertTrue(AudioCacheMap.readFile(context.getFileStreamPath("a"), 10).contains("https://example.com/a.mp3"));
        assertEquals("b", only("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.containsItem("https://example.com/b.mp3"));
        assertFalse(service.containsItem("https://example.com/a.mp3"));

        // Merging "m" adds its entry to the current cache, keeps the existing ones and deletes
        // file "m".
        service.mergeCache("m");
        services.runStartedServices();
        assertTrue(service.containsItem("https://example.com/m.mp3"));
        assertTrue(service.containsItem("https://example.com/b.mp3"));
        assertFalse(context.getFileStreamPath("m").exists());
        writeCache("m", "https://example.com/m2.mp3");
        service.mergeCache("m");
        // The second merge of a newly written "m" starts no service.
        assertNull(shadowOf(context).getNextStartedService());

        // Switching back to "a" has its entries in place at once, with no service run, and drops
        // those of "b".
        service.switchCache("a");
        assertTrue(service.containsItem("https://example.com/a.mp3"));
        assertFalse(service.containsItem("https://example.com/b.mp3"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        // The download is queued in cache "a", and the switch to "b" happens before any service
        // work runs.
        service.switchCache("a");
        services.runStartedServices();
        String url = url("/track.mp3");
        service.download(url, false, false, null);
        service.switchCache("b");
        received.clear();

        services.runStartedServices();

        // The finished download is recorded in the saved file of "a", the cache it started in, not
        // in the current cache "b".
        AudioCacheMap a = AudioCacheMap.readFile(context.getFileStreamPath("a"), 10);
        assertTrue(a.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(a.getFilePath(url)).toPath()));
        assertFalse(service.containsItem(url));
        assertEquals(url, only("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundApiAnswersForItsEntries() {
        CacheApi api = bind();
        String url = "https://example.com/a.mp3";
        assertFalse(api.containsItem(url));
        assertEquals("", api.getFilePath(url));
        api.setSizeAndStatus(url, 7, Status.QUEUED);
        // setSize changes only the size, so the status stays QUEUED from the call before.
        api.setSize(url, 9);
        assertTrue(api.containsItem(url));
        assertFalse(api.isCached(url));
        // The downloaded flag alone makes the entry cached while its status is still QUEUED.
        api.setDownloadedFlag(url, true);
        assertTrue(api.isCached(url));
        assertEquals(9, service.getCacheItem(url).size);
        assertEquals(Status.QUEUED, service.getCacheItem(url).status);
        assertTrue(api.getCacheDirectory().startsWith(context.getFilesDir().getPath()));
    }

    @Test
    public void mapRules() {
        // A map of capacity 5 with no backing file; the listener is set directly on the field.
        AudioCacheMap map = new AudioCacheMap(5, null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (url, status) -> changes.add(url + " " + status);
        map.setStatus("u1", Status.QUEUED);
        // Setting the same status twice notifies once, and setSize on a new url notifies nothing,
        // so only one change is recorded.
        map.setStatus("u1", Status.QUEUED);
        map.setSize("u2", 3);
        assertEquals(List.of("u1 QUEUED"), changes);

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("u1", Status.ERROR);
        other.setSizeAndStatus("u3", 8, Status.DOWNLOADED);
        // Merging keeps this map's status for u1 over the other's ERROR, and adds u3 with its size
        // and status.
        map.merge(other);
        assertEquals(Status.QUEUED, map.getStatus("u1"));
        assertEquals(8, map.getItem("u3").size);
        assertEquals(Status.DOWNLOADED, map.getStatus("u3"));

        String name = map.createFileName("https://example.com/x.mp3?id=1");
        // The generated name keeps the ".mp3" extension though the url ends in a query string.
        assertTrue(name.endsWith(".mp3"));
        map.setFileName("u1", name);
        // Once the name is taken by u1, the same url yields a different name.
        assertFalse(name.equals(map.createFileName("https://example.com/x.mp3?id=1")));
    }

    private void writeCache(String name, String url) throws Exception {
        // Capacity 10, enough for the single entry written, with no backing file until writeFile.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(url, Status.READY);
        map.writeFile(context.getFileStreamPath(name));
    }

    private CacheApi bind() {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class));
        return binder.getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void start(Intent intent) throws Exception {
        // The flags are 0 and the start id is new for each call.
        service.onStartCommand(intent, 0, ++startId);
        services.runStartedServices();
    }

    private List<String> statusChanges(String url) {
        List<String> changes = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps, in the order received, the STATUS extra of each STATUS_CHANGE broadcast whose
            // FILE extra is this url.
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                changes.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return changes;
    }

    private int count(String broadcast) {
        int count = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + broadcast)) {
                count++;
            }
        }
        return count;
    }

    private Intent only(String broadcast) {
        // The failure message lists every recorded broadcast; the loop below returns the first
        // match, which is the only one.
        assertEquals(broadcast + " in " + received, 1, count(broadcast));
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + broadcast)) {
                return intent;
            }
        }
        throw new AssertionError();
    }
}
