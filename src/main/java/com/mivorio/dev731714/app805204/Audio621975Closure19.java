package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621975Closure19 implements Runnable {
    final Audio621975 outer;

    Audio621975Closure19(Audio621975 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed and a long toast is shown instead of dialog
        // 2.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
