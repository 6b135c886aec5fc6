/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621867Closure19 implements Runnable {
    final Audio621867 outer;

    Audio621867Closure19(final Audio621867 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
