/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach one; getInstance() returns null before onCreate has run.
 */
package com.mivorio.dev628657.app615407;

import android.app.Application;

/**
 * The application; keeps the running instance for classes that have no Context of their own.
 */
public class MivorioApplication extends Application {

    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
