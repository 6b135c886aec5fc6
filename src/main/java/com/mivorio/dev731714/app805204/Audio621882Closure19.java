package com.mivorio.dev731714.app805204;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio621882Closure19
  implements Runnable
{
  final Audio621882 activity;

  Audio621882Closure19(Audio621882 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
