package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is no resource. */
    static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The string with resource id, or the app's label when id is not a resource. */
    static String getAppName(Context context, int id) {
        // Ids of 0 or below, such as the -1 a caller holds before it looks the id up, fall back to
        // the loaded label.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
