package com.mivorio.dev731714.app805204;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import localserver.LocalServer;

/**
 * The host's part of a start under Robolectric (README: the start command): builds the launcher
 * activity, prints what it shows and, given -Dopen=TITLE, opens that entry, runs the playlist
 * services it starts and prints that screen. The sample feed and stream are served by the stand-in
 * stubs/server (README), started before the launcher and stopped when done.
 * Not a test: surefire runs it only when named with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The server is on the fixed port 8765 and starts before the launcher, because the screens
        // fetch the sample feed and stream from it.
        HttpServer server = LocalServer.start(new File("stubs/server/files"), 8765);
        try {
            show();
        } finally {
            // This is in finally, so the port is freed even when show() throws. The 0 stops the
            // server without waiting.
            server.stop(0);
        }
    }

    private void show() {
        // The host binds the app's services: playback by default, the cache service by its START intent.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself. bindService calls for AudioService get this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // Binds made with this exact START intent reach the cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // setup() takes the activity through create, start and resume, so its list exists before
        // printing.
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(shown);
        String open = System.getProperty("open");
        if (open != null) {
            ListView list = ((MainActivity) shown).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Entries are matched by equals against the title string. The loop goes on after a
                // match, so every entry with that title is opened.
                if (open.equals(list.getAdapter().getItem(i))) {
                    shadowOf(list).performItemClick(i);
                    // The click only records the start of an activity, so that activity is built
                    // here from the recorded intent.
                    Intent next = shadowOf(shown).getNextStartedActivity();
                    shown = Robolectric.buildActivity(classOf(next), next).setup().get();
                    // This runs before print so the new screen shows the loaded playlist.
                    runPlaylistServices(app);
                    print(shown);
                }
            }
        }
    }

    /** Runs the main looper and each playlist manager the screen starts until none is left. */
    private static void runPlaylistServices(Application app) {
        // Idling first lets work posted on the main thread start its services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Other started services are taken off the queue but never run.
            if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Results posted back by a manager may start further services, which this loop then
            // picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // ListView creates views only for the rows that fit, so the height of 4000 lets every row
        // be laid out and printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        System.out.println("== " + activity.getTitle());
        print(root, "");
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts print nothing, and each level of nesting adds two spaces of indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
