package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621965Closure19
	implements Runnable
{
	final Audio621965 audio;

	Audio621965Closure19(Audio621965 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// This runs in place of dialog 2 when no track info can
		// be obtained.
		Toast.makeText(audio, com.mivorio.dev731714.app805204.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
