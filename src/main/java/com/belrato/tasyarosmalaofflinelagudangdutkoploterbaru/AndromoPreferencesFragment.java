/*
 * Preference fragment whose setup hook is empty, so it shows no preferences.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        // No preferences to set up.
    }
}
