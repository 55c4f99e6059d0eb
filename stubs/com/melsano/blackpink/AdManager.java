/*
 * Stand-in for the ad service: shows no ads and leaves the banner container empty.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
