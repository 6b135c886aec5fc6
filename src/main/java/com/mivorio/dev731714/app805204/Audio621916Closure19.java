/*
 * Ends a failed track-info request by closing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621916Closure19 implements Runnable {
	final Audio621916 outer;

	Audio621916Closure19(Audio621916 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
