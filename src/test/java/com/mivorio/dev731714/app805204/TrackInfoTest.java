/*
 * Tests the background tasks that read track tags and stream-server statistics, plus the info
 * dialog's fallback when tags fail. AsyncTask work is forced to run inline on execute, while
 * results are only delivered on idle(). Results therefore land in the shared got list in call
 * order, and a task cancelled before idle() delivers nothing. A local HTTP server records each
 * request's path and User-Agent and answers with the current page and status.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Serves every path with the page and status fields; its handler runs on the server's own
     * thread.
     */
    private HttpServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<String> agents = new ArrayList<>();
    /**
     * The default body is one comma-separated line, which the stats test expects read as listener
     * counts, status and bitrate followed by a title that itself holds a comma and an HTML entity.
     */
    private volatile String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + "12,1,30,100,9,128,Band - Song, Live &amp; Loud</body></html>";
    /**
     * Written by the test thread and read by the server thread, hence volatile; because tasks run
     * inline, a change affects only tasks executed after it.
     */
    private volatile int status = 200;

    /** Records what a task hands back, in order. */
    private final List<Object> got = new ArrayList<>();

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            got.add(info);
        }
    };

    private final MetadataFetchTask.DownloadListener2 statsListener = new MetadataFetchTask.DownloadListener2() {
        @Override
        public void onMetadata(TrackMetadata md) {
            got.add(md);
        }

        @Override
        public void onError(String url, int code) {
            // Records the URL and code as one string, so the tests can compare errors and metadata
            // in a single ordered list.
            got.add(url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Background work runs at once on the calling thread; results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int port() {
        return server.getAddress().getPort();
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio621866/playlist_5/track_1.wav");
        // The shadow retriever matches metadata by data source, so the key is built from this
        // asset's descriptor, start offset and length.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // The test expects the year field to be the first four characters of this date, "2019".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190512T000000.000Z");
        new AssetInfoTask(tagCallback).execute(tagged);
        // An asset without tags gives empty fields, not null.
        new AssetInfoTask(tagCallback).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio621866/playlist_5/track_2.wav"));
        idle();

        assertEquals(2, got.size());
        TrackInfo info = (TrackInfo) got.get(0);
        // Album artist feeds the artist field here, because no plain artist tag is set.
        assertEquals("Band|Album|2019", info.artist + "|" + info.album + "|" + info.year);
        TrackInfo empty = (TrackInfo) got.get(1);
        assertEquals("||", empty.artist + "|" + empty.album + "|" + empty.year);
    }

    @Test
    public void streamInfoTaskReadsRemoteTags() {
        String good = "http://127.0.0.1:" + port() + "/music/a.mp3";
        // Keyed by URL with an empty header map; a source built with different headers would not
        // match and no tags would be found.
        DataSource source = DataSource.toDataSource(good, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new StreamInfoTask(tagCallback).execute(good);
        // Neither a web URL nor a file: no info.
        new StreamInfoTask(tagCallback).execute("content://media/1");
        idle();

        assertEquals(2, got.size());
        TrackInfo info = (TrackInfo) got.get(0);
        assertEquals("Artist||1999", info.artist + "|" + info.album + "|" + info.year);
        // A content URI yields a null callback argument rather than an empty TrackInfo.
        assertNull(got.get(1));
    }

    @Test
    public void theScreenShowsTheItemsOwnTitleAndDescriptionWhenAFileGivesNoInfo() {
        String bad = "http://127.0.0.1:" + port() + "/missing.mp3";
        // Makes the retriever throw for this URL, so the screen's tag lookup fails and it must
        // fall back to the item's own fields.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("setDataSource failed"));
        // The screen binds both services: Robolectric answers a bind with the default binder unless one is
        // registered for its intent.
        Application app = RuntimeEnvironment.getApplication();
        Service audio = Robolectric.setupService(AudioService.class);
        Service cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio621866 screen = Robolectric.buildActivity(Audio621866.class).setup().get();
        // Set directly, before showDialog, because the dialog reads the item from this field.
        screen.gettingTrackInfoItem = new AudioItem(bad, TrackType.REMOTE, "Track 9", "About track 9");
        screen.showDialog(3);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 9", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("About track 9", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // With no tags, the artist row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void metadataFetchTaskReadsTheStatsPageOfTheStreamServer() {
        // The stream path, parameters and query are not what the task requests; the test expects
        // it to ask the same host and port for /7.html.
        String stream = "http://127.0.0.1:" + port() + "/live;stream.mp3?x=1";
        new MetadataFetchTask(statsListener).execute(stream);
        idle();

        assertEquals("/7.html", paths.get(0));
        // The task sends a browser-style User-Agent; the test checks only its prefix.
        assertTrue(agents.get(0).startsWith("Mozilla/"));
        assertEquals(1, got.size());
        TrackMetadata md = (TrackMetadata) got.get(0);
        assertEquals("12 1 30 100 9 128", md.currentListeners + " " + md.status + " " + md.peakListeners + " "
                + md.maxListeners + " " + md.uniqueListeners + " " + md.bitrate);
        // The title keeps its inner comma, and the entity is decoded to a plain ampersand.
        assertEquals("Band - Song, Live & Loud", md.getSongTitle());
    }

    @Test
    public void unusablePagesGiveTheStreamUrlWithCodeThenTheEmptyMetadata() {
        String stream = "http://127.0.0.1:" + port() + "/live";
        // Set before the first execute: with a 200 status and no stats line, the test expects
        // error code -3.
        page = "<html><body>not, the, stats, page</body></html>";
        new MetadataFetchTask(statsListener).execute(stream);
        // Changed between executes; this works only because each task has already finished its
        // request inline.
        status = 404;
        new MetadataFetchTask(statsListener).execute(stream);
        // A non-HTTP scheme makes no request and is expected to give -1, like the 404.
        new MetadataFetchTask(statsListener).execute("rtsp://127.0.0.1/live");
        idle();

        // Each failing task adds two entries: the URL with its code, then the shared empty
        // TrackMetadata, which assertSame checks by identity.
        assertEquals(6, got.size());
        assertEquals(stream + " -3", got.get(0));
        assertSame(TrackMetadata.empty(), got.get(1));
        assertEquals(stream + " -1", got.get(2));
        assertSame(TrackMetadata.empty(), got.get(3));
        assertEquals("rtsp://127.0.0.1/live -1", got.get(4));
        assertSame(TrackMetadata.empty(), got.get(5));
    }

    @Test
    public void cancelledTasksDeliverNothing() throws Exception {
        MetadataFetchTask fetch = new MetadataFetchTask(statsListener);
        fetch.execute("http://127.0.0.1:" + port() + "/live");
        AssetInfoTask tags = new AssetInfoTask(tagCallback);
        tags.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio621866/playlist_5/track_1.wav"));
        StreamInfoTask file = new StreamInfoTask(tagCallback);
        file.execute("http://127.0.0.1:" + port() + "/a.mp3");
        // The screens keep the running task in a TrackInfoTask field and cancel it from there.
        for (TrackInfoTask task : new TrackInfoTask[] {fetch, tags, file}) {
            // Background work has already run inline, but cancelling before idle() makes AsyncTask
            // call onCancelled instead of onPostExecute, so no callback fires.
            task.cancel(true);
        }
        idle();

        assertTrue(got.isEmpty());
    }
}
