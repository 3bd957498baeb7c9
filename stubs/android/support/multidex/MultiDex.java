// Stand-in for the support library's android.support.multidex.MultiDex (not served by the
// registries here). On API 21 and later the platform loads every dex file itself, which is what
// the real library relies on too, so install has nothing left to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Empty on every API level, unlike the real install, which loads the secondary dex files below
     * API 21.
     */
    public static void install(Context context) {
    }
}
