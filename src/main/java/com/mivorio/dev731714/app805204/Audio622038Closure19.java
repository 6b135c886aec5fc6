/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622038Closure19 implements Runnable {
	
	final Audio622038 owner;
	
	Audio622038Closure19(Audio622038 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
