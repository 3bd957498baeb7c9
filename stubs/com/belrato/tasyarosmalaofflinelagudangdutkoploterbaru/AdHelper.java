// Plain stand-in for the ad network helper (no ad service is rebuilt here): it loads no ads, so
// the screens' ad containers stay empty.
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void init(Application application) {
    }

    /** Would load the content ad into container. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad session when a screen comes back. */
    public static void refresh() {
    }
}
