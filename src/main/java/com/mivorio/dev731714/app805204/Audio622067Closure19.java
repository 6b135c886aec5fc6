/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622067Closure19 implements Runnable {
	final Audio622067 audio;
	
	Audio622067Closure19(Audio622067 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
