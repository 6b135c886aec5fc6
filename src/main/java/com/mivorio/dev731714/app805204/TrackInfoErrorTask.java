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
        audio.removeDialog(3);
        // Removes dialog 3 and shows a long toast, since the value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
