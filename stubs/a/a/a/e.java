// Part of the stand-in for the rating-prompt library a.a.a: access to its preferences file
// "android_rate_pref_file".
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private static final String PREFS = "android_rate_pref_file";

    private e() {
    }

    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    /** The stored launch count, 0 before the first launch is counted. */
    public static int c(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
