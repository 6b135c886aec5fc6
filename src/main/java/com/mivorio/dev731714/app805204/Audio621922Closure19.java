/*
 * Shows the unable_to_get_track_info string in a toast after dismissing dialog 3, using the
 * activity captured at construction.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621922Closure19 implements Runnable {
    final Audio621922 audio;

    Audio621922Closure19(Audio621922 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
