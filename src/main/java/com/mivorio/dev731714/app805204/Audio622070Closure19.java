/*
 * Runnable that closes Audio622070's loading dialog and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622070Closure19 implements Runnable {
   final Audio622070 outer;


   @Override
   public final void run() {
      // Dialog 3 is the loading dialog
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   Audio622070Closure19(Audio622070 outer) {
      this.outer = outer;
   }
}
