package com.mivorio.dev731714.app805204;

import android.widget.Toast;

final class Audio621915Closure19
    implements Runnable
{

    final Audio621915 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio621915Closure19(Audio621915 audio)
    {
        owner = audio;
    }
}
