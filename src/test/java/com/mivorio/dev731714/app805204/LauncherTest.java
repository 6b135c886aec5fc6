/*
 * Checks that the launcher list shows a screen's title and not the app name, and that clicking
 * that title's row starts that screen's activity.
 */
package com.mivorio.dev731714.app805204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsScreensByTitleAndOpensTheTappedOne() {
        // setup() runs create, start and resume, so the list adapter is filled before its items
        // are read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i));
        }
        String title = launcher.getString(R.string.Audio621866_activity_title);
        assertTrue(titles.toString(), titles.contains(title));
        // The app name must not appear among the launcher's rows.
        assertTrue(titles.toString(), !titles.contains(launcher.getString(R.string.app_name)));

        int position = titles.indexOf(title);
        // performItemClick goes through the list's item-click listener, and the shadow records the
        // started intent instead of launching it.
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio621866.class.getName(), started.getComponent().getClassName());
    }
}
