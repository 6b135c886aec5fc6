/*
 * Reads the chosen player type from private shared preferences and defaults to STREAM. The stored
 * string is turned back into the enum by name, so a name that PlayerType lacks makes valueOf throw
 * IllegalArgumentException.
 */
package com.mivorio.dev731714.app805204;

import android.content.Context;

public class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
