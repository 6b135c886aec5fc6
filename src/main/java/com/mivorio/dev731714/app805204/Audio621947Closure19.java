/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621947Closure19 implements Runnable {
    final Audio621947 activity;

    Audio621947Closure19(Audio621947 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, com.mivorio.dev731714.app805204.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
