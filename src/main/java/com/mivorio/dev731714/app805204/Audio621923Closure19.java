package com.mivorio.dev731714.app805204;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Audio621923Closure19 implements Runnable {
    final Audio621923 outer;

    Audio621923Closure19(Audio621923 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
