package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621907Closure19 implements Runnable {
    final Audio621907 this$0;

    Audio621907Closure19(Audio621907 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
