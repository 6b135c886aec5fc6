/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621967Closure19 implements Runnable {
        final Audio621967 audio;

        Audio621967Closure19(Audio621967 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(Audio621967.TRACK_INFO_PROGRESS_DIALOG_ID);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
