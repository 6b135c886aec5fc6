/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621932Closure19 implements Runnable
{
	final Audio621932 owner;

	Audio621932Closure19(Audio621932 audio) {
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
