/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, with no other
 * change to the activity.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621875Closure19 implements Runnable {
    final Audio621875 activity;

    Audio621875Closure19(Audio621875 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
