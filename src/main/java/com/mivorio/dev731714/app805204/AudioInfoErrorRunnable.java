/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * obtained; Toast needs a looper thread, so it must run on the UI thread.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	private final Audio621896 outer;

	AudioInfoErrorRunnable(Audio621896 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
