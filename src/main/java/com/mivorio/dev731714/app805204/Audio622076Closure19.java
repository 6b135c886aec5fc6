/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, needing only the
 * activity.
 */
package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio622076Closure19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio622076 audio;

    Audio622076Closure19(Audio622076 audio)
    {
        this.audio = audio;
    }
}
