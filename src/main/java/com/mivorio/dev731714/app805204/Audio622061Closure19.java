/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622061Closure19 implements Runnable
{
	final Audio622061 owner;

	Audio622061Closure19(Audio622061 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
