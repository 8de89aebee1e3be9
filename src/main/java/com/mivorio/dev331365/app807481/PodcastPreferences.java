/*
 * Reads the playback mode from the default shared preferences; a stored name that matches no
 * PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    /** The player type chosen in the app's settings, STREAM when none is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
