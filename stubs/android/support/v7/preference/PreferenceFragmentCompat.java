// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat (not
// served by the registries here): a platform fragment whose obfuscated a() is the
// onCreatePreferences hook, called when the fragment is created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * No preference list is made, so the fragment shows no view; the real fragment lists its
     * preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
