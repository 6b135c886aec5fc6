/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621869Closure19 implements Runnable {
    final Audio621869 audio;

    Audio621869Closure19(Audio621869 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
