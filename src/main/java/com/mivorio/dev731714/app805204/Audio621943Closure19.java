package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621943Closure19 implements Runnable {
    final Audio621943 activity;

    Audio621943Closure19(Audio621943 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first so the failure toast is not left behind a progress dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
