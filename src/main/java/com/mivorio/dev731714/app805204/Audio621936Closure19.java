package com.mivorio.dev731714.app805204;

import android.widget.Toast;

/** Shows an error message in the UI thread. */
final class Audio621936Closure19 implements Runnable {
	final Audio621936 audio;

	Audio621936Closure19(Audio621936 audio) {
		this.audio = audio;
	}

	/** Shows a toast saying the track info couldn't be loaded */
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Closes the dialog with id 3 first, then shows the message; no track info dialog is
		// opened.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
