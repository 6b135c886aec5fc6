package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of an audio screen, run on each screen class of the list (-Dscreens=621866,621868
 * overrides it), from the launcher, with the playback and playlist services driven in process and
 * a feed / stream server on 127.0.0.1:8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    private static final String P = "com.mivorio.dev731714.app805204.";
    private static final String SCREENS = "621866";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : System.getProperty("screens", SCREENS).split(",")) {
            screens.add(new Object[] {id.trim()});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private HttpServer server;
    private volatile int episodes = 2;
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String id) {
        screen = "Audio" + id;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port is fixed by the arrays; another test run may hold it for a while.
        for (int wait = 0; server == null; wait++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder body = new StringBuilder();
            if (path.equals("/feed.xml")) {
                body.append("<rss version=\"2.0\"><channel><title>Feed</title>");
                for (int i = 1; i <= episodes; i++) {
                    body.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                            .append("</description><enclosure url=\"http://127.0.0.1:8765/episode_").append(i)
                            .append(".wav\" type=\"audio/wav\"/></item>");
                }
                body.append("</channel></rss>");
            } else if (path.equals("/7.html")) {
                body.append("<html><body>12,1,30,100,9,128,Live Song</body></html>");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every bind to the playback service (START, or PLAY before binding) gets it; the cache
        // service is bound with its START action.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        ShadowPausedAsyncTask.reset();
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private int res(String type, String name) {
        return app.getResources().getIdentifier(screen + name, type, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(res("array", name));
    }

    /** Row titles the screen should show: the arrays' titles with each feed replaced by its episodes. */
    private List<String> expectedTitles() {
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equalsIgnoreCase("feed")) {
                for (int e = 1; e <= episodes; e++) {
                    expected.add("Episode " + e);
                }
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    /** Runs the main looper and the services the screen started until nothing is left to do. */
    private void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Opens the screen from the launcher, as a user does. */
    private Activity open() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((android.app.ListActivity) launcher).getListView();
        String title = app.getString(res("string", "_activity_title"));
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return start(intent);
    }

    private Activity start(Intent intent) {
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.setup().get();
        pump();
        return activity;
    }

    private void close() {
        controller.pause().stop().destroy();
        pump();
    }

    private List<View> rows() {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            titles.add(text(row, R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    private Menu menu() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void menuAction(int id) {
        assertTrue(menu().performIdentifierAction(id, 0));
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().get(position).createContextMenu(menu);
        return menu;
    }

    private void contextAction(int position, String title) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int index(String title) {
        return expectedTitles().indexOf(title);
    }

    // ---- jobs ----

    @Test
    public void opensTitledWithItsPlaylistExpandedThenLoaded() {
        open();
        assertEquals(app.getString(res("string", "_activity_title")), activity.getTitle().toString());
        assertEquals(expectedTitles(), rowTitles());
        // A fresh launch plays the first track.
        assertTrue(audio.isPlaying());
        assertEquals(expectedTitles().get(0), text(R.id.track_title));
        close();

        // Reopened without the feed server: the saved playlist is loaded by the manager.
        server.stop(0);
        open();
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsWork() {
        open();
        rows().get(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(expectedTitles().get(1), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows().get(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        idleFor(500);
        int blink = time.getVisibility();
        idleFor(500);
        assertTrue(blink != time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(expectedTitles().get(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(expectedTitles().get(1), text(R.id.track_title));

        menuAction(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        Object shuffleOn = shuffle.getColorFilter();
        assertFalse(shuffleOn.equals(shuffleOff));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());

        menuAction(R.id.shuffle_mode_on);
        menuAction(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        close();

        open();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(shuffleOn, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = menu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackToastsWhenThereIsNone() {
        open();
        menuAction(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void contextMenuShowsTrackInfoWithItsSections() {
        open();
        ContextMenuBuilder menu = contextMenu(0);
        assertEquals(expectedTitles().get(0), menu.getHeaderTitle().toString());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of(app.getString(R.string.audio_context_menu_track_info), app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound), app.getString(R.string.audio_context_menu_alarm_sound),
                app.getString(R.string.audio_context_menu_share)), items);

        // An asset: its title and description, no stream section.
        contextAction(0, app.getString(R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(expectedTitles().get(0), text(info.findViewById(R.id.title_text).getRootView(), R.id.title_text));
        assertEquals(array("_track_descriptions")[0], text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // A live stream: the statistics of its server.
        int live = index(array("_track_titles")[2]);
        contextAction(live, app.getString(R.string.audio_context_menu_track_info));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        assertTrue(text(view, R.id.title_text).endsWith("Live Song"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertTrue(text(view, R.id.shoutcast_text), text(view, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(text(view, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
    }
}
