/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as context.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621955Closure19 implements Runnable {
    final Audio621955 owner;

    Audio621955Closure19(final Audio621955 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
