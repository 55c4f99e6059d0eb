/*
 * Stand-in for the support library's MenuItemCompat under its shrunk name (android.support.v4.view.g):
 * b(item) shows and a(item) hides the refresh item's progress, by expanding and collapsing the item's
 * action view through the platform's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
