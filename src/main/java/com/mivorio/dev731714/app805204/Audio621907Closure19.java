package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621907Closure19 implements Runnable {
    final Audio621907 owner;

    Audio621907Closure19(Audio621907 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
