/*
 * Handles a failed track-info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio324032Closure19 implements Runnable {

	final Audio324032 audio;
	
	Audio324032Closure19(Audio324032 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
