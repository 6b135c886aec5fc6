/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622042Closure19 implements Runnable {
    final Audio622042 outer;
    Audio622042Closure19(final Audio622042 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
