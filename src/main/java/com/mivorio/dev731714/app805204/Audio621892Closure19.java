/*
 * On failure to get track info, closes dialog 3 and shows a long toast saying the track info is
 * unavailable.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621892Closure19
	implements Runnable
{

	final Audio621892 owner;

	Audio621892Closure19(Audio621892 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
