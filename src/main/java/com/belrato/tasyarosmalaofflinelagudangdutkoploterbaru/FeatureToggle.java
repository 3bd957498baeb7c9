package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;

/**
 * Application-wide switch that AndromoApplication.configure turns on or off.
 */
final class FeatureToggle {
    /**
     * volatile, so a change made on one thread is seen by reads on any other.
     */
    static volatile boolean on;

    private FeatureToggle() {
    }

    static void switchOn() {
        on = true;
    }

    static void switchOff(Context context) {
        on = false;
    }
}
