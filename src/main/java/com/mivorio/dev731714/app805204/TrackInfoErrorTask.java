/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    final Audio621873 audio;

    TrackInfoErrorTask(Audio621873 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the same one ResetTrackInfoTask removes before showing track info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
