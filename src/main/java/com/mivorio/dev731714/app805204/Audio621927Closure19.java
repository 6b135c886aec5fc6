/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621927Closure19
	implements Runnable
{

	Audio621927Closure19(Audio621927 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio621927 audio;
}
