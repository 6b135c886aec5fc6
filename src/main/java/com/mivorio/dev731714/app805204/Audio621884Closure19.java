/*
 * When track info can't be fetched, closes dialog 3 on the activity and shows a long toast with
 * that message.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621884Closure19 implements Runnable {
    final Audio621884 audio;

    Audio621884Closure19(Audio621884 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
