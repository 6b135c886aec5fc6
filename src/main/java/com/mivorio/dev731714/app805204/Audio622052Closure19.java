/*
 * Removes dialog 3 from the outer object and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622052Closure19 implements Runnable {
    final Audio622052 outer;

    Audio622052Closure19(final Audio622052 outer) {
        this.outer = outer;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
