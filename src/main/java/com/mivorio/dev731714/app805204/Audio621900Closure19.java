/*
 * Removes dialog 3 from the given Audio621900 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final
class Audio621900Closure19 implements Runnable
{
	final Audio621900 audio;
    
    Audio621900Closure19(final Audio621900 audio)
	{
		super();
		this.audio = audio;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
