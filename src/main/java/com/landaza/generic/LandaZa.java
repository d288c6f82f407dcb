package com.landaza.generic;

import android.app.Application;

/**
 * The application; gives its instance to the classes that need resources without a context.
 */
public class LandaZa extends Application {

    private static LandaZa instance;

    public static LandaZa getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
