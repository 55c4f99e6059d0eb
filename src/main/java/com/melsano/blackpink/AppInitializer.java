package com.melsano.blackpink;

import android.content.Context;

/**
 * App-wide start-up work, run from AndromoApplication.onCreate once the static context is set.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    static void init(Context context) {
        // Ads and push messages are stand-ins here, so there is nothing else to start.
    }
}
