/*
 * Closes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621888Closure19 implements Runnable
{
	final Audio621888 owner;
	
	Audio621888Closure19(Audio621888 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
