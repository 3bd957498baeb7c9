// Stand-in for the support library's android.support.v4.view.MenuItemCompat (not served by the
// registries here): expandActionView shows a menu item's action view (the refresh item's progress
// layout), collapseActionView hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
