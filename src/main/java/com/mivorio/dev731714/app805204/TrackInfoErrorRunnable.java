/*
 * Removes dialog 3 on Audio621889 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio621889 audio;

    TrackInfoErrorRunnable(Audio621889 audio) {
      this.audio = audio;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
