package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;

/**
 * Player settings of the app.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app offers one player type. */
    static PlayerType getPlayerType(Context context) {
        // The context is never read; any context, null included, gives STREAM.
        return PlayerType.STREAM;
    }
}
