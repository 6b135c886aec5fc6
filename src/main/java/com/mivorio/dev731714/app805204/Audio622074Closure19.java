package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622074Closure19
   implements Runnable
{

   final Audio622074 audio;
   Audio622074Closure19(final Audio622074 audio)
   {

      this.audio = audio;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      // Dialog 3 is closed first so the message is not hidden
      // behind it.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
