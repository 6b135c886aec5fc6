/*
 * Exercises SetRingtoneService end to end under Robolectric: each test builds the service's
 * intent, runs its work synchronously, then idles the main looper so posted broadcasts and toasts
 * arrive. A local HTTP server stands in for remote tracks, and a local-broadcast receiver collects
 * the service's result actions into a shared list. assertSet reads the chosen default sound back
 * through the content resolver and clears that list, so each check sees only the broadcasts of the
 * call before it.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev731714.app805204.SetRingtoneService.";
    /**
     * An eight-byte body, so the remote test can compare the stored sound byte for byte with what
     * the server sent.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared action prefix, so the list holds short names such as
            // "RINGTONE_SET" or "ERROR".
            results.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port; the tests read it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /missing.wav, gets the server's
        // default 404, which drives the failure case.
        server.createContext("/tone.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, TONE.length);
                OutputStream out = exchange.getResponseBody();
                out.write(TONE);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Unregistering keeps the receiver, and the results list it writes, from outliving this
        // test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the sound is already stored
        // when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Broadcasts from LocalBroadcastManager and the toast are posted to the main looper;
        // without idling, results would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sound of that type is now a media store entry holding the track's bytes. */
    private void assertSet(int type, byte[] content) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // Only the authority is compared, so any row id in the external audio table passes.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
        assertArrayEquals(content, read(context.getContentResolver().openInputStream(uri)));
        // Exactly one broadcast is expected; an extra ERROR or a second RINGTONE_SET fails here.
        assertEquals(List.of("RINGTONE_SET"), results);
        results.clear();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        }
        finally {
            in.close();
        }
    }

    @Test
    public void copiesAnAssetTrackAndSetsItAsRingtone() throws IOException {
        setSound(new AudioItem("track_1.wav", TrackType.ASSET, "Track 1", ""), "Audio621682/playlist_4", RingtoneManager.TYPE_RINGTONE);

        assertSet(RingtoneManager.TYPE_RINGTONE, read(context.getAssets().open("Audio621682/playlist_4/track_1.wav")));
        assertEquals(context.getString(R.string.set_ringtone_done, context.getString(R.string.ringtone), "Track 1"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchesARemoteTrackAndReportsOneItCannotFetch() throws IOException {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        setSound(new AudioItem(base + "/tone.wav", TrackType.REMOTE, "Tone", ""), "", RingtoneManager.TYPE_NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, TONE);

        // The handler shown serves only /tone.wav, so this request fails, and the test expects an
        // ERROR broadcast and the failure toast naming the alarm sound and the title.
        setSound(new AudioItem(base + "/missing.wav", TrackType.REMOTE, "Missing", ""), "", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), results);
        assertEquals(context.getString(R.string.set_ringtone_failed, context.getString(R.string.alarm_sound), "Missing"),
                ShadowToast.getTextOfLatestToast());
    }
}
