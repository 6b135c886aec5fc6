package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621893Closure19 implements Runnable {
  final Audio621893 owner;
  
  Audio621893Closure19(Audio621893 audio) { owner = audio; }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
