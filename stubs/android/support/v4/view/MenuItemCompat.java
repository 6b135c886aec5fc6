// Stand-in for android.support.v4.view.MenuItemCompat: collapseActionView and expandActionView of a menu item.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
