/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message instead of any
 * track details.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622034Closure19 implements Runnable {
    final Audio622034 activity;

    Audio622034Closure19(Audio622034 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
