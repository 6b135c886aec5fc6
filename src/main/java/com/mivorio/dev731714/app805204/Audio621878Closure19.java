/*
 * Runnable bound to one activity whose run() tells the user, through the unable_to_get_track_info
 * string resource, that track info could not be shown.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621878Closure19 implements Runnable {
   final com.mivorio.dev731714.app805204.Audio621878 activity;

   Audio621878Closure19(Audio621878 activity) {
      this.activity = activity;
   }


    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
