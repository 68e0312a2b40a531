/*
 * Reads the chosen player type from the app's private shared preferences file. When the key is
 * absent, PlayerType.fromName is handed the STREAM constant's own name, so it falls back to
 * STREAM.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;

/**
 * Stored player preferences shared by the audio screens.
 */
final class PodcastPreferences
{
    static final String PREFS_NAME = "com.normerio.camilacabellobestsongs.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.fromName(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
