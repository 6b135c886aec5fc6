/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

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
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
