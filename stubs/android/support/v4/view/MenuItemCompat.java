// Stand-in for android.support.v4.view.MenuItemCompat under its obfuscated names: a = collapseActionView, b = expandActionView.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
