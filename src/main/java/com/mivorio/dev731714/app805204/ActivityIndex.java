package com.mivorio.dev731714.app805204;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The activities of R.array.activity_000_classes, by position. */
public final class ActivityIndex {
    private ActivityIndex() {
    }

    /** The label of entry index, or the app's label for -1 (or an entry that does not resolve). */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, -1 included, skips the lookup and falls through to the app's
        // label.
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /** The position of the activity's class in the list, or -1. */
    public static int getIndex(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        String name = activity.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            // The runtime class name must match exactly, so a subclass of a listed activity is not
            // found and gets -1.
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
