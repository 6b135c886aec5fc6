/*
 * Runs when no track info can be had: it removes dialog 3 and shows a long toast saying the track
 * info is unavailable.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621917Closure19 implements Runnable
{
  final Audio621917 owner;

  Audio621917Closure19(Audio621917 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(this.owner,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG)
      .show();
  }
}
