/*
 * Failure path for track info: it removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622045Closure19 implements Runnable
{
	private final Audio622045 activity;
	
	Audio622045Closure19(Audio622045 activity)
    {
		this.activity = activity;
    }
	
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
