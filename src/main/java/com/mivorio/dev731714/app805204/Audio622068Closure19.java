/*
 * Runnable that closes dialog 3 and shows a long toast from the unable_to_get_track_info string,
 * using the owner as the Context; the owner's pending item and task are not touched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622068Closure19 implements java.lang.Runnable {
    Audio622068Closure19(Audio622068 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio622068 owner;
}
