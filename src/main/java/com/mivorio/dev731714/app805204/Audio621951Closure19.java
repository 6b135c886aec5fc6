/*
 * Replaces dialog 3 with a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621951Closure19 implements Runnable {
    final Audio621951 activity;

    Audio621951Closure19(Audio621951 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
