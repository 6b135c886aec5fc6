/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621899Closure19 implements Runnable {
	final Audio621899 owner;
	
	Audio621899Closure19(Audio621899 owner) { this.owner = owner; }
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
