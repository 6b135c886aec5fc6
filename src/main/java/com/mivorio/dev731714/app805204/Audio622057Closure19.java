/*
 * Dismisses the waiting dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622057Closure19 implements Runnable {
    final Audio622057 outer;

	Audio622057Closure19(Audio622057 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// 3: "getting track info" dialog
		this.outer.removeDialog(3);
        Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
