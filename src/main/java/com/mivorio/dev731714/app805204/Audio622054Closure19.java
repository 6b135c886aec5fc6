/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622054Closure19
	implements Runnable
{
	final Audio622054 activity;

	Audio622054Closure19(Audio622054 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
