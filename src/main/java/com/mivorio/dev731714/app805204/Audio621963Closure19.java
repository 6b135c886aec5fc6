/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621963Closure19 implements Runnable {

	final Audio621963 outer;
	Audio621963Closure19(Audio621963 audio) {
		outer = audio;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
