/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621938Closure19 implements Runnable {
	Audio621938Closure19(Audio621938 activity) {
		owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			   Toast.LENGTH_LONG).show();
	}
	final Audio621938 owner;
}
