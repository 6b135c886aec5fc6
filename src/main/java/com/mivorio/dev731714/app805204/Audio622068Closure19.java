package com.mivorio.dev731714.app805204;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports with a toast that track info could not be obtained.
 */
final class Audio622068Closure19 implements java.lang.Runnable {
    Audio622068Closure19(Audio622068 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio622068 owner;
}
