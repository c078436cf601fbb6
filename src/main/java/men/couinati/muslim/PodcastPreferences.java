/*
 * Reads the player mode, stored as an enum name in the default shared preferences, and falls back
 * to STREAM when none is saved.
 */
package men.couinati.muslim;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's player preferences
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context ctx) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
