package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of a PlaylistManager (LOAD, EXPAND, SAVE, CANCEL), run on every manager class;
 * -Dmanagers=621866,622034 limits the run.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix used to build the manager class names, the action and broadcast names, and
     * the extra keys.
     */
    private static final String P = "com.mivorio.dev731714.app805204.";
    /**
     * Extra keys carry no Audio id, unlike the actions and broadcasts, so the same keys are sent
     * to every manager.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Space-separated ids; each id names a class "Audio" + id + "_PlaylistManager" that the
     * constructor loads by reflection.
     */
    private static final String IDS = "324032 621682 621866 621867 621868 621869 621870 621871 621873 621874 621875"
            + " 621878 621879 621880 621882 621883 621884 621886 621887 621888 621889 621892 621893 621894 621896"
            + " 621898 621899 621900 621901 621903 621904 621906 621907 621908 621909 621910 621912 621913 621915"
            + " 621916 621917 621919 621920 621922 621923 621924 621927 621929 621932 621934 621936 621938 621939"
            + " 621943 621945 621947 621951 621955 621957 621959 621963 621965 621967 621969 621970 621972 621975"
            + " 622034 622038 622040 622042 622045 622049 622051 622052 622054 622057 622059 622061 622063 622065"
            + " 622067 622068 622070 622074 622076 622079 622081";
    /**
     * Every URL in the feed points at the fixed address and port that serve binds. The middle item
     * has no enclosure, and the other two each carry one audio enclosure.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\"><channel><title>Test feed</title><link>http://127.0.0.1:8765/</link>"
            + "<description>Feed description</description>"
            + "<image><url>http://127.0.0.1:8765/cover.png</url><link>http://127.0.0.1:8765/about</link></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /** Managers whose expander is given the list's repeat and shuffle modes. */
    private static final String KEEP_MODES = "621880 621909 621910 621915 621920 621922 621934 621959 622045";

    /**
     * The "{0}" label names each parameterized run after its manager id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // When the property is absent, every id runs. Otherwise ids must match the comma-split
        // tokens exactly, so a space after a comma would drop that id.
        String only = System.getProperty("managers");
        List<Object[]> ids = new ArrayList<>();
        for (String id : IDS.split(" ")) {
            if (only == null || Arrays.asList(only.split(",")).contains(id)) {
                ids.add(new Object[] {id});
            }
        }
        return ids;
    }

    /**
     * Prefix such as "com.mivorio.dev731714.app805204.Audio621866.PlaylistManager." that the
     * action and broadcast names are built on.
     */
    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled; run returns a copy so a later clear
     * does not change the returned list.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Strips prefix + "broadcast." from the action, leaving for example "PLAYLIST_LOADED".
            // A STATUS extra is appended after "=" so tests can compare the reason as well.
            String event = intent.getAction().substring((prefix + "broadcast.").length());
            if (intent.hasExtra(EXTRA + "STATUS")) {
                event += "=" + intent.getStringExtra(EXTRA + "STATUS");
            }
            events.add(event);
        }
    };
    private HttpServer server;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        prefix = P + "Audio" + id + ".PlaylistManager.";
        // Fails construction with ClassNotFoundException when an id has no matching manager class;
        // the cast is unchecked.
        managerClass = (Class<? extends IntentService>) Class.forName(P + "Audio" + id + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + event);
        }
        // Every category on an incoming intent must be listed in the filter, so broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps receivers from earlier parameter instances from adding events to
        // later runs.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (server != null) {
            // Stopping with no delay frees port 8765 for the next test's serve call.
            server.stop(0);
        }
    }

    /**
     * Builds a list with non-default shuffle and repeat modes and current index 2, so the
     * round-trip and KEEP_MODES checks can tell whether these values survived.
     */
    private Playlist staticList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio621866/playlist_5";
        builder.playlistId = Audio621866.class.getName();
        builder.author = "Earlier author";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist list = builder.fromResources(context, R.array.Audio621866_track_files,
                R.array.Audio621866_track_titles, R.array.Audio621866_track_descriptions,
                R.array.Audio621866_track_types).build();
        list.setCurrentIndex(2);
        return list;
    }

    private Intent intent(String action, String fileName) {
        // Targets the intent at managerClass explicitly. For CANCEL the FILENAME extra is null.
        Intent intent = new Intent(prefix + "action." + action, null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private Intent expandIntent() {
        // Because SAVE_AFTER_EXPANDING is true, a successful expansion is expected to broadcast
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio621866_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio621866_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio621866_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio621866_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent through a new manager and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        // Clearing first means the result holds only the broadcasts caused by this intent.
        events.clear();
        // handleIntent calls onHandleIntent on the test thread, so the job has finished before the
        // looper is idled.
        Robolectric.buildIntentService(managerClass, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so it must be idled before
        // events is copied.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(events);
    }

    /** Makes the saved static list the manager's current playlist. */
    private Playlist loadStaticList() throws IOException {
        Playlist list = staticList();
        new Playlist.PlaylistLoader(list).save(context, "saved.json");
        // Every later intent in a test relies on this load having made the static list the
        // manager's current playlist.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "saved.json")));
        return list;
    }

    private Playlist readBack(String fileName) throws IOException {
        // Reads the file straight through PlaylistLoader, without going through the manager, so
        // the saved content is checked on its own.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, fileName);
        return loader.getPlaylist(context);
    }

    private void serve(final int status, final CountDownLatch requested, final CountDownLatch release)
            throws Exception {
        // Retries the bind every 200 ms for up to 30 seconds, because an earlier test's server may
        // still hold the port; after that the BindException is rethrown.
        for (long end = System.currentTimeMillis() + 30000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/feed.xml", exchange -> {
            // When a latch is given, the handler signals that the request arrived and then blocks
            // for up to 10 seconds on release. This holds the expansion mid-fetch so a cancel can
            // reach it.
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // Sends the full feed body even with status 500, so the error test depends on the
            // status code rather than on the body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // the client went away (cancelled)
            }
        });
        server.start();
    }

    @Test
    public void loadFreshStaleMissingUnreadable() throws Exception {
        Playlist saved = loadStaticList();
        assertTrue(saved.isEqualTo(readBack("saved.json")));

        // Waiting 5 ms makes the file older than the 1 ms maximum age below, so the load reports
        // STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED=STALE"),
                run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED=NOT_FOUND"), run(intent("LOAD", "missing.json")));

        // Writes truncated JSON, which the manager must report as ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED=ERROR_LOADING"), run(intent("LOAD", "bad.json")));
    }

    @Test
    public void expandFetchesFeedAndSaves() throws Exception {
        loadStaticList();
        serve(200, null, null);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));

        Playlist expanded = readBack("expanded.json");
        assertEquals(Audio621866.class.getName(), expanded.id);
        assertEquals("Audio621866/playlist_5", expanded.folder);
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(1).isAsset());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        AudioItem episode = expanded.getItem(4);
        assertEquals("http://127.0.0.1:8765/ep2.mp3", episode.url);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertTrue(episode.isDownloadable());
        assertEquals("Earlier author", expanded.author);
        assertEquals("Feed description", expanded.description);
        assertEquals("http://127.0.0.1:8765/cover.png", expanded.imageUrl);
        assertEquals("http://127.0.0.1:8765/", expanded.link);
        // For example, "Audio621880_PlaylistManager".substring(5, 11) is "621880", which appears
        // in KEEP_MODES. Modes of managers not in that list are not asserted.
        if (KEEP_MODES.contains(managerClass.getSimpleName().substring(5, 11))) {
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        }
    }

    @Test
    public void failedFetchIsErrorExpanding() throws Exception {
        loadStaticList();
        serve(500, null, null);
        assertEquals(Arrays.asList("ERROR=ERROR_EXPANDING"), run(expandIntent()));
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        loadStaticList();
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serve(200, requested, release);
        events.clear();
        // The service is created without handleIntent. onHandleIntent is then invoked reflectively
        // on a worker thread so the test thread stays free to send CANCEL while the fetch is
        // blocked.
        final IntentService manager = Robolectric.buildIntentService(managerClass, expandIntent()).create().get();
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(manager, expandIntent());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The request arriving proves the expansion is in progress before the cancel is sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers CANCEL on the test thread while the worker is still blocked inside the feed
        // request.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        worker.join(10000);
        // Releasing after the join lets the blocked handler finish; its write may fail because the
        // client went away.
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is expected: no PLAYLIST_EXPANDED or PLAYLIST_SAVED may follow the
        // cancellation.
        assertEquals(Arrays.asList("ERROR=CANCELLED_EXPANDING"), events);
    }

    @Test
    public void cancelBeforeExpandReportsOnce() throws Exception {
        loadStaticList();
        events.clear();
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(managerClass, expandIntent()).create();
        // CANCEL arrives before the pending expand intent is handled, and the expected single
        // event rules out one report from the cancel plus another from the expand.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR=CANCELLED_EXPANDING"), events);
    }

    @Test
    public void saveThenLoadReadsBackEqual() throws Exception {
        Playlist list = loadStaticList();
        // The SAVE intent names only a file, so the manager must write its current playlist, the
        // one loadStaticList made current.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "copy.json")));
        Playlist copy = readBack("copy.json");
        assertTrue(list.isEqualTo(copy));
        // Index 2 and both modes come from staticList, so these checks confirm they survive a save
        // and reload.
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
    }
}
