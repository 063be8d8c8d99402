package com.sellemex.musik90;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type saved in the default preferences, STREAM when unset or unknown. */
    public static PlayerType playerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                // valueOf is case-sensitive and throws on a name no constant has. Catching that
                // makes an old or mistyped saved value fall back to STREAM.
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: fall back to the default.
            }
        }
        return PlayerType.STREAM;
    }
}
