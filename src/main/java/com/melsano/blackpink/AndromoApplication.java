/*
 * Application subclass that installs MultiDex when its base context attaches, then on creation
 * stores the resources and application context in static fields before running AppInitializer.
 */
package com.melsano.blackpink;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        // Runs after both statics are assigned, so getAppContext is already non-null while it
        // runs.
        AppInitializer.init(this);
    }
}
