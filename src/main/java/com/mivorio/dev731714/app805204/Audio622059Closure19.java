package com.mivorio.dev731714.app805204;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio622059Closure19
  implements Runnable
{
  final Audio622059 activity;

  Audio622059Closure19(Audio622059 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
