/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621945Closure19 implements Runnable {
    final Audio621945 owner;

    Audio621945Closure19(Audio621945 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
