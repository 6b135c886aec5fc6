/*
 * Builds the launcher list from the activities declared in this app's own package, leaving out
 * this screen and any whose class cannot be loaded. classNames and the adapter's titles are filled
 * in the same order, so a tapped list position indexes straight into classNames.
 */
package com.mivorio.dev731714.app805204;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the app's screens by their titles and opens the one tapped. */
public class MainActivity extends ListActivity {
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<String> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Comparing with getClass().getName() keeps the launcher from listing itself.
                if (!info.name.equals(getClass().getName()) && isBuilt(info.name)) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should not fail; if it does, the screen stops with
            // an exception instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** A screen whose class is not in the build is not listed. */
    private static boolean isBuilt(String className) {
        try {
            // Class.forName loads the class by name, so a declared activity whose class is absent
            // ends in ClassNotFoundException and is skipped.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position is valid for classNames because each title was added together with its class
        // name in onCreate.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
