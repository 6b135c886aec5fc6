/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained;
 * unlike the other runnables, it leaves pendingItem and infoTask unchanged.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621908Closure19 implements Runnable {
    final Audio621908 owner;

    Audio621908Closure19(Audio621908 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
