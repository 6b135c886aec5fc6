package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621901Closure19 implements Runnable {
    final Audio621901 owner;
    
    Audio621901Closure19(final Audio621901 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The progress dialog is closed first so the toast is
        // not hidden behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
