/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621898Closure19 implements Runnable {
	final Audio621898 owner;

	Audio621898Closure19(final Audio621898 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		this.owner.removeDialog(3);
		// The owner serves as the toast's context.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
