/*
 * Exercises the audio cache service end to end under Robolectric against a local HTTP server: .wav
 * paths get a fixed 3000-byte body, other paths get a small HTML page, and paths starting with
 * /missing get a 404. Each test builds services through startService and issues commands, either
 * by calling methods directly or through onStartCommand. It then drives the worker IntentServices
 * those commands start, together with the main looper, through runWorkers. Finally it checks the
 * files on disk, the cache item state, the foreground status and the local broadcasts the receiver
 * collected in order.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService with FileDownloader and its loader/saver, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache file name used as the shared cache; the first test also reads it back directly through
     * AudioCacheLoader.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Second cache file name, whose records the last test folds into the shared cache with
     * mergeFile.
     */
    private static final String SCREEN = "Audio621866_cache.dat";
    /**
     * Body served for every .wav path; setUp fills it with 7s so a downloaded file can be compared
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Every local broadcast the receiver gets, in arrival order; tests clear it just before the
     * step they check.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each service built by startService, kept so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The background work of AsyncTasks runs inline on the calling thread, so loader and saver
        // work does not wait on a real executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both cache names are registered with null before each test, as the last test also does
        // between its two runs.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body depends only on the suffix and the status only on the prefix, so
            // /missing.wav returns 404 together with the 3000 audio bytes.
            byte[] body = path.endsWith(".wav") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
            // The exact body length is sent, so the client sees a fixed Content-Length rather than
            // chunked data.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // The filter holds the default category, so broadcasts that carry CATEGORY_DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Services are destroyed before the receiver is unregistered, so broadcasts sent while
        // they shut down can still arrive.
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService startService() {
        // The service is created but neither started nor bound; the tests call its methods or
        // onStartCommand themselves.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        return c.get();
    }

    /** Runs the worker services the cache service started, and delivers their broadcasts, until all is done. */
    @SuppressWarnings("unchecked")
    private void runWorkers() throws Exception {
        // Running a worker or idling the looper can start more services, so the loop repeats until
        // idling leaves none pending.
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The worker class is loaded by the name in the intent's component, and the cast
                // assumes it is an IntentService subclass.
                Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(cls, intent).create().handleIntent();
            }
            // Idling delivers the local broadcasts and other tasks the workers posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private static Intent command(String action, String url) {
        // The target URL travels in EXTRA_FROM_URI, the extra these tests give every
        // ACTION_DOWNLOAD and ACTION_DELETE command.
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void downloadFetchesRecordsSavesAndBroadcasts() throws Exception {
        AudioCacheService svc = startService();
        // Whatever the first switch starts is run, and the broadcasts it caused are cleared, so
        // only the download's broadcasts are counted.
        svc.switchFile(SHARED);
        runWorkers();
        received.clear();
        String url = base + "a.wav";

        svc.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // The first service started must be the downloader, which shows the download itself runs
        // outside the cache service.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // called directly, so the broadcasts wait in the main looper
        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).runOneTask(); // DOWNLOADING
        shadowOf(Looper.getMainLooper()).runOneTask(); // PROGRESS
        // After the progress task the bar reads 3000 of 3000, the full length of the served body.
        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The remaining looper tasks, and any workers they start, run here before the file and the
        // record are checked.
        runWorkers();

        File file = new File(svc.getFilePath(url));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        CacheItem item = svc.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADED), receivedActions());
        // The broadcast's EXTRA_TO_PATH must equal the path that getFilePath gives for the URL.
        assertEquals(file.getPath(), received.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // the record was saved to the shared cache file
        assertTrue(AudioCacheLoader.readCache(app, SHARED).isDownloaded(url));

        // asked again, it answers from the cache and leaves the foreground
        received.clear();
        // This time download() is called directly instead of through onStartCommand.
        svc.download(url);
        runWorkers();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ALREADY_IN_CACHE), receivedActions());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void failingDownloadsEndInErrorBroadcastAndState() throws Exception {
        AudioCacheService svc = startService();
        svc.switchFile(SHARED);
        runWorkers();
        // an HTTP error, and a web page where audio was asked for
        for (String url : Arrays.asList(base + "missing.wav", base + "page")) {
            received.clear();
            svc.download(url);
            runWorkers();
            // The URL is the assertion message, so a failure shows which of the two cases broke.
            assertEquals(url, Arrays.asList(AudioCacheService.BROADCAST_ERROR), receivedActions());
            assertTrue(received.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains(url));
            assertEquals(CacheItem.CacheState.ERROR, svc.getCacheItem(url).state);
            assertFalse(svc.getCacheItem(url).cached);
            assertFalse(new File(svc.getFilePath(url)).exists());
        }
        // After both failures the service has left the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndReportsFailure() throws Exception {
        AudioCacheService svc = startService();
        svc.switchFile(SHARED);
        String url = base + "a.wav";
        svc.download(url);
        runWorkers();
        File file = new File(svc.getFilePath(url));
        assertTrue(file.exists());
        received.clear();

        // The delete goes through onStartCommand with its own start id.
        svc.onStartCommand(command(AudioCacheService.ACTION_DELETE, url), 0, 2);
        runWorkers();
        assertFalse(file.exists());
        assertFalse(svc.getCacheItem(url).cached);
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_DELETED), receivedActions());

        // a cached file that cannot be deleted (here a non-empty directory in its place)
        svc.download(url);
        runWorkers();
        file = new File(svc.getFilePath(url));
        // Each of the three steps must succeed for the setup to hold: delete the file, create a
        // directory in its place, then put a file inside it.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        received.clear();
        svc.onStartCommand(command(AudioCacheService.ACTION_DELETE, url), 0, 3);
        runWorkers();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ERROR), receivedActions());
        // The error text is the unable_to_delete_file string formatted with the file's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                received.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // After a failed delete the item is still marked as cached.
        assertTrue(svc.getCacheItem(url).cached);
    }

    @Test
    public void firstSwitchKeepsWhatWasRecordedBeforeIt() throws Exception {
        AudioCacheService svc = startService();
        String url = base + "a.wav";
        svc.setItemState(url, CacheItem.CacheState.STOPPED);
        svc.switchFile(SHARED);
        runWorkers();
        assertEquals(CacheItem.CacheState.STOPPED, svc.getCacheItem(url).state);
    }

    @Test
    public void nextRunReadsRecordsAndMergesScreenFileOnce() throws Exception {
        String shared = base + "a.wav";
        String screen = base + "b.wav";
        // first run: a record in the screen's own file, a download in the shared one
        AudioCacheService first = startService();
        first.switchFile(SCREEN);
        // The state is set while the screen file is active, so it belongs to that file rather than
        // to the shared one.
        first.setItemState(screen, CacheItem.CacheState.STOPPED);
        first.switchFile(SHARED);
        first.download(shared);
        runWorkers();
        String path = first.getFilePath(shared);
        // The first service is destroyed and the work it leaves is run; then both names are
        // registered with null again, so the second service starts the way a new run would.
        services.remove(0).destroy();
        runWorkers();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);

        AudioCacheService next = startService();
        next.switchFile(SHARED);
        runWorkers();
        assertTrue(next.isDownloaded(shared));
        // The path matches the first run's, so the file is found where the first service stored
        // it.
        assertEquals(path, next.getFilePath(shared));

        next.mergeFile(SCREEN);
        runWorkers();
        assertEquals(CacheItem.CacheState.STOPPED, next.getCacheItem(screen).state);
        assertTrue(next.isDownloaded(shared));
        // After the merge the screen file no longer exists in app storage.
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        next.mergeFile(SCREEN);
        // A second merge of the same name starts no worker.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
