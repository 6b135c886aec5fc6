/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621910Closure19 implements Runnable {
    final Audio621910 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio621910Closure19(Audio621910 owner) {
        this.owner = owner;
    }
}
