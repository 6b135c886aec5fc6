/*
 * Closes dialog 3 and tells the user, with a long toast, that the track info could not be
 * retrieved.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621970Closure19 implements Runnable {
    final Audio621970 activity;
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio621970Closure19(Audio621970 activity) {
        this.activity = activity;
    }
}
