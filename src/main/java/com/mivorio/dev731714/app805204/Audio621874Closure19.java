/*
 * Removes dialog 3 and shows a long toast that track info is unavailable, leaving the info fields
 * untouched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621874Closure19 implements Runnable {
    final Audio621874 activity;

    Audio621874Closure19(Audio621874 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
