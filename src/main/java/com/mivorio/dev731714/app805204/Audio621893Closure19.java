/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Toast context.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621893Closure19 implements Runnable {
  final Audio621893 owner;
  
  Audio621893Closure19(Audio621893 audio) { owner = audio; }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
