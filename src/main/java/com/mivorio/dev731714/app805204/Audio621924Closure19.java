/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * receiver as the toast's context.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621924Closure19 implements Runnable {

	Audio621924Closure19(final Audio621924 notificationReceiver) {
		this.notificationReceiver = notificationReceiver;
	}

	final Audio621924 notificationReceiver;

	@Override
	public final void run() {
		notificationReceiver.removeDialog(3);
		Toast.makeText(notificationReceiver,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
