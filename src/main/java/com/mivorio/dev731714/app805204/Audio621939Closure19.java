/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621939Closure19 implements Runnable {
	final Audio621939 audio;

	Audio621939Closure19(Audio621939 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
