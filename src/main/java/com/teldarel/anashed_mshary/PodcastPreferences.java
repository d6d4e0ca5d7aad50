/*
 * Reads the player type from the preferences file named after the package, which is the file
 * Android's default shared preferences use.
 */
package com.teldarel.anashed_mshary;

import android.content.Context;

/**
 * The user's player settings, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
