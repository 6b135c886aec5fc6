/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621929Closure19 implements Runnable {
	final Audio621929 owner;

	Audio621929Closure19(final Audio621929 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
