package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * How the screens play tracks; STREAM (ordinal 0) is the PLAYER_TYPE extra value 0.
 */
public enum PlayerType {
    /**
     * Reordering the constants changes the ordinals, and STREAM must stay first to keep matching
     * the extra value 0.
     */
    STREAM
}
