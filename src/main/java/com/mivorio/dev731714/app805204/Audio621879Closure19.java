/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using outer as
 * the Toast context.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621879Closure19 implements Runnable
{
   final Audio621879 outer;

   Audio621879Closure19(final Audio621879 audio)
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
