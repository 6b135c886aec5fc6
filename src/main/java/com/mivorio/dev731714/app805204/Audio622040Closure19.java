/*
 * Error path for a track info request: it closes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622040Closure19 implements Runnable {
    final Audio622040 activity;

    Audio622040Closure19(final Audio622040 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
