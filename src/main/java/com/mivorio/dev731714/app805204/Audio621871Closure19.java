/*
 * Runnable bound to one activity, with no track; its run closes dialog 3 and shows a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621871Closure19 implements Runnable {

	final Audio621871 activity;

	Audio621871Closure19(Audio621871 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is closed and a toast shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
