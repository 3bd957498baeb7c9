// Stand-in for the support library's android.support.v4.view.MenuItemCompat (not served by the
// registries here), under the obfuscated names the code calls: b expands a menu item's action
// view (the refresh item's progress layout), a collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
