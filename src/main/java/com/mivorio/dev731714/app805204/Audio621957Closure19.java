/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. No activity
 * field is changed.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621957Closure19 implements Runnable {

	Audio621957Closure19(final com.mivorio.dev731714.app805204.Audio621957 activity) {
		super();
		outer = activity;
	}

	final com.mivorio.dev731714.app805204.Audio621957 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, 
				com.mivorio.dev731714.app805204.R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
