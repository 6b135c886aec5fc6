/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622051Closure19 implements Runnable
{
	final Audio622051 owner;

	Audio622051Closure19(
		Audio622051 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(
			3);
		Toast
			.makeText(
				this.owner, 
				com.mivorio.dev731714.app805204.R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
			.show();
	}
}
