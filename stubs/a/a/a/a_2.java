// Stand-in for the obfuscated rating-prompt library a.a.a (not served by any registry here),
// written from AndromoApplication's calls: a(Context) gives the one instance that holds the
// context (a_5), the prompt's thresholds (c, d, e_3) and its options (b_3). The application
// never asks it to show a prompt.
package a.a.a;

import android.content.Context;

public final class a_2 {
    private static a_2 instance;

    public final Context a_5;
    public final b b_3 = new b();
    public int c;
    public int d;
    public int e_3;

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2(context);
        }
        return instance;
    }
}
