/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621894Closure19 implements Runnable {
   final Audio621894 owner;

   Audio621894Closure19(Audio621894 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
