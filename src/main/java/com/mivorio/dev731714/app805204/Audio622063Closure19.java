/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622063Closure19 implements Runnable {
    final Audio622063 activity;
	
	Audio622063Closure19(Audio622063 ref)
	{
		this.activity = ref; 
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);//info
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}//public void run()
}//Runnable
