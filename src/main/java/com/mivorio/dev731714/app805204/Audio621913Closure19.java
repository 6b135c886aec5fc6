/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621913Closure19 implements Runnable {
    final Audio621913 outer;

    Audio621913Closure19(final Audio621913 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
