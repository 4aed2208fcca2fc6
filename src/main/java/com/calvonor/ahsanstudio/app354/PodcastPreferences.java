package com.calvonor.ahsanstudio.app354;

import android.content.Context;

/**
 * Stored player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored or the stored name is unknown.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.calvonor.ahsanstudio.app354.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // falls back below
            }
        }
        return PlayerType.STREAM;
    }
}
