/*
 * Removes dialog 3 from its Audio621887 owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621887Closure19 implements Runnable {
    final Audio621887 owner;

    Audio621887Closure19(Audio621887 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
