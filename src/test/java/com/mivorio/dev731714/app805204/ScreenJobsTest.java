/*
 * Runs the same set of user jobs against each audio screen activity named by id. Each screen is
 * opened from the launcher, then its rows, playback controls, shuffle and repeat, context menus,
 * sharing, rotation, up button, cache sync and feed refresh are checked. setUp starts a local HTTP
 * server that serves an RSS feed, with a variable number of episodes, and a stream statistics
 * page. It also wires the playback and cache services so that binds reach in-process instances.
 * Started services do not run by themselves here, so pump() idles the main looper and hands each
 * started intent to its service; the helpers that act call it afterwards. tearDown stops the
 * server and destroys any activity still alive, so the next parameter can bind the same port
 * again.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen, run on each screen class of the list (-Dscreens=621866,621868
 * overrides it), from the launcher, with the playback and playlist services driven in process and
 * a feed / stream server on 127.0.0.1:8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Package prefix used to build screen class names and the intent action and extra keys the
     * screens use.
     */
    private static final String P = "com.mivorio.dev731714.app805204.";
    /**
     * Default screen ids. Each id becomes one parameter, and the system property screens replaces
     * the whole list.
     */
    private static final String SCREENS = "621682,621866,621868,621870,621873,621878,621880,621882,621886,621889,"
            + "621893,621898,621900,621906,621908,621909,621910,621913,621916,621920,621922,621923,621929,621934,"
            + "621938,621939,621943,621945,621947,621955,621957,621967,621970,622034,622038,622045,622049,622052,"
            + "622054,622061,622067,622068,622079,622081";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Ids are trimmed, so the property may have spaces after its commas. Each run is named
        // Audio plus its id.
        for (String id : System.getProperty("screens", SCREENS).split(",")) {
            screens.add(new Object[] {id.trim()});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private HttpServer server;
    /**
     * Number of episodes the feed lists. It is volatile because the server's handler thread reads
     * it while the refresh job changes it on the test thread.
     */
    private volatile int episodes = 2;
    private AudioService audio;
    /**
     * Kept for close(), recreate() and tearDown, which drive the same activity's lifecycle.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String id) {
        // Screen name such as Audio621866. It is used both as the resource name prefix in res()
        // and as the class simple name for the direct launch.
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
                // Gives up after 120 half-second waits, about a minute, and rethrows the last
                // BindException.
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Serves two paths. /feed.xml returns an RSS channel with one item per episode, each
        // enclosure pointing back at this server. /7.html returns a one-line statistics page. Any
        // other path gets an empty 404.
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
                // The live-stream info job expects its dialog title to end with the last field
                // here, and its statistics to include the bitrate text for 128.
                body.append("<html><body>12,1,30,100,9,128,Live Song</body></html>");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. A length of 0 would instead select
            // chunked encoding.
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        // Every media source reports a 60 000 ms duration with no preparation delay, so a playing
        // track shows a total of 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run inline on the calling thread, so a task's result is in place when the
        // action that started it returns. The pending-task rotation job swaps this executor out
        // for a while.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every bind to the playback service (START, or PLAY before binding) gets it; the cache
        // service is bound with its START action.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is returned only for a bind whose intent equals this one, action
        // included.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        ShadowPausedAsyncTask.reset();
        // Only a still-live activity is torn down: after close() it is already destroyed, and
        // without an open screen it is null.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private int res(String type, String name) {
        // Looks up a resource by screen prefix plus suffix, so "_track_titles" for Audio621866
        // finds Audio621866_track_titles. getIdentifier returns 0 when there is no such resource.
        return app.getResources().getIdentifier(screen + name, type, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(res("array", name));
    }

    /** Row titles the screen should show: the arrays' titles with each feed replaced by its episodes. */
    private List<String> expectedTitles() {
        // Titles and types are read in parallel, so both arrays must have the same length.
        // Example: titles T1, T2, T3, T4 with only T4 typed feed and episodes 2 give T1, T2, T3,
        // Episode 1, Episode 2.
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
        // Stops once no started service is pending, or after 100 rounds so that services which
        // keep starting each other cannot loop forever.
        for (int i = 0; i < 100; i++) {
            // Idles first so that messages posted by the last action can start their services
            // before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The single playback service created in setUp handles every start intent. The
                // screens also bind to this same instance.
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
        // Advances the main looper's clock so that delayed messages, such as the time display
        // updates, run. It then pumps any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Opens the screen from the launcher, as a user does. */
    private void open() {
        ListActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String title = app.getString(res("string", "_activity_title"));
        // Clicks the row whose text equals the screen title. The next started intent is what the
        // launcher built, so the screen receives exactly that intent.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() runs the activity through resume, and the pump then lets the playlist expansion
        // or the playlist manager deliver the rows.
        activity = controller.setup().get();
        pump();
    }

    private void close() {
        controller.pause().stop().destroy();
        pump();
    }

    private View row(int position) {
        // Rows are the children of the recycler's first child. Position therefore counts child
        // views, and getChildAt returns null past the last one.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Stops at the first missing row, so titles come out in on-screen order.
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches inside the activity's content view.
        return text(activity.findViewById(android.R.id.content), id);
    }

    private Menu menu() {
        // Idles first so that any pending menu creation or invalidation has run before the
        // shadow's options menu is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void menuAction(int id) {
        menu().performIdentifierAction(id, 0);
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Fills a menu the way a long press does, by asking the row's view to populate it, without
        // showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Selects the item of the row's context menu, as the window does. */
    private void contextAction(int position, int title) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their visible title string. onContextItemSelected must report
            // that it handled the item, and its work is then pumped.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    /** The track info dialog (dialog 2), which must be showing. */
    private Dialog infoDialog() {
        // Managed dialog 2 is the track info dialog; the pending-task rotation job uses dialog 3
        // for progress.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Accepts the confirmation dialog showing the message. */
    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog shows exactly this message, then presses its positive
        // button and pumps whatever that starts.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row of the arrays' live stream. */
    private int liveRow() {
        // Takes the first entry typed exactly "live" and maps its title through expectedTitles,
        // because feeds earlier in the arrays expand into episodes and shift its row. With no live
        // entry, the array index is -1 and the lookup throws.
        return expectedTitles().indexOf(array("_track_titles")[Arrays.asList(array("_track_types")).indexOf("live")]);
    }

    // ---- jobs ----

    @Test
    public void opensTitledWithItsPlaylistExpandedThenLoaded() {
        open();
        // The activity title must come from the screen's own _activity_title string, the same text
        // the launcher row shows.
        assertEquals(app.getString(res("string", "_activity_title")), activity.getTitle().toString());
        assertEquals(expectedTitles(), rowTitles());
        close();

        // Reopened without the feed server: the saved playlist is loaded by the manager.
        server.stop(0);
        // expectedTitles still uses the unchanged episode count, which matches what was saved when
        // the feed was reachable.
        open();
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsWork() {
        open();
        row(1).performClick();
        // The pump runs the playback service start that the row click sent.
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(expectedTitles().get(1), text(R.id.track_title));
        // 1:00 comes from the 60 000 ms duration set in setUp.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        // While playing, the play button is gone; only row 1 shows its state marker.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        idleFor(2500);
        // After 2.5 s the display shows 0:02, so the time is shown in whole seconds truncated, and
        // the seek bar has passed 2000.
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        // Calls the listener as a user drag (fromUser true) to 30 000 ms. The service position may
        // differ by up to 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        idleFor(500);
        // While paused, the current time view changes visibility over time, so two reads half a
        // second apart must differ.
        int blink = time.getVisibility();
        idleFor(500);
        assertTrue(blink != time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming play must leave the time visible, not caught in its hidden phase.
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next and prev move one row at a time in sequential order.
        click(R.id.next);
        assertEquals(expectedTitles().get(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(expectedTitles().get(1), text(R.id.track_title));

        // Stop clears the track title to the no-track text and resets the time to 0:00.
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
        // Shuffle state is compared through the indicator's color filter object, so the on and off
        // states must use filters that differ by equals.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        Object shuffleOn = shuffle.getColorFilter();
        assertFalse(shuffleOn.equals(shuffleOff));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        // Each click moves repeat from off to one track, then to all tracks, then back to off.
        // Each step shows its own toast and icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());

        // Shuffle on and single repeat are set from the menu before closing; the reopened screen
        // must show both, taken from the service.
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
        // onPrepareOptionsMenu is called directly so that the checkable items reflect the current
        // modes.
        activity.onPrepareOptionsMenu(menu);
        if (marksModesInMenu()) {
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        }
    }

    /** A screen that has no onPrepareOptionsMenu (Audio621880) leaves the mode entries unmarked. */
    private boolean marksModesInMenu() {
        try {
            // getDeclaredMethod looks only at the screen class itself, so an override inherited
            // from a superclass counts as absent.
            activity.getClass().getDeclaredMethod("onPrepareOptionsMenu", Menu.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Test
    public void goToCurrentTrackToastsWhenThereIsNone() {
        open();
        // Nothing has played since opening, so there is no current track to jump to.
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
        // The menu's header is the row title, and it must hold exactly these five items in this
        // order.
        assertEquals(List.of(app.getString(R.string.audio_context_menu_track_info), app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound), app.getString(R.string.audio_context_menu_alarm_sound),
                app.getString(R.string.audio_context_menu_share)), items);

        // An asset: its title and description, no stream section.
        contextAction(0, R.string.audio_context_menu_track_info);
        Dialog info = infoDialog();
        assertEquals(expectedTitles().get(0), text(info, R.id.title_text));
        assertEquals(array("_track_descriptions")[0], text(info, R.id.description_text));
        // An asset hides both the stream heading and the artist line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it; the platform
        // prepares it on every show.
        activity.removeDialog(2);

        // A live stream: the statistics of its server.
        contextAction(liveRow(), R.string.audio_context_menu_track_info);
        info = infoDialog();
        // For the live row, the title and statistics come from the page served by setUp. They must
        // show the online status and the 128 bitrate.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).endsWith("Live Song"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionRequests() {
        open();
        String file = array("_track_files")[0];
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The write-settings op is errored, so setting a ringtone must first ask for that
        // permission. External storage is reported as mounted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Ringtone: the settings permission is asked for, then storage, then the sound is set.
        contextAction(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is opened for this package's URI. The op is allowed before RESULT_OK
        // is delivered, so the screen's re-check passes and it goes on to ask for storage.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        pump();
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 belongs to the ringtone path's storage request; the notification path
        // below uses 2.
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Peeking leaves the intent queued, so the following pump runs SetRingtoneService with it,
        // and that sets the default ringtone.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(file, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Notification sound without storage permission, after its rationale.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied with a rationale due, so the screen shows the rationale confirmation
        // before it asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextAction(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Alarm: a live stream cannot be one, nor anything without external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The live row is refused with its own toast even with storage granted. Once external
        // storage is removed, the asset row is refused too.
        contextAction(liveRow(), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextAction(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void sharesTheTrackAndTheNowPlayingText() {
        open();
        contextAction(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing from the context menu fills the listening_to text with that row's title.
        assertEquals(app.getString(R.string.listening_to, expectedTitles().get(1)), send.getStringExtra(Intent.EXTRA_TEXT));

        // After row 0 plays, the menu's share names the playing track rather than a context-menu
        // row.
        row(0).performClick();
        pump();
        menuAction(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, expectedTitles().get(0)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlaylistPlaybackAndTrackInfo() {
        open();
        row(1).performClick();
        pump();
        // The info dialog for row 0 is showing while row 1 plays, so the rotation must keep the
        // playing track and the dialog's track separate.
        contextAction(0, R.string.audio_context_menu_track_info);
        infoDialog();

        controller.recreate();
        // recreate() builds a new activity instance, so the field must be read again from the
        // controller.
        activity = controller.get();
        pump();
        assertEquals(expectedTitles(), rowTitles());
        assertTrue(audio.isPlaying());
        assertEquals(expectedTitles().get(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // Robolectric does not restore managed dialogs: show dialog 2 again as the platform does.
        activity.showDialog(2);
        assertEquals(expectedTitles().get(0), text(infoDialog(), R.id.title_text));
    }

    @Test
    public void rotationWhileAssetTrackInfoIsPendingDoesNotCrashBeforeThePlaylistArrives() {
        open();
        // The asset's info task is held back, so its progress dialog is pending at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextAction(0, R.string.audio_context_menu_track_info);
        // Only the info task is held back; the inline executor is restored before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        controller.recreate();
        activity = controller.get();
        // Robolectric does not restore managed dialogs: show the progress dialog (3) again as the
        // platform does, before the playlist manager has delivered the playlist.
        activity.showDialog(3);
        // The pump delivers the playlist after the progress dialog has been shown again. The rows
        // must appear, and the dialog must end up dismissed or gone.
        pump();
        assertEquals(expectedTitles(), rowTitles());
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress == null || !progress.isShowing());
    }

    @Test
    public void rotationDoesNotReplayTheLaunchTrack() throws Exception {
        // Launched directly rather than from the launcher so that the intent carries AutoPlayTrack
        // 1; the recreated activity receives the same intent.
        Intent intent = new Intent(app, Class.forName(P + screen)).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent);
        activity = controller.setup().get();
        pump();
        // Stopped by the user, then rotated: the launch's AutoPlayTrack must not start again.
        menuAction(R.id.stop);

        controller.recreate();
        activity = controller.get();
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        open();
        // The action bar must show up navigation. Pressing home starts the launcher and finishes
        // the screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheSyncUnmarksADownloadedTrackWhoseFileIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Builds a cache map with two records marked downloaded: one whose file exists, and one
        // whose file is never created. Registering it under audio_cache.dat hands this map to the
        // cache service.
        AudioCacheMap records = new AudioCacheMap(16, null);
        File kept = new File(records.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        records.setPath("track_1.wav", kept.getPath());
        records.setDownloaded("track_1.wav", true);
        records.setPath("track_2.wav", new File(records.getDirectory(), "gone.wav").getPath());
        records.setDownloaded("track_2.wav", true);
        AudioCacheService.registerCache("audio_cache.dat", records);

        // Opening the screen binds the cache service. The sync that follows keeps the existing
        // file marked and unmarks the missing one.
        open();
        assertTrue(records.isDownloaded("track_1.wav"));
        assertFalse(records.isDownloaded("track_2.wav"));
    }

    @Test
    public void refreshReexpandsThePlaylistFromTheFeed() {
        open();
        // The item is looked up before refreshing, and episodes is raised to 3 so the fetched feed
        // differs from the first one.
        MenuItem refresh = menu().findItem(R.id.refresh);
        episodes = 3;
        // Performed without pumping, so the action view is still expanded while the refresh is
        // pending; the pump then completes it and collapses the view.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(), rowTitles());
        // Exactly three episode rows show the feed was fetched again rather than the saved
        // playlist being reused.
        assertEquals(3, rowTitles().stream().filter(t -> t.startsWith("Episode")).count());
    }
}
